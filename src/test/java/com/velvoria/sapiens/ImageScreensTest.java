/*
 * Robolectric tests for the two full-picture screens, which show a picture as HTML in a WebView
 * with an options menu. display_image takes its file from the mdpi folder, and
 * display_image_explore takes it by full path. Screens start with the extras built by extras, and
 * the pictures are empty files made by picture. Each test taps menu items by id and checks
 * dialogs, window flags, preferences and the intents started.
 */
package com.velvoria.sapiens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageScreensTest extends SapiensTestBase {

    /**
     * Creates the folder if needed and an empty file; no image data is written, since the tests
     * look only at names, paths and intents.
     */
    private static File picture(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        new FileOutputStream(file).close();
        return file;
    }

    private static Intent extras(Class<? extends Activity> screen, String name) {
        // Sets both "item" and "name" to the file name, with a fixed title and description that
        // the info dialogs are checked for.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("item", name).putExtra("name", name)
                .putExtra("title", "Lucy").putExtra("descr", "Forty percent of one skeleton.");
    }

    private static boolean flag(Activity screen, int flag) {
        // True when any bit of flag is set in the window's current flags.
        return (screen.getWindow().getAttributes().flags & flag) != 0;
    }

    // J18: the mdpi picture (main_bg when missing) in a zoomable page, and its menu
    @Test
    public void displayImage() throws IOException {
        File lucy = picture(folder("mdpi"), "lucy.jpg");
        ActivityController<display_image> shown = Robolectric.buildActivity(display_image.class,
                extras(display_image.class, "lucy.jpg")).setup();
        display_image screen = shown.get();
        WebView web = (WebView) screen.findViewById(R.id.webView);
        // The base URL is the picture's folder, so the page can name the file alone in its img
        // tag.
        assertEquals("file://" + folder("mdpi") + "/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src=\"lucy.jpg\">"));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web)); // zooms in

        screen.openOptionsMenu(); // no title bar: the menu key opens it

        shadowOf(screen).clickMenuItem(1);
        idle(1);
        String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info.contains("Lucy") && info.contains("Forty percent of one skeleton."));
        screen = shown.recreate().get(); // rotated with the dialog open: it shows again
        idle(1);
        info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info.contains("Lucy") && info.contains("Forty percent of one skeleton."));
        screen.openOptionsMenu();

        shadowOf(screen).clickMenuItem(4);
        // The default is false, so true here can only come from a stored value; item 4 toggles
        // both the preference and the window flag.
        assertTrue(prefs().getBoolean("fullscreenDisplayOk", false));
        assertTrue(flag(screen, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        shadowOf(screen).clickMenuItem(4);
        assertFalse(flag(screen, WindowManager.LayoutParams.FLAG_FULLSCREEN));

        shadowOf(screen).clickMenuItem(5);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The view intent points at the file created above, typed as any image.
        assertEquals(Uri.fromFile(lucy), view.getData());

        shadowOf(screen).clickMenuItem(3);
        assertTrue(screen.isFinishing());

        // A name with no file in the folder makes the page fall back to main_bg.
        display_image missing = Robolectric.buildActivity(display_image.class,
                extras(display_image.class, "toumai.jpg")).setup().get();
        WebView other = (WebView) missing.findViewById(R.id.webView);
        assertTrue(shadowOf(other).getLastLoadDataWithBaseURL().data.contains("<img src=\"main_bg\">"));
    }

    // J19: explore/<name> with its description, the menu and the long-press menu
    @Test
    public void displayImageExplore() throws IOException {
        File art = picture(new File(Environment.getExternalStorageDirectory(), "appvendor/sapiens/explore"), "art.jpg");
        Intent intent = extras(display_image_explore.class, "art.jpg")
                .putExtra("complete_path", art.getPath()).putExtra("descr_share", "Lucy, 3.2 million years");
        display_image_explore screen = Robolectric.buildActivity(display_image_explore.class, intent).setup().get();
        WebView web = explorePage(screen);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The explore page carries the description next to the picture.
        assertTrue(page.contains("<img src=\"art.jpg\">") && page.contains("Forty percent of one skeleton."));

        shadowOf(screen).clickMenuItem(1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Lucy"));

        shadowOf(screen).clickMenuItem(5);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(art), view.getData());

        shadowOf(screen).clickMenuItem(6);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Lucy, 3.2 million years", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The started intent is a chooser, and the send intent it wraps carries the picture as its
        // stream.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(art), send.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(screen).clickMenuItem(4); // fullscreen by default: switched off
        // The default is true, so false shows the switch-off was stored; the window now forces
        // non-fullscreen rather than only clearing the flag.
        assertFalse(prefs().getBoolean("fullscreenDisplayOk", true));
        assertTrue(flag(screen, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));

        shadowOf(web).getOnLongClickListener().onLongClick(web);
        // The long press opens a QuickAction popup whose content view holds the rows, one child
        // per action.
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(1).performClick();
        assertEquals(Uri.fromFile(art), shadowOf(screen).getNextStartedActivity().getData());

        shadowOf(screen).clickMenuItem(3);
        assertTrue(screen.isFinishing());
    }

    // J19 error path: nothing to open
    @Test
    public void exploreWithoutThePicture() {
        display_image_explore screen = Robolectric.buildActivity(display_image_explore.class,
                extras(display_image_explore.class, "none.jpg")).setup().get();
        // With no picture the page falls back to main_bg, and the view item shows the app's toast
        // layout with nothing_to_show.
        assertTrue(shadowOf(explorePage(screen)).getLastLoadDataWithBaseURL().data.contains("main_bg"));
        shadowOf(screen).clickMenuItem(5);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast);
        assertEquals(screen.getString(R.string.nothing_to_show), toast.getText().toString());
    }

    private static WebView explorePage(Activity screen) {
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // Depends on the layout: the WebView is the second child of the content's root view.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }
}

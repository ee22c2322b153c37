/*
 * Robolectric tests for the picture grid on page 2 of main_pager, run against the ressources
 * table, with HTTP going through the proxy named by the http.proxyPort property. Each test opens
 * the grid with openGrid, then works it through grid items, the QuickAction menus they open,
 * buttons and dialogs. The tests check toasts, files in the ldpi and mdpi folders, preferences and
 * started intents. The app's work runs as AsyncTasks, so holdTasks can pause it and test what
 * happens while a download or check is queued.
 */
package com.velvoria.sapiens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ObjectsTest extends SapiensTestBase {

    // grid order (sci_age_var DESC): toumai, lucy, oh_7, turkana_boy, jebel_irhoud_1, lb1, la_ferrassie_1
    private static final int LUCY = 1, OH_7 = 2, TURKANA_BOY = 3;

    private GridView openGrid() {
        startApp();
        // The static call needs the pager that startApp's activity set; page 2 is the grid.
        main_pager.selectTabData(2, null, null);
        GridView grid = find(R.id.gridViewObjects);
        // Waits until all seven rows are in the adapter.
        waitFor(() -> grid.getAdapter().getCount() == 7);
        return grid;
    }

    private View item(int position) {
        GridView grid = find(R.id.gridViewObjects);
        // Asks the adapter for a fresh view with nothing to reuse, so the label read is exactly
        // what the adapter builds for that position.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Taps an entry of the QuickAction menu that is showing. */
    private static void menu(int position) {
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        // The rows are the TextViews that QuickAction adds in order, so position equals the order
        // in which the items were added.
        rows.getChildAt(position).performClick();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        View custom = toast.getView() == null ? null : toast.getView().findViewById(R.id.txtToast);
        // The app shows some toasts with a custom layout holding txtToast and others as plain
        // text; this reads whichever the latest toast has.
        return custom != null ? ((TextView) custom).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private Intent zoomOf(View item) {
        item.performLongClick();
        View progress = find(R.id.textProgress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        // Returns null when the long press ended without starting an activity.
        return shadowOf(pager).getNextStartedActivity();
    }

    // J13: every picture, labels shortened, thumbnails downloaded; refresh reloads; no rows: an error
    @Test
    public void gridShowsEveryPictureWithItsAge() {
        GridView grid = openGrid();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            labels.add(label(i));
        }
        assertEquals(Arrays.asList("7M↵", "3M↵", "1M↵", "1M↵", "300K↵", "60K↵", "50K↵"), labels);
        // The first and last grid items show that thumbnails for the whole grid are fetched into
        // ldpi.
        waitFor(() -> new File(folder("ldpi"), "la_ferrassie_1.jpg").exists()
                && new File(folder("ldpi"), "toumai.jpg").exists());

        sql("DELETE FROM ressources WHERE name_var = ?", "lb1");
        // Removing lb1 leaves six rows, and la_ferrassie_1, still the youngest at 500, moves from
        // position 6 to 5.
        sql("UPDATE ressources SET sci_age_var = ? WHERE name_var = ?", 500, "la_ferrassie_1");
        // a refresh while the thumbnails are checked: the check goes on with the names it had
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected rather than ending the run, so a crash in
        // background work fails the assertion below; the device handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Holding the task queue makes the thumbnail request and the refresh pile up, so the
            // refresh lands while the thumbnail check is still waiting.
            CountDownLatch hold = holdTasks();
            item(LUCY).performClick();
            menu(4); // thumbnail again: the check of every thumbnail waits behind it
            find(R.id.btnRefresh).performClick();
            hold.countDown();
            waitFor(() -> grid.getAdapter().getCount() == 6);
            idle(30);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        assertEquals(Arrays.asList(), crashes);
        // Position 5 is la_ferrassie_1 with its new age.
        assertEquals("500↵", label(5));

        sql("DELETE FROM ressources");
        find(R.id.btnRefresh).performClick();
        // An empty table makes the refresh end in the error toast and an empty grid.
        waitFor(() -> pager.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, grid.getAdapter().getCount());
    }

    private String label(int position) {
        return ((TextView) item(position).findViewById(R.id.txtImgItemStats)).getText().toString().trim();
    }

    // J14: item 0, the information dialog, whose "see" opens the zoom
    @Test
    public void itemInformationDialogSeesThePicture() {
        openGrid();
        item(LUCY).performClick();
        assertEquals("Lucy", toast());
        menu(0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The info dialog's content is one TextView, read whole.
        String text = ((TextView) shadowOf(info).getView()).getText().toString();
        assertTrue(text.startsWith("Lucy"));
        // The text starts with the title and ends with the Source line.
        assertTrue(text.contains("Hadar, Ethiopia") && text.contains("AL 288-1") && text.contains("Public domain")
                && text.endsWith("Source\n"));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the zoom, which may download first, so the test waits for the
        // started activity.
        waitFor(() -> shadowOf(pager).peekNextStartedActivity() != null);
        assertEquals("Lucy", shadowOf(pager).getNextStartedActivity().getStringExtra("title"));
    }

    // J14: item 2 shows the related species on the details page
    @Test
    public void itemRelatedSpeciesOpensItsDetails() {
        openGrid();
        item(LUCY).performClick();
        menu(2);
        idle(5);
        assertEquals(1, ((ViewPager) find(R.id.pager)).getCurrentItem());
        // main_details renders "<b>Species</b>: value", which reads as "Species: value" once the
        // HTML is applied.
        assertTrue(((TextView) find(R.id.txtDetails)).getText().toString()
                .contains("Species: Australopithecus afarensis"));
    }

    // J14: item 3 shares, with the thumbnail attached or a "no attachment" text
    @Test
    public void itemShareCopiesAndSends() {
        openGrid();
        File thumbnail = new File(folder("ldpi"), "lucy.jpg");
        // The share attaches the ldpi thumbnail, so the thumbnail must be downloaded first.
        waitFor(thumbnail::exists);
        Intent send = share(LUCY);
        assertEquals(Uri.fromFile(thumbnail), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(pager.getString(R.string.share_info_data)));
        @SuppressWarnings("deprecation")
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                pager.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share also puts its text on the clipboard, starting with the title and a new line.
        assertTrue(clipboard.getText().toString().startsWith("Lucy\n"));

        thumbnail.delete();
        // With the thumbnail gone, the share goes out without a stream, and its text ends with
        // share_no_attachment_available instead.
        send = share(LUCY);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(pager.getString(R.string.share_no_attachment_available)));
    }

    private Intent share(int position) {
        item(position).performClick();
        menu(3);
        // The share is wrapped in a chooser, and the inner send intent is returned.
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // J14: item 4 downloads the thumbnail again
    @Test
    public void itemThumbnailAgain() {
        openGrid();
        File thumbnail = new File(folder("ldpi"), "lucy.jpg");
        waitFor(thumbnail::exists);
        // A modification time of 0 lets the test see that the second download rewrote the file.
        thumbnail.setLastModified(0);
        item(LUCY).performClick();
        menu(4);
        waitFor(() -> thumbnail.lastModified() > 0);
        assertEquals(pager.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    // J15: the zoom downloads the picture with its progress, or opens the cached one; a picture
    // that the server lacks opens nothing
    @Test
    public void zoomOpensThePicture() throws IOException {
        openGrid();
        // First zoom: the picture is not cached, so it is downloaded, with the progress reaching
        // 100%, before display_image starts.
        Intent zoom = zoomOf(item(LUCY));
        assertEquals(display_image.class.getName(), zoom.getComponent().getClassName());
        assertEquals("lucy.jpg", zoom.getStringExtra("item"));
        assertEquals("lucy.jpg", zoom.getStringExtra("name"));
        assertEquals("Lucy", zoom.getStringExtra("title"));
        assertTrue(zoom.getStringExtra("descr").contains("Hadar, Ethiopia"));
        assertEquals("100%", ((TextView) find(R.id.textProgress)).getText().toString());
        File picture = new File(folder("mdpi"), "lucy.jpg");
        assertTrue(picture.exists());

        main_objects objects = page(2);
        // A second request for the same name finds the cached mdpi file and opens it without a
        // download, so the progress stays at 0%.
        objects.loadData("lucy");
        waitFor(() -> shadowOf(pager).peekNextStartedActivity() != null);
        assertEquals("Lucy", shadowOf(pager).getNextStartedActivity().getStringExtra("title"));
        assertEquals("0%", ((TextView) find(R.id.textProgress)).getText().toString());

        // OH_7's picture is not on the server: no activity starts and no file is left in mdpi.
        assertNull(zoomOf(item(OH_7)));
        assertFalse(new File(folder("mdpi"), "oh_7.jpg").exists());

        // the connection drops halfway: nothing opens, and no cut file stays to pass for the picture
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        cut.start();
        // Points the app's HTTP proxy at the breaking server; the finally restores the port that
        // the other tests use, taken from test.proxy.port.
        System.setProperty("http.proxyPort", String.valueOf(cut.getAddress().getPort()));
        try {
            assertNull(zoomOf(item(TURKANA_BOY)));
        } finally {
            System.setProperty("http.proxyPort", System.getProperty("test.proxy.port"));
            cut.stop(0);
        }
        assertFalse(new File(folder("mdpi"), "turkana_boy.jpg").exists());
    }

    // J16: fetch offline gets every picture the server has, with "i/n" progress
    @Test
    public void fetchOfflineGetsEveryPicture() {
        openGrid();
        find(R.id.btnActivities).performClick();
        menu(0);
        View top = find(R.id.llProgressTop);
        assertEquals(View.VISIBLE, top.getVisibility());
        waitFor(() -> top.getVisibility() == View.GONE);
        // Seven pictures are tried, hence 7/7, but only six files arrive, OH_7's picture being
        // absent from the server as the zoom test shows.
        assertEquals(6, folder("mdpi").list().length);
        assertEquals("7/7", ((TextView) find(R.id.textProgressTop)).getText().toString());
        assertEquals(pager.getString(R.string.done), toast());
    }

    // J16: while a fetch waits, a second one is refused, and stop ends it before the next file
    @Test
    public void fetchOfflineRefusesASecondOneAndStops() {
        openGrid();
        // With the queue held, the first fetch waits but counts as running, so the second one is
        // refused.
        CountDownLatch hold = holdTasks();
        find(R.id.btnMisc).performClick();
        menu(0);
        find(R.id.btnMisc).performClick();
        menu(0);
        assertEquals(pager.getString(R.string.wait_fetching), toast());

        // Tapping the progress bar asks whether to stop, and the positive button confirms.
        find(R.id.llProgressTop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(pager.getString(R.string.stop_fetching_offline), toast());
        hold.countDown();
        waitFor(() -> find(R.id.llProgressTop).getVisibility() == View.GONE);
        // The stop took effect before the held queue was released, so no file was fetched.
        assertEquals(0, folder("mdpi").list().length);
    }

    /** The app's tasks run one at a time: this one holds them until the latch is counted down. */
    private static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The caller must count the latch down, or every later task of the app stays
                    // blocked.
                    hold.await();
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked because doInBackground cannot throw a
                    // checked exception.
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
        return hold;
    }

    // J17: the size dialog resizes the columns at once, saves and resets
    @Test
    public void gridSizeDialog() {
        GridView grid = openGrid();
        main_objects objects = page(2);
        AlertDialog dialog = openSizeDialog();
        SeekBar size = (SeekBar) dialog.findViewById(R.id.sbIconSize);
        // A value below 10 ends up as 10, the bar's lowest size.
        size.setProgress(3);
        assertEquals(10, size.getProgress());
        dialog.findViewById(R.id.btnStepGridPlus).performClick();
        dialog.findViewById(R.id.btnStepGridPlus).performClick();
        dialog.findViewById(R.id.btnStepGridMinus).performClick();
        // 10 + 1 + 1 - 1 = 11, and the grid is resized before anything is saved.
        assertEquals("11 px", ((TextView) dialog.findViewById(R.id.txtIconSize)).getText().toString());
        assertEquals(objects.getOptimalColumnWidth(11), grid.getRequestedColumnWidth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(11, prefs().getInt("imgWidth", -1));
        assertEquals(pager.getString(R.string.prefs_saved), ShadowToast.getTextOfLatestToast());

        dialog = openSizeDialog();
        assertEquals(11, ((SeekBar) dialog.findViewById(R.id.sbIconSize)).getProgress());
        // The default size is read from main_objects's static field by reflection, so the test
        // keeps no copy of it.
        int standard = ReflectionHelpers.getStaticField(main_objects.class, "imgWidth_backup");
        // The neutral button restores that default, saves it and resizes the grid.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(1);
        assertEquals(standard, prefs().getInt("imgWidth", -1));
        assertEquals(objects.getOptimalColumnWidth(standard), grid.getRequestedColumnWidth());
    }

    private AlertDialog openSizeDialog() {
        find(R.id.btnGrid).performClick();
        idle(1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // J17: the settings menu opens the same dialog; a rotation recomputes the columns
    @Test
    public void settingsMenuAndRotation() {
        GridView grid = openGrid();
        main_objects objects = page(2);
        find(R.id.btnSettings).performClick();
        menu(0);
        idle(1);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sbIconSize) != null);
        ShadowDialog.getLatestDialog().dismiss();

        int portrait = grid.getRequestedColumnWidth();
        // Switches the resource qualifiers to landscape and delivers the change, as a rotation
        // would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(grid.getRequestedColumnWidth() != portrait);
        // The landscape width must equal what getOptimalColumnWidth gives for 64.
        assertEquals(objects.getOptimalColumnWidth(64), grid.getRequestedColumnWidth());
    }
}

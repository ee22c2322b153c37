/*
 * Checks three settings read from the default shared preferences: sendStats, app_key_final and the
 * custom storage path. Each test writes its setting before startApp, so the app sees it from the
 * first screen, and reads the effect back through the pages' private fields, the ad views, the
 * files on storage and the web view's base url.
 */
package com.velvoria.sapiens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class SettingsTest extends SapiensTestBase {

    // J20: no tracker while stats are off; switching them on starts tracking
    @Test
    public void statsFollowTheirSetting() {
        prefs().edit().putBoolean("sendStats", false).commit();
        startApp();
        // Switching to page 2 creates its fragment, which page(2) needs.
        main_pager.selectTabData(2, null, null);
        idle(5);
        assertNull(ReflectionHelpers.getField(page(0), "tracker"));
        assertNull(ReflectionHelpers.getField(page(2), "tracker"));
        System.gc(); // the app's listeners must outlive a collection
        prefs().edit().putBoolean("sendStats", true).commit();
        // The checks follow the commit at once, with no idle, so the app's listeners must set the
        // trackers while the preference is written.
        assertNotNull(ReflectionHelpers.getField(page(0), "tracker"));
        assertNotNull(ReflectionHelpers.getField(page(2), "tracker"));
    }

    // J21: in ads mode the ad view shows on the list and on the grid
    @Test
    public void adsModeShowsTheAdView() {
        prefs().edit().putBoolean("app_key_final", false).commit();
        startApp();
        // idleFor moves the looper's clock 200 ms so delayed posts run too, unlike idle, which
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, page(0).getView().findViewById(R.id.adView).getVisibility());

        main_pager.selectTabData(2, null, null);
        // The grid must hold its seven items before its ad view is checked.
        waitFor(() -> ((GridView) find(R.id.gridViewObjects)).getAdapter().getCount() == 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, page(2).getView().findViewById(R.id.adView).getVisibility());
    }

    // J22: every folder moves under the custom path
    @Test
    public void customPathHoldsEveryFolder() {
        File custom = new File(Environment.getExternalStorageDirectory(), "elsewhere");
        prefs().edit().putBoolean("customPathEnabled", true).putString("customPath", custom.getPath()).commit();
        startApp();
        // The database must be installed only under the custom path.
        assertTrue(new File(custom, "databases/sapiens").exists());
        assertFalse(new File(folder("databases"), "sapiens").exists());
        waitFor(() -> new File(custom, "ldpi/homo_sapiens.jpg").exists());

        // display_image is built on its own with just a picture name; its web view's base url must
        // be the custom path's mdpi folder, ending in a slash.
        display_image screen = Robolectric.buildActivity(display_image.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), display_image.class)
                        .putExtra("name", "lucy.jpg")).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webView);
        assertEquals("file://" + new File(custom, "mdpi") + "/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }
}

/*
 * The host's part of starting the app (stubs/, see README): Robolectric stands in for the device.
 * Storage is mounted as on a device with a card, the image data stand-in is up, and `splash` is
 * launched from a MAIN/LAUNCHER intent, then the main_pager it starts. Once the loads are done it
 * prints what the pages show. All the work is the app's own.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.velvoria.sapiens;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataServer.start();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velvoria.sapiens", "com.velvoria.sapiens.splash");
        splash start = Robolectric.buildActivity(splash.class, launch).setup().get();
        main_pager pager = Robolectric.buildActivity(main_pager.class,
                shadowOf(start).getNextStartedActivity()).setup().get();

        File ldpi = new File(Environment.getExternalStorageDirectory(), "velvoria/sapiens/ldpi");
        ListView list = (ListView) pager.findViewById(R.id.lvInstantSearchListe);
        settle(ldpi, 7);
        System.out.println("== Species " + ((TextView) pager.findViewById(R.id.textNbRes)).getText());
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.titreRes)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.infoRes)).getText());
        }

        main_pager.selectTabData(2, null, null);
        GridView grid = (GridView) pager.findViewById(R.id.gridViewObjects);
        settle(ldpi, 14);
        System.out.println("== Pictures (" + grid.getAdapter().getCount() + ")");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            item.performClick(); // the app shows the title in a toast
            View toast = org.robolectric.shadows.ShadowToast.getLatestToast().getView();
            System.out.println(((TextView) toast.findViewById(R.id.txtToast)).getText() + " | "
                    + ((TextView) item.findViewById(R.id.txtImgItemStats)).getText());
        }
        System.out.println("== Thumbnails downloaded: " + ldpi.list().length);
    }

    // runs the main thread until the thumbnails have arrived (or 20 s have passed)
    private static void settle(File ldpi, int files) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((ldpi.list() == null || ldpi.list().length < files) && System.currentTimeMillis() < end);
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

/*
 * Common setup for the app's tests under Robolectric: before each test external storage is
 * mounted, the local image server is started and the download counters of main_overview and
 * main_objects are reset; after it, the activity under test is paused, stopped and destroyed.
 * install launches splash from a launcher intent and returns the intent it starts, openPager
 * builds main_pager from that intent and waits for the list, and startApp chains both, so tests
 * needing changed data call sql between the two. waitFor and idle run the main looper while
 * background tasks work, and the other helpers read views, fragments, folders and rows back.
 */
package com.velvoria.sapiens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as its users do: storage mounted, image data stand-in up, splash launched. */
@RunWith(RobolectricTestRunner.class)
public abstract class SapiensTestBase {

    /**
     * Set by openPager or by a test directly, so that closeApp can end the activity; stays null
     * when a test builds only splash.
     */
    protected ActivityController<main_pager> controller;
    protected main_pager pager;

    @Before
    public void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataServer.start();
        // Robolectric keeps the app's static fields between tests: no download is still counted
        ReflectionHelpers.setStaticField(main_overview.class, "TASKS_NUMBER", 0);
        ReflectionHelpers.setStaticField(main_objects.class, "TASKS_NUMBER", 0);
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velvoria.sapiens", "com.velvoria.sapiens.splash");
    }

    /** splash from the launcher, then the main_pager it starts, with the species list loaded. */
    protected main_pager startApp() {
        return openPager(install());
    }

    /** splash from the launcher: installs the database; returns the intent it starts. */
    protected static Intent install() {
        // setup runs create, start and resume, during which splash installs; the activity it asks
        // for is only recorded, not launched.
        splash start = Robolectric.buildActivity(splash.class, launcherIntent()).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    protected main_pager openPager(Intent intent) {
        controller = Robolectric.buildActivity(main_pager.class, intent).setup();
        pager = controller.get();
        // Returns only once the list shows at least one species, so every test starts from a
        // loaded list.
        waitFor(() -> titles().size() > 0);
        return pager;
    }

    /** Changes the installed database, as test data. */
    protected static void sql(String statement, Object... args) {
        // Opens the installed file directly, beside the app's own connection, and closes it after
        // the one statement; NO_LOCALIZED_COLLATORS opens it without setting up localized
        // collation.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder("databases"), "sapiens").getPath(),
                null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        db.execSQL(statement, args);
        db.close();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V find(int id) {
        return (V) pager.findViewById(id);
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls for up to 15 s of wall time and fails with timed out; each turn runs the main
        // looper and sleeps 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(1);
        }
    }

    /** Runs the main thread for about n * 10 ms while the background tasks go on. */
    protected static void idle(int n) {
        for (int i = 0; i < n; i++) {
            // Runs what background tasks have posted to the main thread so far; the sleep gives
            // them time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int position) {
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>; the
        // result is null for a page not yet created.
        return (T) pager.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    protected static File folder(String name) {
        // The app's folders sit under velvoria/sapiens on external storage unless a custom path is
        // set.
        return new File(Environment.getExternalStorageDirectory(), "velvoria/sapiens/" + name);
    }

    /** The species rows' titles, or with info the info lines, as the list shows them. */
    protected List<String> titles() {
        return rows(R.id.titreRes);
    }

    protected List<String> rows(int textId) {
        ListView list = (ListView) pager.findViewById(R.id.lvInstantSearchListe);
        List<String> texts = new ArrayList<String>();
        // Footers are subtracted so only species rows are read; each row is built fresh from the
        // adapter, not taken from the screen.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId))
                    .getText().toString());
        }
        return texts;
    }
}

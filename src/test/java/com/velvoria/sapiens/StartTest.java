/*
 * Covers how the app starts: splash installing the database on first launch and handing over to
 * main_pager, its error toast when storage cannot be written, the pager's three pages, and
 * main_pager sending the user back to splash once when no database exists. Activities are built
 * with Robolectric, so an activity a test expects to be started is read from the shadow's recorded
 * intents, never opened.
 */
package com.velvoria.sapiens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends SapiensTestBase {

    // J1: the first start installs the database, the second one does not
    @Test
    public void firstStartInstallsTheDatabaseThenOpensThePager() {
        splash first = Robolectric.buildActivity(splash.class, launcherIntent()).setup().get();
        assertTrue(ShadowToast.showedToast(first.getString(R.string.database_installed)));
        assertTrue(new java.io.File(folder("databases"), "sapiens").exists());
        // README.txt comes with the database, and sapiens.zip must be gone once it is unpacked.
        assertTrue(new java.io.File(folder("databases"), "README.txt").exists());
        assertFalse(new java.io.File(folder("databases"), "sapiens.zip").exists());
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(main_pager.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        ShadowToast.reset();
        // The database now exists, so the second start shows no toast and still goes on to the
        // pager.
        splash second = Robolectric.buildActivity(splash.class, launcherIntent()).setup().get();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(main_pager.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    // J1 error path: the card is read-only, nothing can be copied; the database cannot be unzipped
    @Test
    public void readOnlyStorageShowsAnError() {
        // On a read-only card the start fails with the error toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        splash start = Robolectric.buildActivity(splash.class, launcherIntent()).setup().get();
        assertEquals(start.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A directory made at the database's own path blocks the file being written there, which
        // must give the same toast.
        assertTrue(new java.io.File(folder("databases"), "sapiens").mkdirs()); // in the database's way
        start = Robolectric.buildActivity(splash.class, launcherIntent()).setup().get();
        assertEquals(start.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    // J2: three pages; the fragments register their tags; selectTabData switches
    @Test
    public void pagerHoldsTheThreePages() {
        startApp();
        android.support.v4.view.ViewPager viewPager =
                (android.support.v4.view.ViewPager) pager.findViewById(R.id.pager);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertTrue(page(0) instanceof main_overview);
        assertTrue(page(1) instanceof main_details);
        // The pager's details tag must equal the tag of page 1's fragment.
        assertEquals(page(1).getTag(), pager.getTabFragmentDetails());

        // The static selectTabData switches to page 2 and creates it; idle(5) lets the switch run.
        main_pager.selectTabData(2, null, null);
        idle(5);
        assertEquals(2, viewPager.getCurrentItem());
        assertTrue(page(2) instanceof main_objects);
        // No check follows these calls; the test passes as long as they do not throw.
        pager.setSupportProgressBarIndeterminateVisibility(true);
        pager.setSupportProgressBarVisibility(true);
        pager.setSupportProgress(5000);
    }

    // J3: the database is missing when the list opens: splash is started once, then never again
    @Test
    public void missingDatabaseStartsSplashOnce() {
        // Built with no intent and no install, so the database is missing.
        controller = Robolectric.buildActivity(main_pager.class).setup();
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(splash.class.getName(), restart.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        // force_restart saved as 1 marks that splash has been started once.
        assertEquals(1, prefs().getInt("force_restart", 0));

        // With force_restart already 1, the second missing database starts nothing, and the pager
        // still finishes.
        controller = Robolectric.buildActivity(main_pager.class).setup();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }
}

/*
 * Drives the species list page of a started app through its widgets, as a user would: typing into
 * the words and date fields, pressing Enter or the search button, dragging the range bar, ticking
 * eras in the filter dialog, and clicking or long-pressing rows. Each test starts from startApp,
 * which leaves the list loaded with all seven species. Searches and downloads finish on background
 * threads, so most tests then wait with waitFor until the titles reach the expected count. State
 * is read back only through views, preferences, files and the dialogs Robolectric records.
 */
package com.velvoria.sapiens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

public class OverviewTest extends SapiensTestBase {

    /**
     * Titles as the rows show them, used in several expected lists; the other species appear once
     * and are spelt out where used.
     */
    private static final String ERECTUS = "Homo erectus", SAPIENS = "Homo sapiens (Modern human)",
            NEANDERTHAL = "Homo neanderthalensis (Neanderthal)", FLORES = "Homo floresiensis (Hobbit)";

    private EditText text(int id) {
        return find(id);
    }

    /**
     * Fills both date fields, then the words; nothing is submitted here, the caller then presses
     * Enter or the search button.
     */
    private void search(String words, String start, String end) {
        text(R.id.textDateStart).setText(start);
        text(R.id.textDateEnd).setText(end);
        text(R.id.instantSearch).setText(words);
    }

    /**
     * Builds a new row view from the adapter instead of taking the list's laid-out child, so it
     * works before any layout; a click on it reaches only listeners set on the row view itself,
     * not the list's item listeners.
     */
    private View row(int position) {
        ListView list = find(R.id.lvInstantSearchListe);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The dialog returned is whichever one Robolectric saw shown last, here the menu the long
     * press opens.
     */
    private AlertDialog longPress(int position) {
        row(position).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // J4
    @Test
    public void listShowsEverySpeciesByEndDate() {
        startApp();
        assertEquals(Arrays.asList("Sahelanthropus tchadensis (Toumai)", "Australopithecus afarensis",
                "Homo habilis (Handy man)", ERECTUS, NEANDERTHAL, SAPIENS, FLORES), titles());
        // Row 5 is Homo sapiens in the order above; its info line joins author, year and the date
        // range.
        assertEquals("Linnaeus, 1758, [0;300000]", rows(R.id.infoRes).get(5));
        assertEquals(" (7) ", ((TextView) find(R.id.textNbRes)).getText().toString());

        ListView list = find(R.id.lvInstantSearchListe);
        // A list that is never measured has no children, so it is measured at 480 by 4000 and laid
        // out before counting.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000); // tall enough to lay out the two footers too
        // Seven rows plus the two footers give nine children, and the two footers must be distinct
        // views.
        assertEquals(9, list.getChildCount());
        assertNotSame(list.getChildAt(7), list.getChildAt(8));
    }

    // J5: Enter, then the button within the date range (widened by 1000), then the dates alone
    @Test
    public void textSearchStaysWithinTheDateRange() {
        startApp();
        search("neander", "0", "7000000");
        // Enter is sent as a key-down event on the words field; the list then narrows on a
        // background search, hence the waitFor.
        text(R.id.instantSearch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> titles().size() == 1);
        assertEquals(NEANDERTHAL, titles().get(0));

        // Homo erectus and Homo habilis also match the words, yet only three rows are expected, so
        // the date range must leave them out.
        search("Homo", "0", "100000");
        find(R.id.btnSubmitSearch).performClick();
        waitFor(() -> titles().size() == 3);
        assertEquals(Arrays.asList(NEANDERTHAL, SAPIENS, FLORES), titles());

        // With empty words the search is by the dates alone.
        search("", "1902000", "3000000");
        find(R.id.btnSubmitSearch).performClick();
        waitFor(() -> titles().size() == 2);
        assertEquals(Arrays.asList("Australopithecus afarensis", "Homo habilis (Handy man)"), titles());
    }

    // J5 error path
    @Test
    public void searchWithoutHitsTintsTheBoxAndKeepsTheList() {
        startApp();
        search("unicorn", "0", "7000000");
        find(R.id.btnSubmitSearch).performClick();
        // The tinted background is the only sign that the failing search has ended, so the test
        // waits on it rather than on the titles, which do not change.
        waitFor(() -> text(R.id.instantSearch).getBackground() instanceof ColorDrawable);
        assertEquals(Color.rgb(250, 172, 88), ((ColorDrawable) text(R.id.instantSearch).getBackground()).getColor());
        // The seven rows of the start stay shown after a search with no hits.
        assertEquals(7, titles().size());
    }

    // J6: a dragged thumb writes the date fields; typed dates move the thumbs
    @Test
    public void rangeBarAndDateFieldsFollowEachOther() {
        startApp();
        // The bar is reached as the first child of its layout, not by id.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((RelativeLayout) find(R.id.relativeLayoutRange)).getChildAt(0);
        bar.layout(0, 0, 1024, 36); // thumbs 12 px wide each side: 1000 px for 0..7000000
        // Moving the start thumb from 12 to 512 covers 500 of the 1000 px, half of 0..7000000, so
        // the start field reads 3500000.
        drag(bar, 12, 512);
        assertEquals("3500000", text(R.id.textDateStart).getText().toString());
        assertEquals("7000000", text(R.id.textDateEnd).getText().toString());
        drag(bar, 1012, 0); // the end thumb stops at the start thumb
        assertEquals("3500000", text(R.id.textDateEnd).getText().toString());

        // Typed dates move the thumbs: 700000 and 1400000 over 7000000 give the normalized values
        // 0.1 and 0.2, read from the bar's private fields.
        text(R.id.textDateStart).setText("700000");
        text(R.id.textDateEnd).setText("1400000");
        assertEquals(0.1, (double) ReflectionHelpers.getField(bar, "normalizedMinValue"), 1e-9);
        assertEquals(0.2, (double) ReflectionHelpers.getField(bar, "normalizedMaxValue"), 1e-9);
        // Neither a non-number nor a start of 2100000, above the 1400000 end, moves the start
        // thumb, which the check below finds still at 0.1.
        text(R.id.textDateStart).setText("abc");
        text(R.id.textDateStart).setText("2100000"); // not below the end: ignored
        assertEquals(0.1, (double) ReflectionHelpers.getField(bar, "normalizedMinValue"), 1e-9);
    }

    /**
     * All three events share one timestamp and y 18, the middle of the 36 px bar; only x differs
     * between the down and the move and up.
     */
    private static void drag(View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 18, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 18, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 18, 0));
    }

    // J7: the ticks are saved, the bar is rebuilt on the filtered range, the search filters
    @Test
    public void eraFilterKeepsTheTickedEras() {
        // Ticks are saved as era names each ended by #, the same form the later check expects.
        prefs().edit().putString("list_checked", "pleistocene#").commit();
        startApp();
        AlertDialog dialog = openFilter();
        for (int i : new int[] {0, 4, 6}) { // pleistocene off, pliocene and miocene_late on
            shadowOf(dialog).clickOnItem(i);
        }
        // idle(1) lets the dialog's handling run before preferences and fields are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("pliocene#miocene_late#", prefs().getString("list_checked", ""));
        // The saved filter is an SQL fragment; only its part for the late Miocene is checked.
        assertTrue(prefs().getString("req_filter", "").contains("LIKE '%miocene_late%'"));
        assertEquals("7000000", text(R.id.textDateEnd).getText().toString());
        waitFor(() -> titles().size() == 2);
        assertEquals(Arrays.asList("Sahelanthropus tchadensis (Toumai)", "Australopithecus afarensis"), titles());

        // Reopening the dialog must show the saved ticks: item 4 on, item 0 off.
        dialog = openFilter();
        assertTrue(dialog.getListView().isItemChecked(4));
        assertFalse(dialog.getListView().isItemChecked(0));

        // an era without species: the bar is built on no rows, the list stays
        for (int i : new int[] {4, 6, 7}) {
            shadowOf(dialog).clickOnItem(i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        // With no rows in the ticked eras, the end field reads -1000000000 instead of a species
        // date.
        assertEquals("-1000000000", text(R.id.textDateEnd).getText().toString());
        // The check is that nothing changes, so waitFor cannot serve; about 300 ms are run instead
        // before the two rows are counted again.
        idle(30);
        assertEquals(2, titles().size());
    }

    /**
     * idle(1) lets the click's dialog be shown before it is fetched.
     */
    private AlertDialog openFilter() {
        find(R.id.btnOptions).performClick();
        idle(1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // J8
    @Test
    public void clearListsAllAndThePanelHidesAndShows() {
        startApp();
        search("erectus", "0", "7000000");
        find(R.id.btnSubmitSearch).performClick();
        waitFor(() -> titles().size() == 1);
        // A start date typed after the search must also be reset by the delete button.
        text(R.id.textDateStart).setText("50000");
        find(R.id.btnDelete).performClick();
        assertEquals("", text(R.id.instantSearch).getText().toString());
        assertEquals("0", text(R.id.textDateStart).getText().toString());
        waitFor(() -> titles().size() == 7);

        View panel = find(R.id.relativeLayoutHandle);
        // A long click on the delete button hides the panel; togglePanel then flips it on each
        // call, and showPanel makes it visible again.
        find(R.id.btnDelete).performLongClick();
        assertEquals(View.GONE, panel.getVisibility());
        main_overview overview = page(0);
        overview.togglePanel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        overview.togglePanel();
        assertEquals(View.GONE, panel.getVisibility());
        overview.showPanel();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    // J9, J12: a row click shows that species on the details page
    @Test
    public void rowClickOpensItsDetails() {
        startApp();
        // Row 3 is Homo erectus in the starting order.
        row(3).performClick();
        idle(5);
        assertEquals(1, ((ViewPager) find(R.id.pager)).getCurrentItem());
        // The click saves the row's position and the SQL condition for its species, which the
        // details page reads.
        assertEquals(3, prefs().getInt("data_position", -1));
        assertEquals("name_var='homo_erectus'", prefs().getString("req_main", ""));
        String details = ((TextView) find(R.id.txtDetails)).getText().toString();
        assertTrue(details.contains("Species: Homo erectus"));
        assertTrue(details.contains("References: Dubois, 1893"));
    }

    // J12: on creation the details page shows the species saved last
    @Test
    public void detailsShowTheSavedSpecies() {
        // Saved before start, the condition decides which species the details page shows when it
        // is created.
        prefs().edit().putString("req_main", "name_var='homo_habilis'").commit();
        startApp();
        assertTrue(((TextView) find(R.id.txtDetails)).getText().toString().contains("Nickname: Handy man"));
    }

    // J10, J9: the long-press menu
    @Test
    public void longPressMenu() {
        startApp();
        shadowOf(longPress(4)).clickOnItem(0); // same temporal range as the Neanderthal
        // Row 4 is the Neanderthal; its range sets the start to 40000, leaving the four species
        // listed below.
        assertEquals("40000", text(R.id.textDateStart).getText().toString());
        waitFor(() -> titles().size() == 4);
        assertEquals(Arrays.asList(ERECTUS, NEANDERTHAL, SAPIENS, FLORES), titles());

        // Indices now count in the filtered list of four: row 0 is Homo erectus, row 1 the
        // Neanderthal, row 2 Homo sapiens.
        shadowOf(longPress(0)).clickOnItem(1); // see Homo erectus
        idle(5);
        assertEquals(1, ((ViewPager) find(R.id.pager)).getCurrentItem());
        assertTrue(((TextView) find(R.id.txtDetails)).getText().toString().contains("Species: Homo erectus"));

        shadowOf(longPress(1)).clickOnItem(2);
        // The web search is only recorded by the pager's shadow, not launched.
        Intent web = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals(NEANDERTHAL, web.getStringExtra(SearchManager.QUERY));

        // Homo sapiens' thumbnail must be on disk first; its time is then set to 0 so that a
        // rewrite by item 3 shows as a later time.
        File thumbnail = new File(folder("ldpi"), "homo_sapiens.jpg");
        waitFor(thumbnail::exists);
        thumbnail.setLastModified(0);
        shadowOf(longPress(2)).clickOnItem(3);
        waitFor(() -> thumbnail.lastModified() > 0);

        shadowOf(longPress(0)).clickOnItem(4);
        assertEquals(View.GONE, find(R.id.relativeLayoutHandle).getVisibility());
    }

    // J10: a range that collapses once widened is opened by 50000 on each side
    @Test
    public void collapsedRangeIsWidened() {
        // The database is installed, changed and only then opened in the pager, so the list loads
        // the changed row.
        Intent next = install();
        sql("UPDATE main SET date_start = ?, date_end = ? WHERE name_var = ?", 102000, 100000, "homo_floresiensis");
        openPager(next);
        shadowOf(longPress(6)).clickOnItem(0);
        // Widened by 1000 on each side, 102000 and 100000 both become 101000; that empty range is
        // opened to 101000 minus and plus 50000.
        assertEquals("51000", text(R.id.textDateStart).getText().toString());
        assertEquals("151000", text(R.id.textDateEnd).getText().toString());
        waitFor(() -> titles().size() == 4);
    }

    // J11: missing thumbnails come from the data stand-in and are shown; download() fills a view
    @Test
    public void thumbnailsAreDownloadedAndShown() {
        startApp();
        // Seven thumbnail files, one per species, must be on disk before the first row's image is
        // checked.
        waitFor(() -> folder("ldpi").list().length == 7);
        ListView list = find(R.id.lvInstantSearchListe);
        ImageView first = (ImageView) list.getChildAt(0).findViewById(R.id.imgTitreRes);
        waitFor(() -> first.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 100);

        main_overview overview = page(0);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // download fills the view from the saved file when it exists, as its created-from path
        // shows.
        overview.download("homo_sapiens", view);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertTrue(shadowOf(bitmap(view)).getCreatedFromPath().endsWith("ldpi/homo_sapiens.jpg"));

        // An unknown name must end with the icon_unavailable resource in the same view.
        overview.download("unknown_species", view);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.icon_unavailable, shadowOf(bitmap(view)).getCreatedFromResId());
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}

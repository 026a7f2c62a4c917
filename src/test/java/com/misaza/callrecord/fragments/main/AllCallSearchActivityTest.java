/*
 * Robolectric tests of AllCallSearchActivity. Each test saves call records with
 * AllCallsFragmentTest.record, against a contacts provider that holds two named numbers, and then
 * opens the activity. It drives the toolbar SearchView, row long clicks, the check-all menu item
 * and the favorite and delete buttons. The first test checks filtering by contact name, ignoring
 * case and accents, and that a record without a time stamp sorts last. The others check that
 * favorites are written to the database at once, while a deletion is only handed on. MainActivity
 * applies it when it comes back after the search screen finishes.
 */
package com.misaza.callrecord.fragments.main;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.adapter.GenreAdapter;
import com.misaza.callrecord.views.events.BaseEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.misaza.callrecord.fragments.main.AllCallsFragmentTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AllCallSearchActivity filters by name and hands its changes to the lists when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AllCallSearchActivityTest {

    /**
     * The activity under test. open sets it and every helper reads it; it stays null until open
     * runs.
     */
    private AllCallSearchActivity search;

    @Before
    public void setUp() {
        // Cleared first so that a sticky event posted by an earlier test cannot reach the
        // activities built here.
        BaseEventBus.getInstance().removeAllStickyEvents();
        // Registers the provider under the "com.android.contacts" authority, with two contacts
        // whose numbers match the records the tests save, so rows show contact names instead of
        // numbers.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contacts.add(1, "Alice", "0911111111", false, null);
        contacts.add(2, "Nguyễn Bình", "0922222222", false, null);
    }

    @After
    public void tearDown() {
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    /**
     * setup runs the activity through its start lifecycle. Draining the main looper afterwards
     * lets work posted during start, such as loading rows, finish before anything is asserted.
     */
    private void open() {
        search = Robolectric.buildActivity(AllCallSearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric does not lay out a RecyclerView by itself. Measuring and laying it out at a
     * fixed 480 by 4000 pixels binds view holders, so findViewHolderForAdapterPosition finds a
     * holder for each row these tests create.
     */
    private RecyclerView list() {
        RecyclerView list = search.recycler_view;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * position is an adapter position. contact_layout is the part of the row that takes clicks and
     * long clicks.
     */
    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contact_layout);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.callName)).getText().toString();
    }

    /** Types into the toolbar's SearchView and waits for the filter to publish the rows. */
    private void type(String query, int rows) throws InterruptedException {
        Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
        // The SearchView is the action view of the action_search menu item.
        SearchView view = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // false means the query is not submitted, so only the text change reaches the filter.
        view.setQuery(query, false);
        // Polls up to 50 times at 50 ms each, about 2.5 s, draining the looper each time because
        // the filtered rows are published on the main thread. The assert after the loop fails if
        // the count never reaches rows.
        for (int i = 0; i < 50 && list().getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list().getAdapter().getItemCount());
    }

    @Test
    public void filtersByTheTypedName() throws Exception {
        // Two records for the first contact's number and one for the second. The time argument
        // ends up in the file name.
        record("0911111111", "OUT", "2023_05_01_09_00_00", 10000);
        record("0922222222", "", "2023_05_02_09_00_00", 10000);
        record("0911111111", "", "2023_05_03_09_00_00", 10000);
        // a rescanned file without a time stamp comes last
        record("0944444444", "", null, 1000);
        open();
        // The search list includes the undated record and puts it at the last position, 3.
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(name(3).startsWith("0944444444"));

        // "ali" matches both records of the first contact and hides the other two.
        type("ali", 2);
        assertEquals("Alice", name(0));
        assertEquals("Alice", name(1));
        // case and accents do not count
        type("NGUYEN binh", 1);
        assertEquals("Nguyễn Bình", name(0));
        // An empty query brings back all four rows.
        type("", 4);
    }

    @Test
    public void favoritesAndDeletionsReachTheListsWhenItCloses() throws Exception {
        CallRecordTb alice1 = record("0911111111", "OUT", "2023_05_01_09_00_00", 10000);
        CallRecordTb binh = record("0922222222", "", "2023_05_02_09_00_00", 10000);
        CallRecordTb alice2 = record("0911111111", "", "2023_05_03_09_00_00", 10000);
        // MainActivity is started, then paused and stopped, as it would be beneath the search
        // screen. Its later restart then shows what the search screen handed on.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop();
        open();

        // check all acts on the rows the filter shows
        type("ali", 2);
        // The long click enters selection mode. check_all then checks only the two filtered rows,
        // which is why the hidden record is not made a favorite.
        row(0).performLongClick();
        shadowOf(search).clickMenuItem(R.id.check_all);
        search.btnFavorite.performClick();
        assertTrue(CallRecordTb.findById(CallRecordTb.class, alice1.getId()).isFavorite());
        assertTrue(CallRecordTb.findById(CallRecordTb.class, alice2.getId()).isFavorite());
        assertFalse(CallRecordTb.findById(CallRecordTb.class, binh.getId()).isFavorite());

        // With the filter cleared there are three rows. Row 1 is the second contact's record,
        // which sorts between the other two by time, as the later asserts on binh show.
        type("", 3);
        row(1).performLongClick();
        search.btnDelete.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The deleted row leaves the search list at once, leaving 2.
        assertEquals(2, list().getAdapter().getItemCount());
        // the search screen only hands the deletion on
        assertNotNull(CallRecordTb.findById(CallRecordTb.class, binh.getId()));

        // The home (up) item finishes the search screen.
        shadowOf(search).clickMenuItem(android.R.id.home);
        assertTrue(search.isFinishing());
        // MainActivity is restarted and resumed, and the looper is drained, so it has applied the
        // handed-on deletion before the asserts.
        home.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        AllCallsFragment all = null;
        FavoriteFragment favorites = null;
        // Both tab fragments are found by type; if either were missing, its variable would stay
        // null and the asserts below would fail.
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AllCallsFragment) {
                all = (AllCallsFragment) f;
            } else if (f instanceof FavoriteFragment) {
                favorites = (FavoriteFragment) f;
            }
        }
        // Only after MainActivity resumes are the record and its file gone.
        assertNull(CallRecordTb.findById(CallRecordTb.class, binh.getId()));
        assertFalse(new File(binh.FilePath).exists());
        // The two remaining records fall on different days, so the All calls adapter holds two day
        // groups.
        assertEquals(2, ((GenreAdapter) all.recyclerView.getAdapter()).getGenreList().size());
        // Both remaining records were made favorites above, so the Favorites tab lists two.
        assertEquals(2, favorites.recycler_view.getAdapter().getItemCount());
    }

    /**
     * Checks that a favorite deleted from the selection no longer counts when the favorite button
     * decides whether to set or clear the next selection.
     */
    @Test
    public void aNewSelectionAfterDeletingAFavoriteSetsTheCheckedRows() throws Exception {
        CallRecordTb favorite = record("0911111111", "OUT", "2023_05_03_09_00_00", 10000);
        favorite.setFavorite(true);
        favorite.save();
        CallRecordTb binh = record("0922222222", "", "2023_05_02_09_00_00", 10000);
        CallRecordTb alice = record("0911111111", "", "2023_05_01_09_00_00", 10000);
        open();

        // Row 0 is the newest record, the favorite; it is deleted through the confirmation dialog.
        row(0).performLongClick();
        search.btnDelete.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A new selection: the long click checks row 0 and the plain click adds row 1. Both are
        // left unfavorited, so the button sets them.
        row(0).performLongClick();
        row(1).performClick();
        search.btnFavorite.performClick();
        assertTrue(CallRecordTb.findById(CallRecordTb.class, binh.getId()).isFavorite());
        assertTrue(CallRecordTb.findById(CallRecordTb.class, alice.getId()).isFavorite());
    }
}

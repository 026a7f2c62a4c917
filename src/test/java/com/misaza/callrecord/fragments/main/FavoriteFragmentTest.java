/*
 * Checks the Favorites tab of MainActivity against call records saved in the database: only
 * favorite rows are listed, newest first, and names are resolved through a stub contacts provider.
 * Each test saves its records first and then calls start(), so the fragment loads them when it is
 * created. row() lays the list out before each lookup, because view holders exist only after a
 * layout pass. Assertions on the favorite flag reload the row from the database through
 * storedFavorite(). The sticky events on BaseEventBus are cleared before and after each test, so a
 * detail or delete event from one test cannot reach the next.
 */
package com.misaza.callrecord.fragments.main;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.hr.callrecord.free.R;
import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.RecordDeleteBus;
import com.misaza.callrecord.views.events.RecordDetailBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.misaza.callrecord.fragments.main.AllCallsFragmentTest.drawable;
import static com.misaza.callrecord.fragments.main.AllCallsFragmentTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Favorites tab of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {

    private MainActivity activity;
    private FavoriteFragment fragment;

    @Before
    public void setUp() {
        BaseEventBus.getInstance().removeAllStickyEvents();
        // Alice is the only contact, so a row for 0911111111 shows "Alice" and every other number
        // shows the bare number.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
                .add(1, "Alice", "0911111111", false, null);
    }

    @After
    public void tearDown() {
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    /**
     * Builds an outgoing record with a duration of 10000 through the All calls test's helper,
     * marks it favorite and saves it again so the flag reaches the database.
     */
    private static CallRecordTb favorite(String number, String time) throws Exception {
        CallRecordTb tb = record(number, "OUT", time, 10000);
        tb.setFavorite(true);
        tb.save();
        return tb;
    }

    /**
     * The fragment is taken from the fragment manager after the looper has run, because switching
     * to page 1 only creates it on the next pass; if no FavoriteFragment is found, the field keeps
     * its previous value and later steps fail on it.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoriteFragment) {
                fragment = (FavoriteFragment) f;
            }
        }
    }

    /**
     * A fixed 480 by 4000 layout is tall enough to bind every row these tests create; without
     * measure and layout, findViewHolderForAdapterPosition returns null and the chained call
     * throws.
     */
    private View row(int position) {
        RecyclerView list = fragment.recycler_view;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contact_layout);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.callName)).getText().toString();
    }

    /**
     * Reads the flag from a fresh query rather than from the object held by the test, so it shows
     * what the unfavorite button actually stored.
     */
    private static boolean storedFavorite(CallRecordTb tb) {
        return CallRecordTb.findById(CallRecordTb.class, tb.getId()).isFavorite();
    }

    @Test
    public void listsFavoritesNewestFirstAndUnfavoriteDropsThem() throws Exception {
        // The unfavorited record 0933333333 is newest, yet it must not appear; of the two
        // favorites, the one from 05_03 must come first.
        CallRecordTb alice = favorite("0911111111", "2023_05_01_09_00_00");
        favorite("0922222222", "2023_05_03_09_00_00");
        record("0933333333", "OUT", "2023_05_04_09_00_00", 10000);
        start();

        assertEquals(2, fragment.recycler_view.getAdapter().getItemCount());
        assertEquals("0922222222", name(0));
        assertEquals("Alice", name(1));
        // the record opened in the detail screen has the duration that its export writes
        row(1).performClick();
        assertEquals(10000, BaseEventBus.getInstance().getStickyEvent(RecordDetailBus.class).getEvent().Duration);

        // A long press enters selection mode with the pressed row checked and shows the bottom
        // bar; the idle afterwards lets the reload run before the count drops from 2 to 1.
        row(1).performLongClick();
        assertEquals(View.VISIBLE, fragment.bottomControl.getVisibility());
        fragment.btnFavorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(storedFavorite(alice));
        assertEquals(1, fragment.recycler_view.getAdapter().getItemCount());
        assertEquals("0922222222", name(0));
    }

    @Test
    public void unfavoritesOnlyTheCheckedRowsAndShowsTheEmptyView() throws Exception {
        // Rows are ordered last, mid, old, so row 0 is last and row 1 is mid when the selections
        // below are made.
        CallRecordTb old = favorite("0911111111", "2023_05_01_09_00_00");
        CallRecordTb mid = favorite("0922222222", "2023_05_02_09_00_00");
        CallRecordTb last = favorite("0933333333", "2023_05_03_09_00_00");
        start();

        // long press checks row 0; a tap unchecks it, another checks row 1
        row(0).performLongClick();
        row(0).performClick();
        row(1).performClick();
        fragment.btnFavorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only mid was checked when the button was pressed, so last and old keep their flag and
        // two rows remain.
        assertTrue(storedFavorite(last));
        assertFalse(storedFavorite(mid));
        assertTrue(storedFavorite(old));
        assertEquals(2, fragment.recycler_view.getAdapter().getItemCount());

        // After check_all from the options menu, both remaining rows are unfavorited; with no rows
        // left the fragment hides viewMain and shows viewNorecord.
        row(0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.check_all);
        fragment.btnFavorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(storedFavorite(last));
        assertFalse(storedFavorite(old));
        assertEquals(View.VISIBLE, fragment.viewNorecord.getVisibility());
        assertEquals(View.GONE, fragment.viewMain.getVisibility());
    }

    @Test
    public void deletionsFromTheSearchDropAdjacentRows() throws Exception {
        CallRecordTb old = favorite("0911111111", "2023_05_01_09_00_00");
        CallRecordTb mid = favorite("0922222222", "2023_05_02_09_00_00");
        favorite("0933333333", "2023_05_03_09_00_00");
        start();

        // read before the All calls tab's reload broadcast is delivered
        BaseEventBus.getInstance().postSticky(new RecordDeleteBus(Arrays.asList(mid, old)));
        assertEquals(1, fragment.recycler_view.getAdapter().getItemCount());
        assertEquals("0933333333", name(0));
    }

    @Test
    public void aRowWithAnUnreadableTimeAndABlankContactNameIsShownAndOpens() throws Exception {
        // A contact whose name is a single space must not hide the row; the saved time uses dashes
        // and dots instead of the underscore form the other records use.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
                .add(2, " ", "0922222222", false, null);
        // The signed-in account differs from the record's GoogleAcc, and the test expects the
        // not-synced cloud icon for that row.
        RuntimeEnvironment.getApplication().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE).edit()
                .putString("CallRecorderUserName", "me@gmail.com").commit();
        CallRecordTb odd = favorite("0922222222", "2023-05-02 09.00.00");
        odd.GoogleAcc = "home@gmail.com";
        odd.save();
        start();

        assertEquals(R.mipmap.ic_outgoingcall, drawable(row(0), R.id.imgCallType));
        assertEquals(R.drawable.cloud_off, drawable(row(0), R.id.imgSync));
        row(0).performClick();
        // The detail event must carry the same record, even though its time cannot be read in the
        // usual format.
        assertEquals(odd, BaseEventBus.getInstance().getStickyEvent(RecordDetailBus.class).getEvent());
    }
}

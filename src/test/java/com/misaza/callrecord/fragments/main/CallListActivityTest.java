/*
 * Robolectric tests of CallListActivity, which lists the calls of one number. The first test
 * starts it the way the detail screen does: it posts a record as a sticky RecordDetailBus, opens
 * RecordDetailActivity, clicks its tvShowList view and builds CallListActivity from the captured
 * intent. The second test builds it directly, with the number in the "key_to_show_detail_list"
 * extra. Together they show that numbers sharing their last nine digits are listed newest first,
 * and that an eight-character number matches nothing and leaves the empty view visible.
 */
package com.misaza.callrecord.fragments.main;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.hr.callrecord.free.R;
import com.misaza.callrecord.fragments.google_drive.RecordDetailActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.RecordDetailBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.misaza.callrecord.fragments.main.AllCallsFragmentTest.record;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * CallListActivity opened from the detail screen's "show list".
 */
@RunWith(RobolectricTestRunner.class)
public class CallListActivityTest {

    @Before
    public void setUp() {
        BaseEventBus.getInstance().removeAllStickyEvents();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @After
    public void tearDown() {
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    private static RecyclerView list(CallListActivity activity) {
        // The looper is drained first so rows loaded during start exist. The list is then laid out
        // at a fixed 480 by 4000 pixels so view holders are bound.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.recycler_view;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String time(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // callTime holds the row's time text.
        return ((TextView) row.findViewById(R.id.callTime)).getText().toString();
    }

    @Test
    public void showsTheCallsOfTheNumberFromTheDetailScreen() throws Exception {
        CallRecordTb shown = record("0912345678", "OUT", "2023_05_01_09_00_00", 10000);
        // This number shares its last nine digits with the shown record, written with "+84" in
        // place of the leading 0. The next record's number differs.
        record("+84912345678", "", "2023_05_03_09_00_00", 10000);
        record("0987654321", "", "2023_05_02_09_00_00", 10000);
        BaseEventBus.getInstance().postSticky(new RecordDetailBus(shown));
        RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class).setup().get();

        detail.findViewById(R.id.tvShowList).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CallListActivity.class.getName(), intent.getComponent().getClassName());
        RecyclerView list = list(Robolectric.buildActivity(CallListActivity.class, intent).setup().get());

        // Only the two records sharing those digits are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        // The time is shown in the form yyyy-MM-dd HH:mm:ss, converted from the underscore form in
        // the file name, newest first.
        assertEquals("2023-05-03 09:00:00", time(list, 0));
        assertEquals("2023-05-01 09:00:00", time(list, 1));
    }

    @Test
    public void aNumberOfEightCharactersOrFewerMatchesNothing() throws Exception {
        record("12345678", "OUT", "2023_05_01_09_00_00", 10000);
        record("0912345678", "OUT", "2023_05_02_09_00_00", 10000);
        // The number is passed directly in the extra the detail screen's intent would carry.
        Intent intent = new Intent().putExtra("key_to_show_detail_list", "12345678");
        CallListActivity activity = Robolectric.buildActivity(CallListActivity.class, intent).setup().get();

        // Even the record whose number equals the extra exactly is not listed.
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.viewNorecord.getVisibility());
    }
}

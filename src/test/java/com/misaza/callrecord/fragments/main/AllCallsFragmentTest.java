/*
 * Robolectric tests of the All calls tab in MainActivity. The static record helper, also used by
 * the other test classes here, does three things: it writes a small .amr file named
 * number_type_time under FileHelper's child path, registers a duration for that path with
 * Robolectric's media metadata retriever, and saves a matching CallRecordTb. Each test saves
 * records, starts the activity with start and reaches rows by flat adapter position, where day
 * headers and record rows share one sequence. The tests cover day grouping and totals, opening a
 * record, selection with check all, uncheck all, favorite and delete, the row icons, and the extra
 * cloud question when deleting a record of the linked account.
 */
package com.misaza.callrecord.fragments.main;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.fragments.google_drive.RecordDetailActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.RecordDetailBus;
import com.misaza.callrecord.views.util.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.misaza.callrecord.fragments.google_drive.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The All calls tab of MainActivity over records saved with their .amr files.
 */
@RunWith(RobolectricTestRunner.class)
public class AllCallsFragmentTest {

    /**
     * Kept so that a test can pause and resume the activity after start.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AllCallsFragment fragment;

    @Before
    public void setUp() {
        BaseEventBus.getInstance().removeAllStickyEvents();
        // One named contact for the second test number, so that row shows a name instead of the
        // number.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
                .add(1, "Bob", "0922222222", false, null);
        // Glide outlives a test: a load whose result an earlier test's looper reset dropped would
        // hold every later load of the same picture, so each test starts with a new one.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        // The retriever caches the application-level request manager. Clearing it makes the next
        // load create a manager over the new Glide instead of reusing the one built on the
        // torn-down instance.
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
    }

    @After
    public void tearDown() {
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    /** Saves a record as the recorder names it, with its .amr file and a duration. */
    public static CallRecordTb record(String number, String type, String time, long millis) throws Exception {
        // mkdirs creates the directory tree if needed.
        File dir = new File(FileHelper.getFileChildPath());
        dir.mkdirs();
        // For example, "0911111111", "OUT" and a time stamp t give "0911111111_OUT_t". A null time
        // is concatenated as the text "null".
        String name = number + "_" + type + "_" + time;
        File file = new File(dir, name + ".amr");
        // The file holds only the AMR header line. The duration comes from the metadata registered
        // next, not from the file content.
        Files.write(file.toPath(), "#!AMR\n".getBytes());
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        // type.isEmpty() is true for an empty type and false for "OUT". An empty type shows as an
        // incoming call in the rows, as rowsShowTheCallDirection asserts.
        CallRecordTb tb = new CallRecordTb(file.getAbsolutePath(), name, number, "", type.isEmpty(), null,
                false, time, null, false, false);
        tb.save();
        return tb;
    }

    /**
     * setup runs the activity through its start lifecycle and the looper is drained so the tabs
     * have loaded. fragment is then set to the AllCallsFragment found among the activity's
     * fragments.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AllCallsFragment) {
                fragment = (AllCallsFragment) f;
            }
        }
    }

    /**
     * Returns null if the activity holds no FavoriteFragment.
     */
    private FavoriteFragment favorites() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoriteFragment) {
                return (FavoriteFragment) f;
            }
        }
        return null;
    }

    /** The view of a flat position of the list: a day header or a record row. */
    private View row(int position) {
        // Laid out at a fixed 480 by 4000 pixels, because Robolectric does not lay out a
        // RecyclerView by itself and view holders exist only for laid-out rows.
        RecyclerView list = fragment.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View item(int position) {
        return row(position).findViewById(R.id.contact_layout);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // Selects the item through the activity's options menu, then drains the looper so the
        // menu's effects have run.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String selectedTitle() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The selectedText menu item's title holds the count of checked rows, as in "3 selected".
        return toolbar.getMenu().findItem(R.id.selectedText).getTitle().toString();
    }

    /** The resource an image of the row was set from. */
    public static int drawable(View row, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // tests compare against R ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static CallRecordTb stored(CallRecordTb tb) {
        return CallRecordTb.findById(CallRecordTb.class, tb.getId());
    }

    private static void click(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        // Drains the looper so work the button posted, such as deleting rows or opening another
        // dialog, has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Flat positions here are: 0, the later day's header; 1 and 2, its records newest first; 3,
     * the earlier day's header; 4, its record.
     */
    @Test
    public void listsRecordsByDayNewestFirstAndOpensOne() throws Exception {
        record("0911111111", "OUT", "2023_05_01_09_00_00", 20000);
        record("0922222222", "", "2023_05_02_08_00_00", 30000);
        CallRecordTb newest = record("0933333333", "OUT", "2023_05_02_10_20_30", 65000);
        // a rescanned file without a time stamp is left out of the days
        record("0944444444", "", null, 1000);
        start();

        View header = row(0);
        assertEquals("02 May 2023", text(header, R.id.tvMonth));
        // The later day has 30000 + 65000 ms = 95 s across two calls, shown as 1:35.
        assertEquals("2 calls 1:35", text(header, R.id.tvTimeTotal));
        assertEquals("0933333333", text(row(1), R.id.callName));
        // 65000 ms is 65 s, shown as 1:05.
        assertEquals("1:05", text(row(1), R.id.callDuration));
        ImageView avatar = (ImageView) row(1).findViewById(R.id.avatar);
        // The avatar loads through Glide asynchronously, so waitFor polls until a drawable is set.
        waitFor(() -> avatar.getDrawable() != null);
        // Row 2's number matches a contact, so the row shows the contact's name.
        assertEquals("Bob", text(row(2), R.id.callName));
        assertEquals("01 May 2023", text(row(3), R.id.tvMonth));
        // One call of 20000 ms, shown as 0:20.
        assertEquals("1 call 0:20", text(row(3), R.id.tvTimeTotal));

        // Clicking a record posts it as a sticky RecordDetailBus and starts RecordDetailActivity.
        // Both are checked below.
        item(1).performClick();
        RecordDetailBus bus = BaseEventBus.getInstance().getStickyEvent(RecordDetailBus.class);
        assertEquals(newest, bus.getEvent());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void selectionChecksFavoritesUnfavoritesAndDeletes() throws Exception {
        CallRecordTb old = record("0911111111", "OUT", "2023_05_01_09_00_00", 20000);
        CallRecordTb bob = record("0922222222", "", "2023_05_02_08_00_00", 30000);
        CallRecordTb last = record("0933333333", "OUT", "2023_05_02_10_20_30", 65000);
        start();

        // A long click starts selection mode with that row checked and shows the bottom bar.
        item(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fragment.bottomControl.getVisibility());
        assertEquals("1 selected", selectedTitle());
        // check_all counts the three records; day headers are not counted.
        menu(R.id.check_all);
        assertEquals("3 selected", selectedTitle());
        menu(R.id.un_check_all);
        assertEquals("0 selected", selectedTitle());

        // a tap in selection mode checks the row; favorite sets it and the Favorites tab gets it
        item(1).performClick();
        // Only the newest record is checked and it is not a favorite, so the button sets it. The
        // bottom bar then hides.
        fragment.btnFavorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored(last).isFavorite());
        assertFalse(stored(bob).isFavorite());
        assertEquals(View.GONE, fragment.bottomControl.getVisibility());
        assertEquals(1, favorites().recycler_view.getAdapter().getItemCount());

        // a checked favorite among the rows makes the button clear them all
        item(1).performLongClick();
        // Checks the second row alongside the newest one, which is now a favorite.
        item(2).performClick();
        fragment.btnFavorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stored(last).isFavorite());
        assertFalse(stored(bob).isFavorite());

        // delete the two rows of 2 May: rows, day group and files go, the other day stays
        item(1).performLongClick();
        item(2).performClick();
        fragment.btnDelete.performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The confirmation text starts with the number of checked rows.
        assertEquals("2 " + activity.getString(R.string.delete_notifi), confirm.getContentView().getText().toString());
        click(DialogAction.POSITIVE);
        // The latest dialog is still the confirmation, so no further question was opened for these
        // records.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertNull(stored(last));
        assertNull(stored(bob));
        assertFalse(new File(last.FilePath).exists());
        assertFalse(new File(bob.FilePath).exists());
        assertTrue(new File(old.FilePath).exists());
        // Only the earliest record remains in the database.
        assertEquals(1, CallRecordTb.count(CallRecordTb.class));
        // With the later day's group gone, position 0 is now the earlier day's header.
        assertEquals("01 May 2023", text(row(0), R.id.tvMonth));
    }

    /**
     * All three records fall on one day: 0 is the header, 1 is the newest (the favorite), 2 is the
     * middle record, 3 is the oldest.
     */
    @Test
    public void favoriteAfterDeletingAFavoriteSetsTheCheckedRows() throws Exception {
        CallRecordTb old = record("0911111111", "OUT", "2023_05_02_09_00_00", 20000);
        CallRecordTb bob = record("0922222222", "", "2023_05_02_10_00_00", 30000);
        CallRecordTb last = record("0933333333", "OUT", "2023_05_02_11_00_00", 65000);
        last.setFavorite(true);
        last.save();
        start();

        // Deletes the favorite. Afterwards position 1 is the middle record and position 2 the
        // oldest.
        item(1).performLongClick();
        fragment.btnDelete.performClick();
        click(DialogAction.POSITIVE);
        item(1).performLongClick();
        item(2).performClick();
        // Neither checked row is a favorite, so the button sets both.
        fragment.btnFavorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored(bob).isFavorite());
        assertTrue(stored(old).isFavorite());

        // checking all rows again does not bring the deleted record back
        item(1).performLongClick();
        menu(R.id.check_all);
        fragment.btnFavorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deleted record is still absent after check all and favorite.
        assertNull(stored(last));
    }

    @Test
    public void rowsShowTheCallDirectionNoSyncWithoutAnAccountAndABlankContactName() throws Exception {
        // Registers a contact whose name is a single space for the first test number.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
                .add(1, " ", "0911111111", false, null);
        CallRecordTb out = record("0911111111", "OUT", "2023_05_02_09_00_00", 20000);
        // The record names a Google account, but no account name is stored in the preferences in
        // this test. The row still shows the cloud_off image.
        out.GoogleAcc = "home@gmail.com";
        out.save();
        record("0922222222", "", "2023_05_02_10_00_00", 30000);
        start();

        // Row 1 is the newer, empty-type record, shown with the incoming icon. Row 2 is the "OUT"
        // record, shown with the outgoing icon.
        assertEquals(R.mipmap.ic_incommingcall, drawable(row(1), R.id.imgCallType));
        assertEquals(R.mipmap.ic_outgoingcall, drawable(row(2), R.id.imgCallType));
        assertEquals(R.drawable.cloud_off, drawable(row(2), R.id.imgSync));
    }

    @Test
    public void checkAllUncheckAllAndAPauseKeepTheCountsTrue() throws Exception {
        // All on one day: position 1 is the newest, 2 is the middle record, and 3 is the oldest,
        // which is the favorite.
        CallRecordTb old = record("0911111111", "OUT", "2023_05_02_09_00_00", 20000);
        old.setFavorite(true);
        old.save();
        CallRecordTb bob = record("0922222222", "", "2023_05_02_10_00_00", 30000);
        CallRecordTb last = record("0933333333", "OUT", "2023_05_02_11_00_00", 65000);
        start();

        // a favorite among all the checked rows makes the button clear them all
        item(1).performLongClick();
        // All three records are checked and one is a favorite, so the button clears all of them.
        menu(R.id.check_all);
        fragment.btnFavorite.performClick();
        assertFalse(stored(old).isFavorite());
        assertFalse(stored(last).isFavorite());

        // a favorite unchecked by uncheck all no longer counts
        item(3).performLongClick();
        // The oldest record, checked alone and no longer a favorite, is made a favorite again.
        fragment.btnFavorite.performClick();
        item(3).performLongClick();
        // The oldest record is checked again and then unchecked by un_check_all. The button below
        // then sees only the two non-favorites and sets both.
        menu(R.id.un_check_all);
        item(1).performClick();
        item(2).performClick();
        fragment.btnFavorite.performClick();
        assertTrue(stored(last).isFavorite());
        assertTrue(stored(bob).isFavorite());

        // a pause keeps the checked rows, and the counts are read back from them
        item(3).performLongClick();
        // The oldest record is checked alone and is a favorite, so the button clears it.
        fragment.btnFavorite.performClick();
        assertFalse(stored(old).isFavorite());
        item(1).performLongClick();
        item(3).performClick();
        // The checked rows are the newest record (a favorite) and the oldest (not). They survive a
        // pause and resume, and the count is rebuilt from them.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fragment.bottomControl.getVisibility());
        assertEquals("2 selected", selectedTitle());
        // Unchecking the newest record leaves only the non-favorite row checked. The favorite
        // button then shows icon_favorite as its top compound drawable.
        item(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 selected", selectedTitle());
        assertEquals(R.mipmap.icon_favorite,
                shadowOf(fragment.btnFavorite.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void deleteAsksAboutTheCloudOnlyForARecordOfTheLinkedAccount() throws Exception {
        // Stores an account name under CallRecorderUserName in CallRecorderPrefs. The GoogleAcc
        // values below are compared against this name.
        RuntimeEnvironment.getApplication().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE).edit()
                .putString("CallRecorderUserName", "me@gmail.com").commit();
        CallRecordTb other = record("0911111111", "OUT", "2023_05_02_09_00_00", 20000);
        other.GoogleAcc = "other@gmail.com";
        other.save();
        CallRecordTb mine = record("0922222222", "", "2023_05_02_10_00_00", 30000);
        // GoogleAcc is a comma-separated list that here contains the stored account name.
        mine.GoogleAcc = "other@gmail.com,me@gmail.com";
        mine.save();
        start();

        // row 1 is the newest, "mine"; row 2 is "other"
        item(2).performLongClick();
        fragment.btnDelete.performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(DialogAction.POSITIVE);
        // No second dialog follows for a record whose account list lacks the stored name, and the
        // record is deleted.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertNull(stored(other));

        item(1).performLongClick();
        fragment.btnDelete.performClick();
        click(DialogAction.POSITIVE);
        // For a record whose list contains the stored name, a second dialog titled
        // remove_cloud_confirm follows, and the record stays until that question is answered.
        MaterialDialog cloud = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.remove_cloud_confirm), cloud.getTitleView().getText().toString());
        assertNotNull(stored(mine));
        // The negative answer still deletes the record and its file.
        click(DialogAction.NEGATIVE);
        assertNull(stored(mine));
        assertFalse(new File(mine.FilePath).exists());
        // With no records left, the empty view is visible.
        assertEquals(View.VISIBLE, fragment.viewNorecord.getVisibility());
    }
}

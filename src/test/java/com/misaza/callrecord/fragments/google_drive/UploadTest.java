/*
 * Tests Drive uploads from MainActivity's list fragments, AllCallSearchActivity and
 * RecordDetailActivity, each a BaseGoogleDriveActivity whose progress dialog is polled to learn
 * when a Drive task has ended. Records are made with drive.record and selected by long-pressing a
 * row in a RecyclerView that has been laid out. assertUploaded checks the .amr bytes and a .des
 * file naming the record on the server, plus the account added to the row's GoogleAcc. Other tests
 * cover uploading after the account chooser returns, a lost connection, the free limit of 50 cloud
 * recordings, and trashing a record's two cloud files after deleting it.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.fragments.main.AllCallSearchActivity;
import com.misaza.callrecord.fragments.main.AllCallsFragment;
import com.misaza.callrecord.fragments.main.FavoriteFragment;
import com.misaza.callrecord.fragments.premium.PremiumActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.adapter.AllCallsAdapter;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.RecordDeleteBus;
import com.misaza.callrecord.views.events.RecordDetailBus;
import com.misaza.callrecord.views.events.RecordSyncBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.misaza.callrecord.fragments.google_drive.DriveFixture.USER;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.waitConnected;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drive uploads from the lists, the search screen and the detail screen, the free version's
 * 50-recording limit, and removing records from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Record names: number, call type, then an underscore-separated timestamp; B and C have an
     * empty type. The same names become the cloud file names.
     */
    private static final String A = "0912345678_OUT_2026_12_16_10_00_00";
    private static final String B = "0911111111__2026_11_01_09_00_00";
    private static final String C = "0933333333__2026_12_12_08_00_00";

    @Rule
    public DriveFixture drive = new DriveFixture();

    /**
     * Waits for the Drive connection, so buttons are pressed only once it is up.
     */
    private MainActivity main() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitConnected();
        return a;
    }

    /**
     * Returns the view of the first attached fragment of that type; the AssertionError names the
     * type when none is attached.
     */
    private static View fragmentView(MainActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The record row at position in root's list, laid out so that it can be pressed. */
    private static View item(View root, int position) {
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.recycler_view);
        // RecyclerView creates view holders only after measure and layout, and without them
        // findViewHolderForAdapterPosition returns null; the fixed 480x1600 box gives room for the
        // rows these tests press.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        // Presses go to the row's contact_layout view, not to the row itself.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contact_layout);
    }

    /** Long-presses the row at position in root's list: selection mode with that record checked. */
    private static void longPress(View root, int position) {
        item(root, position).performLongClick();
    }

    /**
     * Presses the positive button of the most recent dialog.
     */
    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Waits until the Drive task behind the screen's progress dialog is done. */
    private static void waitDrive(BaseGoogleDriveActivity a) throws Exception {
        waitFor(() -> !a.getDialog().isShowing());
    }

    private void assertUploaded(CallRecordTb tb, String acc) throws Exception {
        // The cloud path is HRCallRecord, the month folder from UT.titl2Month, then the name; .amr
        // holds the audio bytes and .des a text containing the name.
        String dir = "HRCallRecord/" + UT.titl2Month(tb.ContactName) + "/" + tb.ContactName;
        assertArrayEquals(Files.readAllBytes(Paths.get(tb.FilePath)), drive.server.data(drive.server.find(dir + ".amr")));
        assertTrue(new String(drive.server.data(drive.server.find(dir + ".des")), StandardCharsets.UTF_8)
                .contains(tb.ContactName));
        // Re-reads the row to check that the updated GoogleAcc was saved.
        assertEquals(acc, CallRecordTb.findById(CallRecordTb.class, tb.getId()).GoogleAcc);
    }

    private RecordDetailActivity detail(CallRecordTb tb) throws Exception {
        // Posted sticky before building, as in RecordDetailActivityTest, so the screen receives
        // the record on creation.
        BaseEventBus.getInstance().postSticky(new RecordDetailBus(tb));
        RecordDetailActivity d = Robolectric.buildActivity(RecordDetailActivity.class).setup().get();
        waitConnected();
        return d;
    }

    @Test
    public void listsUploadTheCheckedRecords() throws Exception {
        drive.link(USER);
        // The boolean puts the record in the favorites list, and the last argument is its existing
        // GoogleAcc value.
        CallRecordTb a = drive.record(A, true, "other@gmail.com");
        CallRecordTb b = drive.record(B, true, null);
        MainActivity m = main();

        View all = fragmentView(m, AllCallsFragment.class);
        longPress(all, 1);                            // the first day's group is open: row 1 is A
        all.findViewById(R.id.btnUpload).performClick();
        waitDrive(m);
        // The new account is appended to the existing one after a comma.
        assertUploaded(a, "other@gmail.com," + USER);
        // The lists reload: the favorites' own copy of A shows the new account too.
        View fav = fragmentView(m, FavoriteFragment.class);
        RecyclerView favList = (RecyclerView) fav.findViewById(R.id.recycler_view);
        assertEquals("other@gmail.com," + USER,
                ((AllCallsAdapter) favList.getAdapter()).getCallModelList().get(0).GoogleAcc);

        longPress(fav, 1);                            // B
        fav.findViewById(R.id.btnUpload).performClick();
        waitDrive(m);
        // B had no account, so its GoogleAcc becomes USER alone.
        assertUploaded(b, USER);
    }

    @Test
    public void allCallsUploadGoesOnAfterTheAccountPicker() throws Exception {
        // Nothing is linked, so the first upload press has to open the chooser.
        CallRecordTb a = drive.record(A, false, null);
        CallRecordTb b = drive.record("0933333333__2026_12_16_08_00_00", false, null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();

        // no account yet: sync opens the picker, and the two checked records outlast it
        View all = fragmentView(m, AllCallsFragment.class);
        // A long press enters selection mode; a plain click on another row then adds it to the
        // selection.
        longPress(all, 2);                            // B
        item(all, 1).performClick();                  // A
        all.findViewById(R.id.btnUpload).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(m).getNextStartedActivityForResult();
        // Pauses before delivering the result, as the real lifecycle does while the chooser is in
        // front.
        c.pause();
        shadowOf(m).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        c.resume();
        waitConnected();
        // The second press uploads both records without reselecting them.
        all.findViewById(R.id.btnUpload).performClick();
        waitDrive(m);
        assertUploaded(a, USER);
        assertUploaded(b, USER);
    }

    @Test
    public void searchAndDetailUpload() throws Exception {
        drive.link(USER);
        // already in another account whose name holds this one
        CallRecordTb a = drive.record(A, false, "x" + USER);
        CallRecordTb c = drive.record(C, false, null);

        AllCallSearchActivity s = Robolectric.buildActivity(AllCallSearchActivity.class).setup().get();
        waitConnected();
        // The search screen has no fragment, so its rows are looked up from the window's decor
        // view.
        longPress(s.getWindow().getDecorView(), 0);   // newest first: A
        s.findViewById(R.id.btnUpload).performClick();
        waitDrive(s);
        assertUploaded(a, "x" + USER + "," + USER);
        // Leaving posts a sticky RecordSyncBus whose first record is A.
        s.onBackPressed();                            // the lists learn of it
        assertEquals(A, BaseEventBus.getInstance().getStickyEvent(RecordSyncBus.class).getEventList().get(0).ContactName);

        RecordDetailActivity d = detail(c);
        // With the connection dropped, the sync press ends with tvSync still reading not_yes.
        GDAA.disconnect();                            // the connection is lost: nothing is synced
        d.findViewById(R.id.btnSync).performClick();
        waitDrive(d);
        assertEquals(d.getString(R.string.not_yes), ((TextView) d.findViewById(R.id.tvSync)).getText().toString());
        GDAA.connect();
        waitConnected();
        d.findViewById(R.id.btnSync).performClick();
        waitDrive(d);
        assertUploaded(c, USER);
        assertEquals(USER, ((TextView) d.findViewById(R.id.tvSync)).getText().toString());
        // C already lists USER, so no task starts: the press only toasts record_synced.
        d.findViewById(R.id.btnSync).performClick();  // already in this account's cloud
        assertEquals(d.getString(R.string.record_synced), ShadowToast.getTextOfLatestToast());
        assertFalse(d.getDialog().isShowing());
    }

    @Test
    public void freeVersionKeepsAtMostFiftyInTheCloud() throws Exception {
        drive.link(USER);
        // Appending 10 to 58 gives 49 distinct names in one month folder, one short of the limit.
        for (int i = 0; i < 49; i++) {
            drive.seed("HRCallRecord/2026_01/09000000" + (10 + i) + "__2026_01_01_00_00_00.amr", new byte[]{1});
        }
        CallRecordTb a = drive.record(A, false, null);
        // B is only a favorite here; it is not selected in the all-calls list.
        drive.record(B, true, null);
        CallRecordTb c = drive.record(C, false, null);
        MainActivity m = main();

        // 49 + 1 = 50: still allowed.
        View all = fragmentView(m, AllCallsFragment.class);
        // Row 1 in the all-calls list is A, as in the first test.
        longPress(all, 1);
        all.findViewById(R.id.btnUpload).performClick();
        waitDrive(m);
        assertUploaded(a, USER);

        // The 51st, from the favorites: the upgrade dialog leads to the premium screen.
        View fav = fragmentView(m, FavoriteFragment.class);
        // Row 0 in the favorites is B, which would be the 51st upload.
        longPress(fav, 0);
        fav.findViewById(R.id.btnUpload).performClick();
        waitDrive(m);
        positive();
        assertEquals(PremiumActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        // B's month folder was never created, so nothing of B reached the server.
        assertNull(drive.server.find("HRCallRecord/2026_11"));

        // The detail screen refuses at 50 already.
        RecordDetailActivity d = detail(c);
        d.findViewById(R.id.btnSync).performClick();
        waitDrive(d);
        positive();
        assertEquals(PremiumActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        // C's file is absent from the server after the refusal.
        assertNull(drive.server.find("HRCallRecord/2026_12/" + C + ".amr"));
        // Refused, the record is not taken as synced: a second press checks again.
        d.findViewById(R.id.btnSync).performClick();
        // The progress dialog shows again, so the limit is checked again instead of record_synced
        // being toasted.
        assertTrue(d.getDialog().isShowing());
        waitDrive(d);
    }

    @Test
    public void removeFromCloudTrashesTheRecordsFiles() throws Exception {
        drive.link(USER);
        // Six ids: the .amr and .des of record i sit at 2i and 2i + 1.
        String[] ids = new String[6];
        String[] names = {A, B, C};
        CallRecordTb[] tbs = new CallRecordTb[3];
        for (int i = 0; i < 3; i++) {
            // Each record already carries USER, so its files count as being in this account's
            // cloud.
            tbs[i] = drive.record(names[i], false, USER);
            String dir = "HRCallRecord/" + UT.titl2Month(names[i]) + "/" + names[i];
            ids[2 * i] = drive.seed(dir + ".amr", new byte[]{1});
            ids[2 * i + 1] = drive.seed(dir + ".des", new byte[]{2});
        }

        // Lists: delete, then "remove from cloud".
        MainActivity m = main();
        View all = fragmentView(m, AllCallsFragment.class);
        longPress(all, 1);                            // A
        all.findViewById(R.id.btnDelete).performClick();
        // The first positive confirms the delete; the second chooses removing the files from the
        // cloud too.
        positive();
        positive();
        waitDrive(m);
        assertTrue(drive.server.trashed(ids[0]) && drive.server.trashed(ids[1]));
        // Only A's two files are trashed; B's and C's stay.
        assertFalse(drive.server.trashed(ids[2]) || drive.server.trashed(ids[4]));

        // Search screen: newest first is now C.
        AllCallSearchActivity s = Robolectric.buildActivity(AllCallSearchActivity.class).setup().get();
        waitConnected();
        longPress(s.getWindow().getDecorView(), 0);
        // With A gone, the first checked row on the search screen is C.
        assertEquals(C, ((AllCallsAdapter) ((RecyclerView) s.findViewById(R.id.recycler_view)).getAdapter())
                .getCheckedList().get(0).ContactName);
        s.findViewById(R.id.btnDelete).performClick();
        positive();
        positive();
        waitDrive(s);
        assertTrue(drive.server.trashed(ids[4]) && drive.server.trashed(ids[5]));
        // B's files are still untouched after C's are trashed.
        assertFalse(drive.server.trashed(ids[2]));

        // Detail screen: menu delete, then "remove from cloud".
        RecordDetailActivity d = detail(tbs[1]);
        d.onOptionsItemSelected(new RoboMenuItem(R.id.deleteView));
        positive();
        positive();
        waitDrive(d);
        assertTrue(drive.server.trashed(ids[2]) && drive.server.trashed(ids[3]));
        // The detail screen finishes and posts a sticky RecordDeleteBus whose first record is B.
        assertTrue(d.isFinishing());
        assertEquals(B, BaseEventBus.getInstance().getStickyEvent(RecordDeleteBus.class).getEventList().get(0).ContactName);
    }
}

/*
 * Runs GoogleDriveActivity against the Drive server from DriveFixture. Files are seeded under
 * HRCallRecord before open() links USER, builds the activity and waits until the list has an
 * adapter and the loading dialog has closed. Rows are checked by building their views from the
 * adapter; download taps a row's sync image and waits for its model's check to clear, which marks
 * the end of the download task. Results are read from the recording folder and from CallRecordTb
 * rows. The last two tests post a sticky GDAABus to make the screen reload, once while resumed and
 * once between stop and start.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.hr.callrecord.free.R;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.models.GDAAModel;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.GDAABus;
import com.misaza.callrecord.views.util.FileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.misaza.callrecord.fragments.google_drive.DriveFixture.USER;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud browser lists the recordings under root/HRCallRecord and downloads one into
 * the library.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveActivityTest {

    /**
     * OLD has an empty direction part, so it shows as incoming, and NEW as outgoing; their months
     * put them in different folders.
     */
    private static final String OLD = "0999999999__2026_11_01_09_00_00";
    private static final String NEW = "0912345678_OUT_2026_12_16_10_00_00";
    private static final byte[] AUDIO = {1, 2, 3};

    @Rule
    public DriveFixture drive = new DriveFixture();

    /**
     * Kept so the last test can pause, stop, start and resume this same activity.
     */
    private ActivityController<GoogleDriveActivity> controller;

    private GoogleDriveActivity open() throws Exception {
        drive.link(USER);
        controller = Robolectric.buildActivity(GoogleDriveActivity.class).setup();
        GoogleDriveActivity a = controller.get();
        ListView list = (ListView) a.findViewById(R.id.listView);
        // The dialog shows while the listing loads, so both conditions together mean the first
        // listing has finished.
        waitFor(() -> list.getAdapter() != null && !a.getDialog().isShowing());
        return a;
    }

    private static int callType(ListView list, int position) {
        // Passing null as the convertView builds a fresh row, so the icon reflects the current
        // model.
        ImageView icon = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.imgCallType);
        // The result is the resource id the drawable was loaded from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's sync image and waits until the download task has cleared the row's check. */
    private static void download(ListView list, int position) throws Exception {
        list.getAdapter().getView(position, null, list).findViewById(R.id.imgSync).performClick();
        GDAAModel model = (GDAAModel) list.getAdapter().getItem(position);
        // The click sets the check right away, before the task ends, so the check is seen set
        // before the wait for it to clear.
        assertTrue(model.isChecked());
        waitFor(() -> !model.isChecked());
    }

    @Test
    public void listsNewestFirstAndDownloadsOne() throws Exception {
        // The .des holds the record as the uploading phone wrote it (model.toJson()).
        CallRecordTb des = new CallRecordTb();
        des.ContactName = NEW;
        // FilePath points into this phone's recording folder, where the download is expected to
        // put the audio.
        des.FilePath = new File(FileHelper.getFileChildPath(), NEW + ".amr").getAbsolutePath();
        des.PhoneNumber = "0912345678";
        des.Time = NEW.substring(NEW.length() - 19);
        des.GoogleAcc = USER;
        // OLD gets audio with no .des, and notes.txt is neither audio nor .des.
        drive.seed("HRCallRecord/2026_11/" + OLD + ".amr", new byte[]{9});
        drive.seed("HRCallRecord/2026_12/" + NEW + ".amr", AUDIO);
        drive.seed("HRCallRecord/2026_12/" + NEW + ".des", des.toJson().getBytes(StandardCharsets.UTF_8));
        drive.seed("HRCallRecord/2026_12/notes.txt", new byte[]{7});

        GoogleDriveActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Two rows: the .des and notes.txt files do not become rows, and the newer record comes
        // first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(NEW, ((GDAAModel) list.getAdapter().getItem(0)).contactName);
        assertEquals(OLD, ((GDAAModel) list.getAdapter().getItem(1)).contactName);
        assertEquals(R.mipmap.ic_outgoingcall, callType(list, 0));
        assertEquals(R.mipmap.ic_incommingcall, callType(list, 1));

        download(list, 0);
        File fl = new File(FileHelper.getFileChildPath(), NEW + ".amr");
        assertArrayEquals(AUDIO, Files.readAllBytes(fl.toPath()));
        // The .des is used to build the row but is not left in the recording folder.
        assertFalse(new File(FileHelper.getFileChildPath(), NEW + ".des").exists());
        List<CallRecordTb> rows = CallRecordTb.listAll(CallRecordTb.class);
        assertEquals(1, rows.size());
        assertEquals(NEW, rows.get(0).ContactName);
        assertEquals(fl.getAbsolutePath(), rows.get(0).FilePath);

        // A record already in the library is not added twice.
        download(list, 0);
        assertEquals(1, CallRecordTb.count(CallRecordTb.class));

        // A .des that cannot be read saves nothing.
        String bad = drive.server.put(drive.server.find("HRCallRecord/2026_11"), OLD + ".des", "text/plain", null);
        download(list, 1);
        assertEquals(1, CallRecordTb.count(CallRecordTb.class));
        // A .des from another phone holds that phone's row id: the record is added beside NEW.
        assertTrue(GDAA.trash(bad));
        CallRecordTb other = new CallRecordTb();
        other.ContactName = OLD;
        // The reused id equals NEW's row id; a count of 2 afterwards shows that NEW's row was not
        // overwritten.
        other.setId(rows.get(0).getId());
        drive.seed("HRCallRecord/2026_11/" + OLD + ".des", other.toJson().getBytes(StandardCharsets.UTF_8));
        download(list, 1);
        assertEquals(2, CallRecordTb.count(CallRecordTb.class));
    }

    @Test
    public void reloadsWhenTheSettingsChangedTheCloud() throws Exception {
        drive.seed("HRCallRecord/2026_12/" + NEW + ".amr", AUDIO);
        GoogleDriveActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The no-record view is hidden while the list has a record.
        assertEquals(View.GONE, a.findViewById(R.id.viewNorecord).getVisibility());

        // Sync settings cleared the cloud folder and posted GDAABus on leaving.
        assertTrue(GDAA.trash(drive.server.find("HRCallRecord")));
        // Posted as sticky, so a subscriber that registers later still receives it.
        BaseEventBus.getInstance().postSticky(new GDAABus());
        waitFor(() -> list.getAdapter().getCount() == 0 && !a.getDialog().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewNorecord).getVisibility());
    }

    @Test
    public void backFromSyncSettingsListsOnceConnectedAgain() throws Exception {
        drive.seed("HRCallRecord/2026_12/" + NEW + ".amr", AUDIO);
        GoogleDriveActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.listView);

        // the sticky event comes on start, before onResume has connected again
        controller.pause().stop();
        BaseEventBus.getInstance().postSticky(new GDAABus());
        controller.start();
        // The dialog shown for that event still closes while there is no connection.
        waitFor(() -> !a.getDialog().isShowing());
        controller.resume();
        // After resume, the list loads the one record again.
        waitFor(() -> list.getAdapter().getCount() == 1 && !a.getDialog().isShowing());
    }
}

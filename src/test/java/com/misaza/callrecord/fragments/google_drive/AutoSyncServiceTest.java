/*
 * Runs AutoSyncService against the Drive server from the DriveFixture rule, and judges whether it
 * uploaded by the record's GoogleAcc field and by the server's file list. runService goes through
 * startCommand, as a real start would; handle calls onHandleIntent directly on the test thread.
 * Each test links USER first. Uploads finish asynchronously and are awaited with waitFor, which
 * keeps idling the main looper.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.misaza.callrecord.models.CallRecordTb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import static com.misaza.callrecord.fragments.google_drive.DriveFixture.USER;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AutoSyncService uploads the newest record when the sync settings allow it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncServiceTest {

    /**
     * OLD has an empty direction part and NEW is outgoing; the last 19 characters of each are the
     * timestamp that DriveFixture.record stores as Time, and they give months 2026_11 and 2026_12.
     */
    private static final String OLD = "0911111111__2026_11_01_09_00_00";
    private static final String NEW = "0912345678_OUT_2026_12_16_10_00_00";

    @Rule
    public DriveFixture drive = new DriveFixture();

    /** Starts the service as RecordCallService does. */
    private void runService() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(AutoSyncService.class, new Intent()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadsTheNewestRecord() throws Exception {
        drive.link(USER);
        drive.prefs().edit().putBoolean("CallRecorderAutoSync", true).commit();
        drive.record(OLD, false, null);
        // NEW already carries another account, which lets the test see USER appended after a comma
        // rather than put in its place.
        CallRecordTb tb = drive.record(NEW, false, "other@gmail.com");

        runService();

        // The month folder comes from NEW's timestamp; the file lands with a .3gp name even though
        // the local file ends in .amr.
        String path = "HRCallRecord/2026_12/" + NEW + ".3gp";
        // Each check re-reads the row from the database, because the service saves its own copy of
        // the record.
        waitFor(() -> ("other@gmail.com," + USER).equals(CallRecordTb.findById(CallRecordTb.class, tb.getId()).GoogleAcc));
        assertArrayEquals(Files.readAllBytes(Paths.get(tb.FilePath)), drive.server.data(drive.server.find(path)));
        // Only one entry under HRCallRecord, the 2026_12 month folder, shows that OLD, which is
        // also unsynced, was not uploaded.
        assertEquals(1, drive.server.names("HRCallRecord").size());
    }

    /** Each rule that stops the upload, then all allowed: the upload happens once. */
    @Test
    public void settingsDecideWhetherItUploads() throws Exception {
        drive.link(USER);
        CallRecordTb tb = drive.record(NEW, false, null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected, so the Wi-Fi-only rule can block the runs below.
        wifi(cm, false);

        handle();                                   // auto sync off
        drive.prefs().edit().putBoolean("CallRecorderAutoSync", true)
                .putBoolean("CallRecorderViaWifi", true).commit();
        handle();                                   // Wi-Fi only, no Wi-Fi
        drive.prefs().edit().putBoolean("CallRecorderOnlyFavorite", true)
                .putBoolean("CallRecorderViaWifi", false).commit();
        handle();                                   // favorites only, not a starred contact
        // A starred contact with NEW's number lets the favorites rule pass, which leaves only the
        // Wi-Fi rule blocking the next run.
        drive.contacts.add(1, "Alice", "0912345678", true, null);
        drive.prefs().edit().putBoolean("CallRecorderViaWifi", true).commit();
        handle();                                   // starred, but no Wi-Fi
        // names("") lists the root, so an empty list means none of the four runs created anything.
        assertTrue(drive.server.names("").isEmpty());

        wifi(cm, true);
        handle();
        waitFor(() -> CallRecordTb.findById(CallRecordTb.class, tb.getId()).GoogleAcc != null);
        // An upload wrongly started by an earlier run began before this one: give it time to land.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly USER, with no repeated entry, and one file in the month folder together show
        // that the upload happened once.
        assertEquals(USER, CallRecordTb.findById(CallRecordTb.class, tb.getId()).GoogleAcc);
        assertEquals(1, drive.server.names("HRCallRecord/2026_12").size());
    }

    private void handle() {
        // Calling onHandleIntent directly runs the service's work on this thread, without a start
        // command.
        Robolectric.buildService(AutoSyncService.class).create().get().onHandleIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wifi(ConnectivityManager cm, boolean on) {
        // The arguments are the detailed state, the type, subtype 0, available true, and a state
        // that matches on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}

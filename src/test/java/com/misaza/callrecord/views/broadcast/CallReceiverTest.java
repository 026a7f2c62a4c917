/*
 * Drives the manifest CallReceiver with phone-state and outgoing-call broadcasts, then checks the
 * call records it saves in the database. deliver() stands in for the system: after each broadcast
 * it creates and starts each service the code asks for, reuses it on later starts and destroys it
 * when asked to stop. The controllers are kept in running across broadcasts and every start is
 * noted in started. The call helpers build on state(), which builds on deliver(). Tests change the
 * stored preferences between calls to check the filter, the record limit and the recording switch.
 */
package com.misaza.callrecord.views.broadcast;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.misaza.callrecord.fragments.google_drive.AutoSyncService;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.models.ContactModel;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.service.RecordCallService;
import com.misaza.callrecord.views.util.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls reach CallReceiver as the phone's broadcasts to the manifest receiver; the test plays the
 * framework's part for the services the code starts and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private static final String UNKNOWN = "0911111111";
    private static final String CONTACT = "0922222222";
    /**
     * Carol is starred in the stub contacts, Bob is not, and UNKNOWN and LISTED are not contacts.
     */
    private static final String STARRED = "0933333333";
    private static final String LISTED = "0944444444";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Service controllers by class name, kept between broadcasts so a call's later states reach
     * the same service instance that its first state started.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Class names of every service start, in order; AutoSyncService appears here even though it is
     * never run.
     */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contacts.add(1, "Bob", CONTACT, false, null);
        contacts.add(2, "Carol", STARRED, true, null);
    }

    @Test
    public void callsAreRecordedIntoTheFolderAndSynced() throws Exception {
        final int[] listReloads = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listReloads[0]++;
            }
        }, new IntentFilter("base:change"));
        // Truncated to the whole second because record times keep only seconds: at 12:00:00.750
        // this gives 12:00:00.000, so a record stamped 12:00:00 is not before it.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
        outgoingCall(UNKNOWN);
        incomingCall(CONTACT);
        Date after = new Date();

        List<CallRecordTb> records = CallRecordTb.listAll(CallRecordTb.class);
        assertEquals(2, records.size());
        assertRecord(records.get(0), UNKNOWN, false, before, after);
        assertRecord(records.get(1), CONTACT, true, before, after);
        assertTrue(started.contains(AutoSyncService.class.getName()));
        // Each of the two saved calls sends one "base:change" broadcast, which the list screens
        // use to reload.
        assertEquals(2, listReloads[0]);
    }

    @Test
    public void missedCallOrRecordSwitchOffSavesNothing() {
        // Ringing followed by idle with no off-hook is a missed call and starts no service.
        state(TelephonyManager.EXTRA_STATE_RINGING, UNKNOWN);
        state(TelephonyManager.EXTRA_STATE_IDLE, UNKNOWN);
        assertTrue(started.isEmpty());

        // With "CallRecorderReady" false, an answered call does not start RecordCallService and
        // leaves no row.
        prefs.edit().putBoolean("CallRecorderReady", false).commit();
        incomingCall(UNKNOWN);
        assertFalse(started.contains(RecordCallService.class.getName()));
        assertEquals(0, CallRecordTb.count(CallRecordTb.class));
    }

    @Test
    public void recordLimitDeletesTheOldestOrStopsRecording() throws Exception {
        CallRecordTb oldest = saveRecord("2019_01_01_10_00_00");
        CallRecordTb older = saveRecord("2020_01_01_10_00_00");
        prefs.edit().putInt("CallRecorderNoRecord", 2).commit();

        // With a limit of 2 and two rows stored, a third call deletes the oldest row and its file,
        // and the 2020 file stays.
        incomingCall(UNKNOWN);
        assertEquals(2, CallRecordTb.count(CallRecordTb.class));
        assertNull(CallRecordTb.findById(CallRecordTb.class, oldest.getId()));
        assertFalse(new File(oldest.FilePath).exists());
        assertTrue(new File(older.FilePath).exists());

        // With deletion off, a full store refuses the new call: no row for CONTACT and no sync;
        // started is cleared so only this call's starts are checked.
        prefs.edit().putBoolean("CallRecorderDeletion", false).commit();
        started.clear();
        incomingCall(CONTACT);
        assertEquals(2, CallRecordTb.count(CallRecordTb.class));
        assertEquals(0, CallRecordTb.find(CallRecordTb.class, "PHONE_NUMBER = ?", CONTACT).size());
        assertFalse(started.contains(AutoSyncService.class.getName()));
    }

    @Test
    public void storedFilterDecidesWhichCallsAreRecorded() {
        ContactModel listed = new ContactModel();
        listed.ContactName = "Dan";
        // The white list holds the number in +84 form, yet the call arrives as 0944444444;
        // recording it requires the two forms to match.
        listed.PhoneNumber = "+84" + LISTED.substring(1);
        listed.save();

        assertTrue(recorded(UNKNOWN));

        filter("ALLCALL");
        assertTrue(recorded(CONTACT));

        filter("UNKNOWN");
        assertTrue(recorded(UNKNOWN));
        assertFalse(recorded(CONTACT));

        filter("CONTACTS");
        assertTrue(recorded(CONTACT));
        assertFalse(recorded(UNKNOWN));

        filter("FAVORITE");
        assertTrue(recorded(STARRED));
        assertFalse(recorded(CONTACT));

        filter("WHITELIST");
        // a withheld number belongs to no white list, and the next call is handled as usual
        assertFalse(recorded(null));
        assertTrue(recorded(LISTED));
        assertFalse(recorded(CONTACT));

        filter("FAVORITE,UNKNOWN");
        assertTrue(recorded(STARRED));
        assertTrue(recorded(UNKNOWN));
        assertFalse(recorded(CONTACT));

        // An empty filter, unlike a missing one, records no call at all.
        filter("");
        assertFalse(recorded(UNKNOWN));
        assertFalse(recorded(STARRED));
    }

    private void assertRecord(CallRecordTb record, String number, boolean incoming, Date from, Date to) throws Exception {
        assertEquals(number, record.PhoneNumber);
        assertEquals(incoming, record.isIncommingCall);
        // The base name is the number, the type ("OUT" or empty for incoming) and the time joined
        // by underscores, for example 0911111111_OUT_2024_05_01_10_00_00.
        assertEquals(number + "_" + (incoming ? "" : "OUT") + "_" + record.Time, record.ContactName);
        assertEquals(new File(FileHelper.getFileChildPath(), record.ContactName + ".amr").getPath(), record.FilePath);
        // kk reads hours as 1 to 24, so the parsed time is compared with the bounds from the test.
        Date time = new SimpleDateFormat("yyyy_MM_dd_kk_mm_ss").parse(record.Time);
        assertFalse(time.before(from));
        assertFalse(time.after(to));
    }

    /**
     * Creates the .amr file on disk as well as the row, so the test can check that the limit
     * removes the file along with the row.
     */
    private CallRecordTb saveRecord(String time) throws Exception {
        File folder = new File(FileHelper.getFileChildPath());
        folder.mkdirs();
        CallRecordTb record = new CallRecordTb();
        record.PhoneNumber = "0955555555";
        record.ContactName = record.PhoneNumber + "__" + time;
        record.Time = time;
        record.FilePath = new File(folder, record.ContactName + ".amr").getPath();
        assertTrue(new File(record.FilePath).createNewFile());
        record.save();
        return record;
    }

    private void filter(String value) {
        prefs.edit().putString("CallRecorderFilter", value).commit();
    }

    /**
     * True only when exactly one row was added during the call.
     */
    private boolean recorded(String number) {
        long count = CallRecordTb.count(CallRecordTb.class);
        incomingCall(number);
        return CallRecordTb.count(CallRecordTb.class) == count + 1;
    }

    /**
     * An app holding READ_CALL_LOG gets each state twice, without and with the number.
     */
    private void incomingCall(String number) {
        String[] states = {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE};
        for (String state : states) {
            // The broadcast without the number comes first, so the receiver must not act on a
            // state twice or lose the number that arrives later.
            state(state, null);
            state(state, number);
        }
    }

    private void outgoingCall(String number) {
        // The number reaches the receiver only through NEW_OUTGOING_CALL; the following state
        // broadcasts carry none.
        deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private void state(String state, String number) {
        deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * Sends the broadcast to the manifest receivers, then runs the services the code started
     * (AutoSyncService is only noted) and destroys the ones it stopped, as the phone would.
     */
    @SuppressWarnings("unchecked")
    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        Intent stop = null;
        // The stopped queue is read only when no start is waiting, so starts are handled first;
        // the loop ends when both queues are empty, which also covers services started or stopped
        // while a command runs.
        while ((start = shadowOf(app).getNextStartedService()) != null
                || (stop = shadowOf(app).getNextStoppedService()) != null) {
            if (start != null) {
                String name = start.getComponent().getClassName();
                started.add(name);
                if (name.equals(AutoSyncService.class.getName())) {
                    // AutoSyncService is noted but not run, so no sync work runs in these tests.
                    continue;
                }
                if (!running.containsKey(name)) {
                    try {
                        // A controller is created only on the first start, so later starts reach
                        // the same instance through startCommand, as repeated startService calls
                        // would.
                        running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                running.get(name).withIntent(start).startCommand(0, 1);
            } else {
                // A stop for a service that was never created finds no controller and is ignored.
                ServiceController<? extends Service> service = running.remove(stop.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
        }
    }
}

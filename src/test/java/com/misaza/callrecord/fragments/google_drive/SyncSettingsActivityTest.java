/*
 * Tests SyncSettingsActivity with the DriveFixture rule supplying preferences and a Drive server.
 * The auto-sync switch enables or disables the Wi-Fi and favorites-only switches, each switch
 * writes its own boolean preference, and a second instance reads them back. With an account
 * linked, the deletion row trashes everything under the app's cloud folder and leaves other files
 * alone. The unlink switch clears the stored account and stays on while offline; with no account,
 * the deletion row turns it off, which starts the account chooser.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.GDAABus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.misaza.callrecord.fragments.google_drive.DriveFixture.USER;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync settings store the three switches, clear the cloud folder and unlink or link
 * the account.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsActivityTest {

    @Rule
    public DriveFixture drive = new DriveFixture();

    /**
     * Casts the view with that id, which in these tests is always a SwitchCompat.
     */
    private static SwitchCompat sw(Activity a, int id) {
        return (SwitchCompat) a.findViewById(id);
    }

    @Test
    public void storesTheSwitches() {
        SyncSettingsActivity a = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        // With auto-sync off, the two switches that depend on it start disabled.
        assertFalse(sw(a, R.id.swWifi).isEnabled());
        assertFalse(sw(a, R.id.swFavorite).isEnabled());

        // performClick toggles the switch and runs its listener, which writes the preference at
        // once.
        sw(a, R.id.swSync).performClick();
        assertTrue(drive.prefs().getBoolean("CallRecorderAutoSync", false));
        assertTrue(sw(a, R.id.swWifi).isEnabled());
        assertTrue(sw(a, R.id.swFavorite).isEnabled());
        sw(a, R.id.swWifi).performClick();
        sw(a, R.id.swFavorite).performClick();
        assertTrue(drive.prefs().getBoolean("CallRecorderViaWifi", false));
        assertTrue(drive.prefs().getBoolean("CallRecorderOnlyFavorite", false));
        sw(a, R.id.swSync).performClick();
        // The default of true means a false result can only come from a stored false.
        assertFalse(drive.prefs().getBoolean("CallRecorderAutoSync", true));
        assertFalse(sw(a, R.id.swWifi).isEnabled());

        // Opened again, the screen shows what was stored.
        SyncSettingsActivity b = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        assertFalse(sw(b, R.id.swSync).isChecked());
        assertTrue(sw(b, R.id.swWifi).isChecked());
        assertTrue(sw(b, R.id.swFavorite).isChecked());
        assertFalse(sw(b, R.id.swFavorite).isEnabled());
    }

    @Test
    public void clearTrashesTheWholeCloudFolder() throws Exception {
        drive.link(USER);
        // The ids include the month folder and the root folder as well as three files in two
        // months, so the clear must trash folders too, all five in total.
        String[] ids = {
                drive.seed("HRCallRecord/2026_12/0912345678__2026_12_16_10_00_00.amr", new byte[]{1}),
                drive.seed("HRCallRecord/2026_12/0912345678__2026_12_16_10_00_00.des", new byte[]{2}),
                drive.seed("HRCallRecord/2026_11/0911111111_OUT_2026_11_01_09_00_00.amr", new byte[]{3}),
                drive.server.find("HRCallRecord/2026_12"), drive.server.find("HRCallRecord")};
        // A file outside the app's folder, which must stay untouched.
        String other = drive.seed("Photos/a.jpg", new byte[]{4});
        SyncSettingsActivity a = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        TextView gdName = (TextView) a.findViewById(R.id.gdName);
        waitFor(() -> gdName.getVisibility() == View.VISIBLE);     // onConnOK shows the account
        assertEquals(USER, gdName.getText().toString());

        a.findViewById(R.id.viewDeletion).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // getDialog() is the progress dialog; once it hides, the Drive task has ended.
        waitFor(() -> !a.getDialog().isShowing());
        for (String id : ids) {
            // Passing the id as the message names the item that was not trashed.
            assertTrue(id, drive.server.trashed(id));
        }
        assertFalse(drive.server.trashed(other));
        assertEquals(a.getString(R.string.delete_ggda), ShadowToast.getTextOfLatestToast());

        // Leaving tells the cloud screen to reload.
        a.onBackPressed();
        // Leaving posts a sticky GDAABus event.
        assertNotNull(BaseEventBus.getInstance().getStickyEvent(GDAABus.class));
    }

    @Test
    public void unlinkClearsTheAccountAndClearAsksToLink() throws Exception {
        drive.link(USER);
        SyncSettingsActivity a = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        // Waits for a live connection, so the unlink has one to drop.
        DriveFixture.waitConnected();
        // While linked, the unlink switch is off.
        assertFalse(sw(a, R.id.swUnlink).isChecked());

        sw(a, R.id.swUnlink).performClick();
        // Unlinking stores an empty user name rather than removing the key, since the default null
        // is not what comes back.
        assertEquals("", drive.prefs().getString("CallRecorderUserName", null));
        assertFalse(drive.prefs().getBoolean("CallRecorderUnlink", true));
        assertEquals(View.GONE, a.findViewById(R.id.gdName).getVisibility());
        assertNull(GDAA.search("root", null, null));

        // Offline, turning the switch off only shows the toast: it stays unlinked.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored before the chooser step.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        sw(a, R.id.swUnlink).performClick();
        // Offline, the switch stays checked and the unlink flag stays false.
        assertTrue(sw(a, R.id.swUnlink).isChecked());
        assertFalse(drive.prefs().getBoolean("CallRecorderUnlink", true));
        shadowOf(cm).setActiveNetworkInfo(net);

        // Without an account, "clear" turns the switch off, which opens the account picker.
        a.findViewById(R.id.viewDeletion).performClick();
        // With no account, the deletion row unchecks the switch, and that starts the chooser with
        // request code 1.
        assertFalse(sw(a, R.id.swUnlink).isChecked());
        assertEquals(1, shadowOf(a).getNextStartedActivityForResult().requestCode);

        // Picker cancelled: back to unlinked.
        a.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A cancelled chooser checks the switch again and leaves the flag false.
        assertTrue(sw(a, R.id.swUnlink).isChecked());
        assertFalse(drive.prefs().getBoolean("CallRecorderUnlink", true));
    }
}

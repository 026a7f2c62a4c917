/*
 * Checks SettingActivity's rows against the "CallRecorderPrefs" preferences: language, storage,
 * folder name, auto deletion, the record limit and the rescan of .amr files in the recordings
 * folder. start() builds a new screen whose field the helpers use, so building it a second time
 * checks what the screen restores. click() taps a row, runs the looper and returns the newest
 * MaterialDialog, or null when none has been shown. The rescan tests poll successTitle() while the
 * scan runs off the main thread.
 */
package com.misaza.callrecord.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.fragments.premium.PremiumActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.util.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SettingActivity settings;

    /**
     * Replaces the activity the helpers work on, so calling it again shows the screen as loaded
     * from stored preferences.
     */
    private SettingActivity start() {
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return settings;
    }

    /**
     * The dialog returned is the latest one shown so far, which can be one from an earlier click
     * if this click shows none; in a test where no dialog has been shown, null means the click
     * opened nothing.
     */
    private MaterialDialog click(int viewId) {
        settings.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
    }

    private String text(int viewId) {
        return ((TextView) settings.findViewById(viewId)).getText().toString();
    }

    @Test
    public void vietnameseRelabelsSettingsAndTheHomeScreenAfterBack() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Settings is drawer item 5; it is opened from a live MainActivity, so that going back can
        // check the home screen.
        shadowOf((ListView) main.get().findViewById(R.id.lvDrawer)).performItemClick(5);
        shadowOf(main.get()).getNextStartedActivity(); // the permission request
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        assertEquals("English", text(R.id.typeLangguague));

        MaterialDialog languages = click(R.id.viewLangguague);
        // Position 1 in the language list is Vietnamese; labels and the action bar title change on
        // the open screen without rebuilding it.
        languages.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Tiếng Việt", text(R.id.typeLangguague));
        assertEquals("Ngôn ngữ", text(R.id.titleLangguague));
        assertEquals("Bộ nhớ", text(R.id.titleStorage));
        assertEquals("Cài đặt", settings.getSupportActionBar().getTitle());

        // After back and an idle pass, the home screen's three tabs show the Vietnamese labels.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = (TabLayout) main.get().findViewById(R.id.tabs);
        assertEquals("Tất cả", tabs.getTabAt(0).getText());
        assertEquals("Yêu thích", tabs.getTabAt(1).getText());
        assertEquals("Bộ lọc", tabs.getTabAt(2).getText());
    }

    @Test
    public void storageFolderAndDeletionAreStored() {
        // Asking for SD card storage when the test device has none must show a toast instead of a
        // dialog and write false back to the preference.
        prefs().edit().putBoolean("CallRecordLocateStorage", true).commit();
        start();
        assertNull(click(R.id.viewStorage));
        assertEquals(settings.getString(R.string.no_sdcard_message), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("CallRecordLocateStorage", true));

        MaterialDialog folder = click(R.id.viewFolder);
        assertEquals("HRCallrecord", folder.getInputEditText().getText().toString());
        folder.getInputEditText().setText("MyCalls");
        folder.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("MyCalls", prefs().getString("CallRecorderFolder", null));
        folder = click(R.id.viewFolder);
        // An empty folder name is not stored; the earlier "MyCalls" stays.
        folder.getInputEditText().setText("");
        folder.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("MyCalls", prefs().getString("CallRecorderFolder", null));

        // The switch starts on, so a single tap stores false.
        click(R.id.viewDeletion);
        assertFalse(prefs().getBoolean("CallRecorderDeletion", true));

        start();
        assertEquals("MyCalls", text(R.id.nameFolder));
        assertFalse(((CompoundButton) settings.findViewById(R.id.swDeletion)).isChecked());
        assertEquals(settings.getString(R.string.internal_storage), text(R.id.typeStorage));
    }

    @Test
    public void recordLimitStoresAChoiceAndUnlimitedOpensPremium() {
        start();
        // The default limit of 100 is index 2 in the dialog, and index 1 stores 200; the dialog
        // then preselects the stored choice.
        assertEquals("100 " + settings.getString(R.string.record), text(R.id.noRecord));
        MaterialDialog limit = click(R.id.viewNorecord);
        assertEquals(2, limit.getSelectedIndex());
        limit.setSelectedIndex(1);
        limit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(200, prefs().getInt("CallRecorderNoRecord", 0));
        assertEquals("200 " + settings.getString(R.string.record), text(R.id.noRecord));

        limit = click(R.id.viewNorecord);
        assertEquals(1, limit.getSelectedIndex());
        // Index 0 opens PremiumActivity instead of storing a value, so the stored limit stays 200.
        limit.setSelectedIndex(0);
        limit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(200, prefs().getInt("CallRecorderNoRecord", 0));
    }

    @Test
    public void rescanAddsEachAmrFileOnce() throws Exception {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // The contact carries a photo URI so the scan can copy it onto the record for 0911111111.
        contacts.add(1, "Alice", "0911111111", false, "content://photos/1");
        File folder = new File(FileHelper.getFileChildPath());
        new File(folder, "old").mkdirs();
        // The files cover a name with number, type and time, a file in a subfolder whose type is
        // empty, a name without underscores and a file that is not .amr.
        new File(folder, "0911111111_OUT_2024_05_01_10_00_00.amr").createNewFile();
        new File(folder, "old/0922222222__2024_04_30_09_00_00.amr").createNewFile();
        new File(folder, "short.amr").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        start();

        // The scan runs twice; each pass waits up to 50 times 100 ms for the dialog title to read
        // the success text, idling the looper so results from the background thread reach the
        // dialog.
        for (int run = 0; run < 2; run++) {
            click(R.id.viewSync);
            for (int i = 0; i < 50 && !settings.getString(R.string.library_success).equals(successTitle()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(settings.getString(R.string.library_success), successTitle());
            ShadowDialog.getLatestDialog().dismiss();
        }

        // Three rows after two scans means the second pass added nothing and notes.txt was
        // skipped; sorting by CONTACT_NAME puts 0911, then 0922, then "short" first to last.
        List<CallRecordTb> rows = CallRecordTb.find(CallRecordTb.class, null, null, null, "CONTACT_NAME", null);
        assertEquals(3, rows.size());
        CallRecordTb out = rows.get(0);
        assertEquals("0911111111_OUT_2024_05_01_10_00_00", out.ContactName);
        assertEquals("0911111111", out.PhoneNumber);
        assertEquals("2024_05_01_10_00_00", out.Time);
        assertEquals("content://photos/1", out.PhotoPath);
        // The subfolder's file is stored with its absolute path, so the scan goes into nested
        // folders.
        assertEquals(new File(folder, "old/0922222222__2024_04_30_09_00_00.amr").getAbsolutePath(), rows.get(1).FilePath);
        // A name without underscores keeps the whole base name as the number and leaves Time null.
        assertEquals("short", rows.get(2).PhoneNumber);
        assertNull(rows.get(2).Time);
    }

    @Test
    public void backOnTheScanningDialogCancelsTheRescan() throws Exception {
        start();
        // Back on the scanning dialog, then finishing the screen; after about a second of polling,
        // no success dialog is showing.
        click(R.id.viewSync).onBackPressed();
        settings.finish();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(successTitle());
    }

    private static String successTitle() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is dismissed, so a cancelled scan
        // reads as null.
        return dialog != null && dialog.isShowing() ? dialog.getTitleView().getText().toString() : null;
    }
}

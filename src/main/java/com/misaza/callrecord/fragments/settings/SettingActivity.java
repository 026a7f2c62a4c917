/*
 * Settings screen for the recorder, backed by the CallRecorderPrefs shared preferences: storage
 * location, folder name, automatic deletion, record limit and language. onCreate binds the views,
 * then onInitData opens the preferences and the single shared editor, registers this activity as
 * click and switch listener and fills each row from stored values, so it must run before any click
 * arrives. Each row opens a dialog whose callback writes the choice through the editor and commits
 * at once. A rescan walks the recording folder on a background task and saves a database row for
 * each .amr file not already listed, and leaving the screen broadcasts a language-change action.
 */
package com.misaza.callrecord.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Font;
import com.misaza.callrecord.views.util.LocaleHelper;
import com.hr.callrecord.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Both are set in onInitData and shared by every dialog callback; each write is followed by
     * commit, which saves synchronously.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @BindView(R.id.viewStorage)
    View viewStorage;
    @BindView(R.id.viewFolder)
    View viewFolder;
    @BindView(R.id.viewNorecord)
    View viewNorecord;
    @BindView(R.id.viewDeletion)
    View viewDeletion;
    @BindView(R.id.viewLangguague)
    View viewLangguague;
    @BindView(R.id.viewRemoveAds)
    View viewRemoveAds;
    @BindView(R.id.viewSync)
    View viewSync;

    @BindView(R.id.typeStorage)
    TextView typeStorage;
    @BindView(R.id.nameFolder)
    TextView nameFolder;
    @BindView(R.id.noRecord)
    TextView noRecord;
    @BindView(R.id.typeLangguague)
    TextView typeLangguague;

    @BindView(R.id.titleStorage)
    TextView titleStorage;
    @BindView(R.id.titleFolder)
    TextView titleFolder;
    @BindView(R.id.contentFolder)
    TextView contentFolder;
    @BindView(R.id.titleDeletion)
    TextView titleDeletion;
    @BindView(R.id.contentDeletion)
    TextView contentDeletion;
    @BindView(R.id.titleLangguague)
    TextView titleLangguague;

    @BindView(R.id.titleNorecord)
    TextView titleNorecord;
    @BindView(R.id.contentNorecord)
    TextView contentNorecord;

    @BindView(R.id.titleRemoveAds)
    TextView titleRemoveAds;
    @BindView(R.id.contentRemoveAds)
    TextView contentRemoveAds;
    @BindView(R.id.noRemoveAds)
    TextView noRemoveAds;

    @BindView(R.id.titleSync)
    TextView titleSync;
    @BindView(R.id.contentSync)
    TextView contentSync;

    /**
     * Its listener is this activity, so every checked change is stored under CallRecorderDeletion,
     * including the one from setChecked in onInitData and the one from tapping the row.
     */
    @BindView(R.id.swDeletion)
    SwitchCompat swDeletion;

    /**
     * Installs the toolbar as the action bar with an up arrow and the settings title.
     */
    public void setupActionBar() {
        // Set a Toolbar to replace the ActionBar.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().invalidateOptionsMenu();
        getSupportActionBar().setTitle(getString(R.string.settings));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns true after going back, so the superclass never sees it; other items are
        // left to the superclass.
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // setupActionBar uses findViewById directly, so it may run before binding; onInitData and
        // onSetupFont need the bound fields and must come after ButterKnife.bind.
        setupActionBar();
        ButterKnife.bind(this);
        onInitData();
        onSetupFont();
    }

    /**
     * Runs once from onCreate; changeLangguage only calls setText, so the typeface applied here
     * stays on the refreshed labels.
     */
    private void onSetupFont() {
        Font.ROBOT_REGULAR.apply(this, titleStorage);
        Font.ROBOT_REGULAR.apply(this, typeStorage);
        Font.ROBOT_REGULAR.apply(this, titleFolder);
        Font.ROBOT_REGULAR.apply(this, contentFolder);
        Font.ROBOT_REGULAR.apply(this, nameFolder);
        Font.ROBOT_REGULAR.apply(this, titleDeletion);
        Font.ROBOT_REGULAR.apply(this, contentDeletion);
        Font.ROBOT_REGULAR.apply(this, titleNorecord);
        Font.ROBOT_REGULAR.apply(this, contentNorecord);
        Font.ROBOT_REGULAR.apply(this, noRecord);
        Font.ROBOT_REGULAR.apply(this, titleLangguague);
        Font.ROBOT_REGULAR.apply(this, typeLangguague);
        Font.ROBOT_REGULAR.apply(this, titleRemoveAds);
        Font.ROBOT_REGULAR.apply(this, contentRemoveAds);
        Font.ROBOT_REGULAR.apply(this, noRemoveAds);
        Font.ROBOT_REGULAR.apply(this, titleSync);
        Font.ROBOT_REGULAR.apply(this, contentSync);
    }

    protected void onInitData() {
        preferences = getSharedPreferences("CallRecorderPrefs", MODE_PRIVATE);
        editor = preferences.edit();
        viewStorage.setOnClickListener(this);
        viewFolder.setOnClickListener(this);
        viewNorecord.setOnClickListener(this);
        swDeletion.setOnCheckedChangeListener(this);
        viewLangguague.setOnClickListener(this);
        noRemoveAds.setOnClickListener(this);
        viewDeletion.setOnClickListener(this);
        viewRemoveAds.setOnClickListener(this);
        viewSync.setOnClickListener(this);
        // Shows whatever language name LocaleHelper reports; PremiumActivity compares against the
        // same names to pick its image.
        typeLangguague.setText(LocaleHelper.getLanguage(this));
        // Index 0 of getStorageCollection is the SD card entry and index 1 internal storage. The
        // SD card is shown only when a card is present and CallRecordLocateStorage is true;
        // otherwise internal storage is shown.
        if (FileHelper.hasSDCard()) {
            if (preferences.getBoolean("CallRecordLocateStorage", false)) {
                typeStorage.setText(getStorageCollection().get(0).toString());
            } else {
                typeStorage.setText(getStorageCollection().get(1).toString());
            }
        } else {
            typeStorage.setText(getStorageCollection().get(1).toString());
        }
        // HRCallrecord is the folder name used when none has been saved.
        nameFolder.setText(preferences.getString("CallRecorderFolder", "HRCallrecord"));
        swDeletion.setChecked(preferences.getBoolean("CallRecorderDeletion", true));
        // 10000000 means unlimited: premium users default to it, free users to 100. Example: a
        // free user with nothing stored gets record 100 and sees "100 " plus the record label; a
        // premium user with nothing stored sees the unlimited label.
        int record;
        if (AppUtils.isPremiumVersion()) {
            record = preferences.getInt("CallRecorderNoRecord", 10000000);

        } else {
            record = preferences.getInt("CallRecorderNoRecord", 100);

        }

        if (record < 10000000) {
            // The shown number is re-read with a default of 100 rather than taken from record;
            // both agree whenever a value is stored.
            noRecord.setText(preferences.getInt("CallRecorderNoRecord", 100) + " " + getString(R.string.record));
        } else if (record == 10000000) {
            noRecord.setText(getString(R.string.unlimited));
        }

        // Premium users have no ads, so the remove-ads row is hidden.
        if (AppUtils.isPremiumVersion()) {
            viewRemoveAds.setVisibility(View.GONE);
        }


    }


    /**
     * After a language pick, re-reads every visible label with getString so the screen follows the
     * new locale without being recreated. The record-limit, remove-ads and storage rows are
     * recomputed as in onInitData.
     */
    private void changeLangguage() {
        titleLangguague.setText(getString(R.string.language_title));
        titleStorage.setText(getString(R.string.select_storage));
        titleFolder.setText(getString(R.string.storage_folder));
        contentFolder.setText(getString(R.string.select_a_folder_to_save_recording_files));
        titleDeletion.setText(getString(R.string.automatic_deletion));
        contentDeletion.setText(getString(R.string.oldest_files_will_be_automatically_deleted_to_make_free_storage_when_it_s_almost_full));
        titleNorecord.setText(getString(R.string.limit_number_of_records));
        contentNorecord.setText(getString(R.string.limit_number_record_title));
        getSupportActionBar().setTitle(getString(R.string.settings));
        int record;
        if (AppUtils.isPremiumVersion()) {
            record = preferences.getInt("CallRecorderNoRecord", 10000000);

        } else {
            record = preferences.getInt("CallRecorderNoRecord", 100);

        }

        if (record < 10000000) {
            noRecord.setText(preferences.getInt("CallRecorderNoRecord", 100) + " " + getString(R.string.record));
        } else if (record == 10000000) {
            noRecord.setText(getString(R.string.unlimited));
        }

        if (AppUtils.isPremiumVersion()) {
            viewRemoveAds.setVisibility(View.GONE);
        }
        titleSync.setText(getString(R.string.rescan_library_title));
        contentSync.setText(getString(R.string.rescan_library_content));

        titleRemoveAds.setText(getString(R.string.remove_ads));
        contentRemoveAds.setText(getString(R.string.remove_ads_content));
        noRemoveAds.setText(getString(R.string.go_premium));
        // Same storage choice as onInitData, folded into one condition: the SD card only when
        // present and selected.
        if (FileHelper.hasSDCard() && preferences.getBoolean("CallRecordLocateStorage", false)) {
            typeStorage.setText(getStorageCollection().get(0).toString());
        } else {
            typeStorage.setText(getStorageCollection().get(1).toString());
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewSync:
                // Each tap starts a new task object, since an AsyncTask instance can be executed
                // only once.
                new SyncDbAsync().execute();
                break;
            case R.id.viewNorecord:
                // Preselects the dialog row from the label text: a label containing "100" maps to
                // row 2, "200" to row 1, anything else to row 0 (unlimited).
                int choose;
                if (noRecord.getText().toString().contains("100")) {
                    choose = 2;
                } else if (noRecord.getText().toString().contains("200")) {
                    choose = 1;
                } else {
                    choose = 0;
                }
                List<String> strings = new ArrayList<>();
                // Both lists share the order unlimited, 200, 100, so a row index means the same
                // value in either version.
                if (AppUtils.isPremiumVersion()) {
                    strings.addAll(getArrayPremium());
                } else {
                    strings.addAll(getArrayFree());
                }
                new MaterialDialog.Builder(this)
                        .title(R.string.set_number)
                        .positiveText(R.string.confirm)
                        .negativeText(getResources().getString(R.string.cancel))
                        .items(strings)
                        .itemsCallbackSingleChoice(choose, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Row 0 stores unlimited only for premium users; free users are
                                // sent to the upgrade flow and the stored limit is not changed.
                                switch (which) {
                                    case 0:
                                        if (!AppUtils.isPremiumVersion()) {
                                            AppUtils.gotoPremium(SettingActivity.this);
                                        } else {
                                            noRecord.setText(getString(R.string.unlimited));
                                            editor.putInt("CallRecorderNoRecord", 10000000);
                                        }
                                        break;

                                    case 1:
                                        noRecord.setText("200 " + getResources().getString(R.string.record));
                                        editor.putInt("CallRecorderNoRecord", 200);
                                        break;
                                    case 2:
                                        noRecord.setText("100 " + getResources().getString(R.string.record));
                                        editor.putInt("CallRecorderNoRecord", 100);
                                        break;
                                    default:
                                        break;

                                }
                                // Returning true lets the single-choice selection stand.
                                editor.commit();
                                return true;
                            }
                        }).show();
                break;

            case R.id.viewDeletion:
                // Flipping the switch fires onCheckedChanged, which saves the new state, so the
                // row and the switch share one saving path.
                swDeletion.setChecked(!swDeletion.isChecked());
                break;
            case R.id.viewLangguague:
                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.language_title))
                        .items(R.array.language_array)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Row order must match R.array.language_array: 0 is English, 1
                                // Vietnamese. The names written here are the ones PremiumActivity
                                // compares against.
                                switch (which) {
                                    case 0:
                                        LocaleHelper.setLocale(SettingActivity.this, "en");
                                        typeLangguague.setText("English");

                                        break;
                                    case 1:
                                        LocaleHelper.setLocale(SettingActivity.this, "vi");
                                        typeLangguague.setText("Tiếng Việt");
                                        break;
                                    default:
                                        break;

                                }
                                // Runs for every row, including unknown indexes, to refresh the
                                // labels after the locale change.
                                changeLangguage();
                            }
                        }).show();
                break;
            case R.id.viewStorage:
                // Preselects the row whose label equals the shown storage text, falling back to
                // row 0. The collection is rebuilt on every call, so the SD card size is queried
                // again each time.
                int chooseStorage = 0;
                for (int i = 0; i < getStorageCollection().size(); i++) {
                    if (getStorageCollection().get(i).equals(typeStorage.getText())) {
                        chooseStorage = i;
                    }
                }
                if (FileHelper.hasSDCard()) {
                    new MaterialDialog.Builder(this)
                            .title(getResources().getString(R.string.select_storage))
                            .items(getStorageCollection())
                            .positiveText(R.string.confirm)
                            .itemsCallbackSingleChoice(chooseStorage, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // Row 0 is the SD card, so true selects it; onInitData and
                                    // changeLangguage read this flag back.
                                    switch (which) {
                                        case 0:
                                            editor.putBoolean("CallRecordLocateStorage", true);
                                            break;
                                        case 1:
                                            editor.putBoolean("CallRecordLocateStorage", false);
                                            break;
                                        default:
                                            break;

                                    }
                                    // Shows the picked label directly instead of rebuilding it.
                                    typeStorage.setText(text);
                                    editor.commit();
                                    return true;
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                }
                            })
                            .show();
                } else {
                    // Without an SD card the flag is forced back to internal storage and only a
                    // toast is shown.
                    editor.putBoolean("CallRecordLocateStorage", false);
                    editor.commit();
                    Toast.makeText(this, R.string.no_sdcard_message, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.viewFolder:

                new MaterialDialog.Builder(this)
                        .title(R.string.set_folder)
                        .positiveText(R.string.confirm)
                        .negativeText(R.string.cancel)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("", preferences.getString("CallRecorderFolder", "HRCallrecord"), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                // Empty input is ignored, keeping the previous folder name; any
                                // other text is stored as typed.
                                if (!TextUtils.isEmpty(input)) {
                                    nameFolder.setText(input.toString());
                                    editor.putString("CallRecorderFolder", input.toString());
                                    editor.commit();
                                }
                            }
                        }).show();
                break;
            // The remove-ads row and its button both lead to the upgrade flow, and only for
            // non-premium users.
            case R.id.viewRemoveAds:
                if (!AppUtils.isPremiumVersion()) {
                    AppUtils.gotoPremium(this);
                }
                break;
            case R.id.noRemoveAds:
                if (!AppUtils.isPremiumVersion()) {
                    AppUtils.gotoPremium(this);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs on the worker thread of SyncDbAsync. It loads all saved records once, then builds a
     * record from the name of each .amr file under the recording folder and saves it unless the
     * loaded list already contains an equal one.
     */
    private void SyncDB() {

        File listFile = new File(FileHelper.getFileChildPath());
        List<CallRecordTb> all = CallRecordTb.listAll(CallRecordTb.class);
        if (listFile.exists()) {
            List<File> files = getListFiles(listFile);
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                CallRecordTb record = new CallRecordTb();
                if (file == null) return;

                record.FilePath = file.getAbsolutePath();
                // File name without its ".amr" extension
                record.ContactName = file.getName().substring(0, file.getName().length() - 4);
                // Names longer than 19 characters keep their last 19 as Time; shorter names leave
                // Time unset. Example: a 30-character name gives Time from index 11 to the end.
                if (record.ContactName.length() > 19)
                    record.Time = record.ContactName.substring(record.ContactName.length() - 19);
                // The phone number is the part before the first underscore, or the whole name when
                // there is none.
                String[] sArray = record.ContactName.split("_");
                record.PhoneNumber = sArray[0];
                record.PhotoPath = FileHelper.getContactPhoto(record.PhoneNumber);
                // Equality here is CallRecordTb's, checked against the snapshot taken before the
                // loop.
                if (!all.contains(record)) {
                    record.save();
                }
            }
        }
    }

    /**
     * Depth-first walk collecting regular files whose names end in .amr. listFiles returns null
     * for a directory it cannot read, which yields an empty list for that branch.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (file.getName().endsWith(".amr")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Wraps SyncDB with a progress dialog: onPreExecute and onPostExecute run on the UI thread,
     * doInBackground on a worker.
     */
    private class SyncDbAsync extends AsyncTask<String, Void, String> {

        MaterialDialog.Builder builder;
        MaterialDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            builder = new MaterialDialog.Builder(SettingActivity.this)
                    .title(R.string.scanning_title)
                    .content(R.string.scanning_content)
                    .positiveText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // cancel(true) interrupts the worker; a cancelled AsyncTask calls
                            // onCancelled instead of onPostExecute, so no success dialog follows.
                            SyncDbAsync.this.cancel(true);
                        }
                    })
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Closing the dialog with back cancels the rescan the same way.
                            SyncDbAsync.this.cancel(true);
                        }
                    });

            dialog = builder.build();

            dialog.show();

        }

        @Override
        protected String doInBackground(String... strings) {

            // Runs off the UI thread, and SyncDB touches no views.
            SettingActivity.this.SyncDB();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the scanning dialog before announcing that the library is up to date.
            dialog.dismiss();

            new MaterialDialog.Builder(SettingActivity.this)
                    .title(R.string.library_success)
                    .content(R.string.library_up_to_date)
                    .positiveText(R.string.confirm)
                    .show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the value at once for every change, whether it comes from the switch, the row or
        // setChecked.
        editor.putBoolean("CallRecorderDeletion", isChecked);
        editor.commit();
    }

    /**
     * Builds fresh labels on each call: index 0 is the sd_card string followed by the formatted
     * card size and a closing parenthesis, index 1 internal storage. Every caller relies on this
     * order.
     */
    private List getStorageCollection() {
        List<String> options = new ArrayList<>();

        long size = FileHelper.getSizeSDcard();
        String formatSize = Formatter.formatFileSize(this, size);
        options.add(getString(R.string.sd_card) + formatSize + ")");

        options.add(getString(R.string.internal_storage));

        return options;
    }

    /**
     * Row texts for the record-limit dialog; "100" and "200" are also what the label tests in
     * onClick look for.
     */
    private List getArrayFree() {
        List<String> array = new ArrayList<>();
        array.add(getString(R.string.unlimited_option));
        array.add("200");
        array.add("100");
        return array;
    }

    private List getArrayPremium() {
        List<String> array = new ArrayList<>();
        array.add(getString(R.string.unlimited));
        array.add("200");
        array.add("100");
        return array;
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setAction("langguage:change");
        sendBroadcast(intent);
        super.onBackPressed();
    }
}

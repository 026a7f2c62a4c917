/*
 * Uploads the most recently stored call record to the user's Google Drive in the background, when
 * the auto-sync preferences allow it. onHandleIntent loads the last record into the model field,
 * and autoSyncData checks the preferences. createTree then initialises GDAA and asks it to
 * connect. The upload happens later, in the onConnOK callback: an AsyncTask finds or creates the
 * HRCallRecord folder and a subfolder, uploads the audio file, and appends the account name to the
 * record's GoogleAcc. The model field therefore has to be set before the connection completes,
 * because onConnOK reads it.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.misaza.callrecord.App;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoSyncService extends IntentService implements GDAA.ConnectCBs {
    private CallRecordTb model;
    private SharedPreferences preferences;
    /**
     * True while the upload task is running, so a second onConnOK during an upload returns without
     * starting another task.
     */
    private boolean mBusy;

    public AutoSyncService(String name) {
        super("AutoSyncService");
    }

    public AutoSyncService() {
        super("AutoSyncService");
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        List<CallRecordTb> records = CallRecordTb.listAll(CallRecordTb.class);
        // The last element of listAll is the record synced. At least one record must be stored,
        // because an empty list makes get(-1) throw.
        model = records.get(records.size() - 1);

        Log.i("AutoSyncService :", " onHandleIntent: 45 -------->" + model.toJson());

        autoSyncData(model);
    }

    /**
     * Three checks are applied in order: auto sync must be on, a favourites-only setting requires
     * the number to be a starred contact, and a Wi-Fi-only setting requires Wi-Fi. For example,
     * with auto sync and Wi-Fi-only on but only mobile data available, nothing is connected or
     * uploaded.
     */
    private void autoSyncData(CallRecordTb model) {
        preferences = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        if (preferences.getBoolean("CallRecorderAutoSync", false)) {
            if (preferences.getBoolean("CallRecorderOnlyFavorite", false)) {
                if (Util.contactStarred(App.getInstance().getBaseContext(), model.PhoneNumber)) {
                    if (preferences.getBoolean("CallRecorderViaWifi", false)) {
                        if (AppUtils.isWifiConnected()) {
                            createTree();
                        }
                    } else {
                        createTree();
                    }
                }
            } else {
                if (preferences.getBoolean("CallRecorderViaWifi", false)) {
                    if (AppUtils.isWifiConnected()) {
                        createTree();
                    }
                } else {
                    createTree();
                }
            }
        }
    }

    public void createTree() {
        UT.init(this);
        // When init returns false, only a log line is written and no connect is requested, so the
        // record is not uploaded by this call.
        if (!GDAA.init(this)) {
            Log.i("AutoSyncService :", " syncAudio2GD: 77 -------->");
        } else {
            GDAA.connect();
        }
    }

    @Override
    public void onConnFail(ConnectionResult connResult) {

    }

    @Override
    public void onConnOK() {
        // The contact name becomes the uploaded file's title, and a null name skips the upload.
        final String titl = model.ContactName;
        if (titl == null || mBusy) {
            return;
        }

        new AsyncTask<Void, String, Void>() {
            private String findOrCreateFolder(String prnt, String titl) {
                ArrayList<ContentValues> cvs = GDAA.search(prnt, titl, "application/vnd.google-apps.folder");
                if (cvs == null) {
                    return null;
                }
                String id;
                Log.i("AutoSyncService :", " findOrCreateFolder: 81 -------->" + cvs.size());
                if (cvs.size() > 0) {
                    id = cvs.get(0).getAsString("gdid");
                } else {
                    id = GDAA.createFolder(prnt, titl);
                }
                return id;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set on the main thread before the task runs and cleared in onPostExecute.
                mBusy = true;
            }

            @Override
            protected Void doInBackground(Void... params) {
                preferences = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
                // There are two folder levels: HRCallRecord under root, then a subfolder named by
                // UT.titl2Month(titl). A null id at either level ends the task without changing
                // the record.
                String rsid = findOrCreateFolder("root", "HRCallRecord");
                if (rsid != null) {
                    rsid = findOrCreateFolder(rsid, UT.titl2Month(titl));
                    if (rsid != null) {
                        //get recorder file and upload to google drive
                        File fl = new File(model.FilePath);
                        String id = null;
                        if (fl != null) {
                            id = GDAA.createFile(rsid, titl + ".3gp", "audio/3gpp", fl);
                            Log.i("AutoSyncService :", " doInBackground: 107 -------->" + id);
                        }
                        if (id != null) {
                            CallRecordTb tb = CallRecordTb.findById(CallRecordTb.class, model.getId());
                            // GoogleAcc is a comma-separated list of account names. The first
                            // upload sets it and later ones append, so "a@x" followed by "b@y"
                            // gives "a@x,b@y".
                            if (TextUtils.isEmpty(tb.GoogleAcc)) {
                                tb.GoogleAcc = preferences.getString("CallRecorderUserName", "");
                            } else {
                                tb.GoogleAcc += "," + preferences.getString("CallRecorderUserName", "");
                            }
                            tb.save();
                            Log.i("AutoSyncService :", " doInBackground: 146 -------->" + model.toJson());
                            // This runs only after the row is saved, so the database sync sees the
                            // new account entry.
                            AppUtils.syncDatabase();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... strings) {
                super.onProgressUpdate(strings);
            }

            @Override
            protected void onPostExecute(Void nada) {
                super.onPostExecute(nada);
                mBusy = false;
            }
        }.execute();
    }
}

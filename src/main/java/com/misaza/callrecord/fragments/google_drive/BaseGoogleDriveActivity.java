/*
 * Abstract base for activities that link a Google account and move call records to and from Drive.
 * The chosen account name and a CallRecorderUnlink flag, which is set true when an account is
 * picked, are kept in the "CallRecorderPrefs" preferences. They decide whether onResume connects;
 * onPause disconnects. A failed connection may start a resolution, whose result reconnects through
 * onActivityResult. Three background tasks share one progress dialog: deleteTree trashes matching
 * files under HRCallRecord, syncAudio2GD uploads records plus a JSON note, and checkGGDA counts
 * files already in Drive before calling syncAudio2GD. Subclasses hook in through onConnOK and
 * onSyncDone.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.misaza.callrecord.App;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.models.GDAAModel;
import com.misaza.callrecord.views.broadcast.ConnectivityReceiver;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.hr.callrecord.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseGoogleDriveActivity extends AppCompatActivity implements GDAA.ConnectCBs,
        ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Both request codes are routed in onActivityResult: this one after the account picker, the
     * next one after a connection resolution.
     */
    protected static final int REQUEST_CODE_PICK_ACCOUNT = 1;
    private static final int REQUEST_CODE_RESOLUTION = 2;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * One non-cancelable dialog is shared by all tasks, shown in each onPreExecute and dismissed
     * in onPostExecute.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        editor = preferences.edit();
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // UT.init runs only on first creation, not when the activity is re-created from saved
        // state.
        if (savedInstanceState == null) {
            UT.init(this);
        }
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    @Override
    public void onConnFail(ConnectionResult connResult) {
        Log.i("BaseGoogleDriveActivity :", " onConnFail: 60 -------->" + connResult.toString());
        if (connResult != null) {
            try {
                // Only a failure that carries a resolution is acted on. Its result comes back as
                // REQUEST_CODE_RESOLUTION, and any exception is passed to UT.le.
                if (connResult.hasResolution()) {
                    connResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
                }
            } catch (Exception e) {
                UT.le(e);
            }
        }
    }

    @Override
    public void onConnOK() {
        Log.i("BaseGoogleDriveActivity :", " onConnOK: 72 -------->" + preferences.getBoolean("CallRecorderUnlink", false));
        if (!preferences.getBoolean("CallRecorderUnlink", false)) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnects only when GDAA initialises. The connectivity listener is also cleared, so
        // callbacks stop while the activity is paused.
        if (GDAA.init(this)) {
            GDAA.disconnect();
        }
        App.getInstance().setConnectivityListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects only when an account has been linked. Android calls onActivityResult before
        // onResume, so a fresh pick from the account picker is connected here.
        if (GDAA.init(this)) {
            if (preferences.getBoolean("CallRecorderUnlink", false)) {
                GDAA.connect();
            }
        }
        App.getInstance().setConnectivityListener(this);
    }

    @Override
    protected void onActivityResult(int rqst, int resp, Intent data) {
        switch (rqst) {
            case REQUEST_CODE_PICK_ACCOUNT:
                if (data != null) {
                    if (data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
                        Log.i("BaseGoogleDriveActivity :", " onActivityResult: 105 -------->" + data + " " + data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        // Stores the name and the linked flag with commit, which writes
                        // synchronously, and then hands the name to UT.AM.setEmail.
                        editor.putString("CallRecorderUserName", data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        editor.putBoolean("CallRecorderUnlink", true);
                        editor.commit();
                        UT.AM.setEmail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        Toast.makeText(this, R.string.gd_connect_ss, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs even when the picker returned no account, in which case a failed init shows
                // the authorisation error.
                if (!GDAA.init(this)) {
                    suicide(R.string.err_author);
                }
                break;
            case REQUEST_CODE_RESOLUTION:
                // RESULT_OK reconnects. Any other result clears the email and shows the error.
                if (resp == RESULT_OK) {
                    GDAA.connect();
                    break;
                } else {
                    suicide(R.string.err_author);
                }
                break;
        }
        super.onActivityResult(rqst, resp, data);
    }

    /**
     * Clears the email given to UT.AM and shows the message. The activity stays open and the
     * stored preferences are left unchanged.
     */
    public void suicide(int rid) {
        UT.AM.setEmail(null);
        Toast.makeText(this, rid, Toast.LENGTH_LONG).show();
    }

    /**
     * create connection with Google Drive
     */
    public void connectGGDA() {
        // With no network, only a toast is shown. Otherwise the picker is limited to "com.google"
        // accounts and always prompts, even if only one account exists.
        boolean checkConn = ConnectivityReceiver.isConnected();
        if (!checkConn) {
            Toast.makeText(this, R.string.lost_internet_connection, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null,
                    null, null, null);
            startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

    }

    /**
     * Trashes Drive files that belong to the given records. The task walks the HRCallRecord tree
     * recursively, and nothing is deleted unless exactly one item named HRCallRecord exists at the
     * root.
     */
    public void deleteTree(final List<CallRecordTb> list) {
        new AsyncTask<Void, String, Void>() {

            private void iterate(ContentValues gfParent) {
                ArrayList<ContentValues> cvs = GDAA.search(gfParent.getAsString("gdid"), null, null);
                if (cvs != null) {
                    for (ContentValues cv : cvs) {
                        String gdid = cv.getAsString("gdid");
                        String titl = cv.getAsString("titl");
                        if (GDAA.isFolder(cv)) {
                            publishProgress(titl);
                            iterate(cv);
                        } else {
                            for (int i = 0; i < list.size(); i++) {
                                CallRecordTb model = list.get(i);
                                // Matching is by substring, so any file whose title contains a
                                // record's ContactName is trashed. This includes both the .amr
                                // audio and the .des note that syncAudio2GD uploads under that
                                // name.
                                if (titl.contains(model.ContactName)) {
                                    Log.i("GoogleDriveActivity :", " iterate: 227 --------> deleting " + titl);
                                    GDAA.trash(gdid);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getDialog().setTitle(getString(R.string.deleting));
                getDialog().show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<ContentValues> gfMyRoot = GDAA.search("root", "HRCallRecord", null);
                if (gfMyRoot != null) {
                    Log.i("RecordDetailActivity :", " doInBackground: 598 -------->" + gfMyRoot.size());
                    // The search passes no MIME type, so any single item titled HRCallRecord is
                    // walked. Zero or several matches delete nothing.
                    if (gfMyRoot.size() == 1) {
                        publishProgress(gfMyRoot.get(0).getAsString("titl"));
                        iterate(gfMyRoot.get(0));
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void nada) {
                super.onPostExecute(nada);
                getDialog().dismiss();
            }
        }.execute();
    }

    /**
     * Uploads each listed record that is not yet marked with the current account, then calls
     * onSyncDone on the main thread. Each record goes into HRCallRecord and then a subfolder named
     * by UT.titl2Month of its contact name.
     */
    public void syncAudio2GD(final List<CallRecordTb> list) throws Exception {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getDialog().setTitle(getString(R.string.synchronizing));
                getDialog().show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < list.size(); i++) {
                    CallRecordTb model = list.get(i);
                    String titl3GP = model.ContactName;
                    // The root folder is looked up once per record, including records that are
                    // then skipped.
                    String rsid = findOrCreateFolder("root", "HRCallRecord");
                    // Skip records already uploaded to the current account, a whole entry of the list
                    if (model.GoogleAcc != null && ("," + model.GoogleAcc + ",").contains("," + preferences.getString("CallRecorderUserName", "") + ",")) {
                        Log.i("MainActivity", "doInBackground 589:-------->  ");
                    } else {
                        if (rsid != null) {
                            rsid = findOrCreateFolder(rsid, UT.titl2Month(titl3GP));
                            if (rsid != null) {
                                File fl = new File(model.FilePath);
                                String id = null;
                                if (fl != null) {
                                    // The audio is uploaded as ContactName + ".amr" with MIME
                                    // audio/3gpp. A null id or "0" counts as failure, and the
                                    // toast goes through runOnUiThread because doInBackground runs
                                    // on a worker thread.
                                    id = GDAA.createFile(rsid, titl3GP + ".amr", "audio/3gpp", fl);
                                    Log.i("AllCallSearchActivity", "doInBackground 479:-------->  " + id);
                                    if (id == null || id.equalsIgnoreCase("0")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(BaseGoogleDriveActivity.this, getResources().getString(R.string.sync_error), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                if (id != null && !id.equalsIgnoreCase("0")) {
                                    // The row is re-read from the database before the account is
                                    // appended and saved. The new GoogleAcc is copied to the
                                    // in-memory model, so onSyncDone receives the updated value.
                                    CallRecordTb recordTb = CallRecordTb.findById(CallRecordTb.class, model.getId());
                                    if (TextUtils.isEmpty(recordTb.GoogleAcc)) {
                                        recordTb.GoogleAcc = preferences.getString("CallRecorderUserName", "");
                                    } else
                                        recordTb.GoogleAcc = recordTb.GoogleAcc + "," + preferences.getString("CallRecorderUserName", "");
                                    recordTb.save();
                                    model.GoogleAcc = recordTb.GoogleAcc;
                                    // onProgressUpdate only calls super, so these messages are not
                                    // displayed.
                                    publishProgress("created " + titl3GP);
                                } else {
                                    publishProgress("failed " + titl3GP);
                                }

                                if (fl != null) {
                                    try {
                                        // The record's JSON is written to a local text file and
                                        // uploaded beside the audio as ContactName + ".des", even
                                        // when the audio upload failed. The local copy is then
                                        // deleted, and any exception is only printed.
                                        File file = FileHelper.generateNoteOnSD(BaseGoogleDriveActivity.this,
                                                FileHelper.getFileNameTxt(model.PhoneNumber, model.isIncommingCall),
                                                model.toJson());
                                        GDAA.createFile(rsid, titl3GP + ".des", "text/plain", file);
                                        file.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                return null;
            }

            // Uses the first folder found with that title and parent. A new folder is created only
            // when none exists. Returns null if the search or creation fails, and the caller then
            // skips the record.
            private String findOrCreateFolder(String prnt, String titl) {
                String id = null;
                ArrayList<ContentValues> cvs = GDAA.search(prnt, titl, "application/vnd.google-apps.folder");
                if (cvs == null) {
                    return null;
                }
                if (cvs.size() > 0) {
                    id = cvs.get(0).getAsString("gdid");
                } else {
                    id = GDAA.createFolder(prnt, titl);
                }
                return id;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void nada) {
                super.onPostExecute(nada);
                getDialog().dismiss();
                // Called after the dialog is dismissed, with the same list, whose GoogleAcc values
                // were updated for uploaded records.
                onSyncDone(list);
            }
        }.execute();
    }

    /**
     * Called on the main thread once syncAudio2GD has finished with the given records.
     */
    protected void onSyncDone(List<CallRecordTb> list) {
    }

    /**
     * Counts the .amr files already under the first HRCallRecord item. The upload then goes ahead
     * only if the total stays within 50.
     */
    public void checkGGDA(final List<CallRecordTb> listFiles) {
        new AsyncTask<Void, String, Void>() {
            List<GDAAModel> list = new ArrayList<>();

            private void iterate(ContentValues gfParent) {
                ArrayList<ContentValues> cvs = GDAA.search(gfParent.getAsString("gdid"), null, null);
                if (cvs != null) {
                    for (ContentValues cv : cvs) {
                        String gdid = cv.getAsString("gdid");
                        String titl = cv.getAsString("titl");
                        if (GDAA.isFolder(cv)) {
                            iterate(cv);
                        } else {
                            // Only titles ending in "amr" are counted. Their last four characters,
                            // ".amr", are stripped to form the contact name.
                            if (titl.endsWith("amr")) {
                                GDAAModel model = new GDAAModel();
                                model.contactName = titl.substring(0, titl.length() - 4);
                                model.callTime = titl;
                                list.add(model);
                            }

                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                list.clear();
                getDialog().setTitle(getString(R.string.checking));
                getDialog().show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                ArrayList<ContentValues> gfMyRoot = GDAA.search("root", "HRCallRecord", null);
                if (gfMyRoot != null && gfMyRoot.size() > 0) {
                    publishProgress(gfMyRoot.get(0).getAsString("titl"));
                    iterate(gfMyRoot.get(0));
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void nada) {
                super.onPostExecute(nada);
                getDialog().dismiss();
                // The free version allows at most 50 recordings in the cloud
                final int count = 50 - list.size();
                if (list.size() + listFiles.size() <= 50) {
                    try {
                        syncAudio2GD(listFiles);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    new MaterialDialog.Builder(BaseGoogleDriveActivity.this)
                            .title(R.string.sync_limit_title)
                            .content(getString(R.string.sync_limit_title_start) + count + getString(R.string.sync_limit_title_end))
                            .positiveText(getString(R.string.confirm))
                            .negativeText(getString(R.string.cancel))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    AppUtils.gotoPremium(BaseGoogleDriveActivity.this);
                                }
                            }).show();
                }
            }
        }.execute();
    }
}

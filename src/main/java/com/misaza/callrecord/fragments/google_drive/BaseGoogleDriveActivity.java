package com.misaza.callrecord.fragments.google_drive;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.misaza.callrecord.App;
import com.misaza.callrecord.views.broadcast.ConnectivityReceiver;
import com.hr.callrecord.free.R;

/**
 * Base screen for Drive access. It picks the Google account, resolves connection failures, and
 * disconnects on pause and reconnects on resume.
 */
public abstract class BaseGoogleDriveActivity extends AppCompatActivity implements GDAA.ConnectCBs,
        ConnectivityReceiver.ConnectivityReceiverListener {

    private static final int REQUEST_CODE_PICK_ACCOUNT = 1;
    private static final int REQUEST_CODE_RESOLUTION = 2;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        editor = preferences.edit();
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // UT.init runs only on first creation, not when the activity is recreated from saved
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
                // Only failures that carry a resolution open the resolution UI. Its result returns
                // to onActivityResult under REQUEST_CODE_RESOLUTION.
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
        // Paired with onResume: disconnect on pause, connect again on resume.
        if (GDAA.init(this)) {
            GDAA.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GDAA.init(this)) {
            // CallRecorderUnlink is set to true once an account is picked, so true here means an
            // account is linked. Without it, no connection is attempted.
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
                        Log.i("BaseGoogleDriveActivity :", " onActivityResult: 105 -------->" + data + " " + data.getStringExtra("authAccount"));
                        // commit() writes synchronously, so the stored name and flag are in place
                        // before UT.AM.setEmail and any later GDAA call.
                        editor.putString("CallRecorderUserName", data.getStringExtra("authAccount"));
                        editor.putBoolean("CallRecorderUnlink", true);
                        editor.commit();
                        UT.AM.setEmail(data.getStringExtra("authAccount"));
                        Toast.makeText(this, R.string.gd_connect_ss, Toast.LENGTH_SHORT).show();
                    }
                }
                // Init is attempted even when the picker was cancelled. A failure clears the email
                // and shows err_author.
                if (!GDAA.init(this)) {
                    suicide(R.string.err_author);
                }
                break;
            case REQUEST_CODE_RESOLUTION:
                // RESULT_OK retries the connection; any other result clears the email.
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
     * Clears the email and shows a toast; the activity stays open.
     */
    public void suicide(int rid) {
        UT.AM.setEmail(null);
        Toast.makeText(this, rid, Toast.LENGTH_LONG).show();
    }

    /**
     * create connection with Google Drive
     */
    public void connectGGDA() {
        boolean checkConn = ConnectivityReceiver.isConnected();
        // With no connectivity, only a toast is shown and the picker is not opened.
        if (!checkConn) {
            Toast.makeText(this, R.string.lost_internet_connection, Toast.LENGTH_SHORT).show();
        } else {
            // The picker is limited to the "com.google" account type and always prompts, even with
            // a single account.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null,
                    null, null, null);
            startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

    }
}

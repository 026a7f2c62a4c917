/*
 * Screen for Drive sync settings: switches for auto sync, Wi-Fi only and favorites only, an unlink
 * switch, and a row that trashes the "HRCallRecord" folder tree. Each switch state is saved to the
 * "CallRecorderPrefs" preferences file. onCreate binds the views and loads the saved states, and
 * only then attaches listeners, so loading does not trigger writes. Every handler shares one
 * editor and commits after each change. Changing the unlink switch or confirming a deletion sets
 * sendEvent, and leaving by back then posts a GDAABus event. Connection callbacks from the base
 * class show or hide the linked account name.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.misaza.callrecord.views.broadcast.ConnectivityReceiver;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.GDAABus;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;

import java.util.ArrayList;

public class SyncSettingsActivity extends BaseGoogleDriveActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    @BindView(R.id.titleDes)
    TextView titleDes;
    @BindView(R.id.contentDes)
    TextView contentDes;
    @BindView(R.id.titleSync)
    TextView titleSync;
    @BindView(R.id.contentSync)
    TextView contentSync;
    @BindView(R.id.swSync)
    SwitchCompat swSync;
    @BindView(R.id.titleWifi)
    TextView titleWifi;
    @BindView(R.id.contentWifi)
    TextView contentWifi;
    @BindView(R.id.swWifi)
    SwitchCompat swWifi;
    @BindView(R.id.titleFavorite)
    TextView titleFavorite;
    @BindView(R.id.contentFavorite)
    TextView contentFavorite;
    @BindView(R.id.swFavorite)
    SwitchCompat swFavorite;
    @BindView(R.id.titleDeletion)
    TextView titleDeletion;
    @BindView(R.id.contentDeletion)
    TextView contentDeletion;
    @BindView(R.id.imvDeletion)
    ImageView imvDeletion;
    @BindView(R.id.viewDeletion)
    View viewDeletion;
    @BindView(R.id.titleUnlink)
    TextView titleUnlink;
    @BindView(R.id.contentUnlink)
    TextView contentUnlink;
    @BindView(R.id.gdName)
    TextView gdName;
    @BindView(R.id.swUnlink)
    SwitchCompat swUnlink;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set when the unlink switch changes or a deletion is confirmed, and read only in
     * onBackPressed to decide whether to post the bus event.
     */
    private boolean sendEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_settings);

        ButterKnife.bind(this);
        setupActionBar();
        onInitData();
        onSetupFont();
    }

    private void onInitData() {
        preferences = getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Each switch is set only when its key exists, so a missing key leaves the checked state
        // from the layout.
        if (preferences.contains("CallRecorderAutoSync")) {
            swSync.setChecked(preferences.getBoolean("CallRecorderAutoSync", false));
        }
        if (preferences.contains("CallRecorderViaWifi")) {
            swWifi.setChecked(preferences.getBoolean("CallRecorderViaWifi", false));
        }
        if (preferences.contains("CallRecorderOnlyFavorite")) {
            swFavorite.setChecked(preferences.getBoolean("CallRecorderOnlyFavorite", false));
        }

        // The stored value is the inverse of the unlink switch state
        if (preferences.contains("CallRecorderUnlink")) {
            swUnlink.setChecked(!preferences.getBoolean("CallRecorderUnlink", false));
        }

        // Listeners are attached after the saved states are applied. Attached first, each
        // setChecked above would write its value straight back and run the unlink branch on
        // startup, which means a disconnect or a connect attempt.
        swSync.setOnCheckedChangeListener(this);
        swWifi.setOnCheckedChangeListener(this);
        swFavorite.setOnCheckedChangeListener(this);
        swUnlink.setOnCheckedChangeListener(this);
        viewDeletion.setOnClickListener(this);

        // The Wi-Fi and favorite switches start enabled only when auto sync is on.
        checkEnableWifiAndFavorite();
    }

    private void onSetupFont() {
        Font.ROBOT_REGULAR.apply(this, titleDes);
        Font.ROBOT_REGULAR.apply(this, contentDes);
        Font.ROBOT_REGULAR.apply(this, titleSync);
        Font.ROBOT_REGULAR.apply(this, contentSync);
        Font.ROBOT_REGULAR.apply(this, titleWifi);
        Font.ROBOT_REGULAR.apply(this, contentWifi);
        Font.ROBOT_REGULAR.apply(this, titleFavorite);
        Font.ROBOT_REGULAR.apply(this, contentFavorite);
        Font.ROBOT_REGULAR.apply(this, titleDeletion);
        Font.ROBOT_REGULAR.apply(this, contentDeletion);
        Font.ROBOT_REGULAR.apply(this, titleUnlink);
        Font.ROBOT_REGULAR.apply(this, contentUnlink);
        Font.ROBOT_REGULAR.apply(this, gdName);
    }

    public void setupActionBar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().invalidateOptionsMenu();
        getSupportActionBar().setTitle(getString(R.string.title_activity_sync_settings));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so it posts the bus event just as the
        // back key does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Wi-Fi and favorite options depend on auto sync. Whenever the sync switch is off they are
     * greyed out, but their checked states and stored values are kept.
     */
    private void checkEnableWifiAndFavorite() {
        if (swSync.isChecked()) {
            swWifi.setEnabled(true);
            swFavorite.setEnabled(true);
        } else {
            swWifi.setEnabled(false);
            swFavorite.setEnabled(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Every branch only records its value in the shared editor, and the commit at the end of
        // the method saves it.
        switch (compoundButton.getId()) {
            case R.id.swSync:
                checkEnableWifiAndFavorite();
                editor.putBoolean("CallRecorderAutoSync", isChecked);
                break;
            case R.id.swWifi:
                editor.putBoolean("CallRecorderViaWifi", isChecked);
                break;
            case R.id.swFavorite:
                editor.putBoolean("CallRecorderOnlyFavorite", isChecked);
                break;
            case R.id.swUnlink:
                // Switch on means unlinked. The visible name and the stored name are cleared and
                // committed before the disconnect.
                if (isChecked) {
                    gdName.setVisibility(View.GONE);
                    editor.putString("CallRecorderUserName", "");
                    editor.commit();
                    GDAA.disconnect();
                } else {
                    boolean isConnected = ConnectivityReceiver.isConnected();
                    if (!isConnected) {
                        // When offline, the switch is turned back on. This re-enters this method
                        // with isChecked true, and connectGGDA below still runs afterwards.
                        swUnlink.setChecked(true);
                    }
                    // Offline trace: the nested call clears the name, disconnects and stores
                    // unlink false. This call then still reaches connectGGDA, and below it stores
                    // !true = false again.
                    connectGGDA();
                }
                // Any change to the unlink switch marks the link state as changed, which triggers
                // the bus event on exit.
                sendEvent = true;
                // The value is stored inverted: switch on (unlinked) saves false, and switch off
                // (linked) saves true. The switch is read again, as offline turned it back on.
                editor.putBoolean("CallRecorderUnlink", !swUnlink.isChecked());
                break;
        }
        // In the unlink case this is a second commit, after the nested or direct write above.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posts only when sendEvent was set during this visit to the screen.
        if (sendEvent) {
            Log.i("SyncSettingsActivity", "onBackPressed 220:-------->  ");
            BaseEventBus.getInstance().postSticky(new GDAABus());
        }
    }

    @Override
    public void onConnOK() {
        super.onConnOK();
        // The name shown is read from preferences when the connection succeeds; if the key is
        // unset, the view shows empty text.
        gdName.setText(preferences.getString("CallRecorderUserName", ""));
        gdName.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnFail(ConnectionResult connResult) {
        super.onConnFail(connResult);
        gdName.setVisibility(View.GONE);
    }

    /**
     * A cancelled account pick counts as unlinking. The switch goes back on, and the stored name
     * and link flag are cleared. If the switch was off, setChecked also re-enters onCheckedChanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a cancelled pick is acted on here.
            case REQUEST_CODE_PICK_ACCOUNT:
                if (resultCode == RESULT_CANCELED) {
                    swUnlink.setChecked(true);
                    editor.putString("CallRecorderUserName", "");
                    editor.putBoolean("CallRecorderUnlink", false);
                    editor.commit();
                }
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.viewDeletion:
                // Deletion needs a stored account name and CallRecorderUnlink set to true, which
                // is the linked state. Example: after a link, switch off stores true, so with a
                // name present the confirm dialog opens. If the switch is on (unlinked), the tap
                // turns it off and runs the link path in onCheckedChanged instead. If the switch
                // is off but no name is stored, the tap does nothing.
                if (!TextUtils.isEmpty(preferences.getString("CallRecorderUserName", "")) && preferences.getBoolean("CallRecorderUnlink", false)) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clear_records)
                            .content(R.string.clear_records_details)
                            .negativeText(R.string.cancel)
                            .positiveText(R.string.confirm)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deleteTree();
                                    // sendEvent is set as soon as the user confirms, not when the
                                    // asynchronous deletion finishes.
                                    sendEvent = true;
                                }
                            }).show();
                } else if (swUnlink.isChecked()) {
                    swUnlink.setChecked(false);
                }
                break;
        }

    }

    /**
     * Trashes the folder tree off the UI thread. First the dialog from getDialog is titled and
     * shown, then the work runs in doInBackground, and at the end the dialog is dismissed and a
     * toast shown.
     */
    private void deleteTree() {
        new AsyncTask<Void, String, Void>() {
            // Depth-first walk. Each child folder is recursed into before its own trash call, so a
            // folder's contents are trashed before the folder itself. A null search result ends
            // that branch.
            private void iterate(ContentValues gfParent) {
                ArrayList<ContentValues> cvs = GDAA.search(gfParent.getAsString("gdid"), null, null);
                if (cvs != null) {
                    for (ContentValues cv : cvs) {
                        String titl = cv.getAsString("titl");
                        String gdid = cv.getAsString("gdid");

                        if (GDAA.isFolder(cv)) {
                            iterate(cv);
                        }

                        // Progress text marks each item DELETED or FAIL from the boolean that
                        // GDAA.trash returns; a failure does not stop the walk.
                        this.publishProgress("  " + titl + (GDAA.trash(gdid) ? "  DELETED" : " FAIL"));
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getDialog().setTitle(getString(R.string.txt_deleting));
                getDialog().show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<ContentValues> gfMyRoot = GDAA.search("root", "HRCallRecord", null);

                // Deletion proceeds only when exactly one "HRCallRecord" item is found under root.
                // With zero or several matches nothing is trashed, yet onPostExecute still shows
                // the completion toast.
                if (gfMyRoot != null && gfMyRoot.size() == 1) {
                    ContentValues cv = gfMyRoot.get(0);
                    iterate(cv);

                    String titl = cv.getAsString("titl");
                    String gdid = cv.getAsString("gdid");
                    // The top folder is trashed last, after its whole subtree.
                    this.publishProgress("  " + titl + (GDAA.trash(gdid) ? " DELETED" : " FAIL"));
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
                getDialog().dismiss();
                // The toast shows whether or not each trash call succeeded.
                Toast.makeText(SyncSettingsActivity.this, getResources().getString(R.string.delete_ggda), Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}

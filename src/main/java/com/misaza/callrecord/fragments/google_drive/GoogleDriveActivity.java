/*
 * Lists the .amr recordings stored under the HRCallRecord folder in Google Drive and restores a
 * chosen one into the local database. initData runs on the first successful connection, or when a
 * GDAABus event arrives. It walks the folder tree, sorts the recordings newest first and binds
 * them to the list view. Selecting an item starts syncData, which downloads the matching .amr and
 * .des files, rebuilds a CallRecordTb from them and saves it as a new row. The list field is
 * shared between these tasks and the adapter. Stopping the screen sometimes loads an interstitial
 * ad in the free version.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.models.GDAAModel;
import com.misaza.callrecord.views.adapter.GDAAAdapter;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.GDAABus;
import com.misaza.callrecord.views.interfaces.OnGDAAItemSelectedListener;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GoogleDriveActivity extends BaseGoogleDriveActivity implements View.OnClickListener {
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.viewConnect)
    View viewConnect;
    @BindView(R.id.viewNorecord)
    View viewNorecord;
    @BindView(R.id.text_title)
    TextView text_title;
    @BindView(R.id.text_login)
    TextView login;
    /**
     * Filled by initData's task on the worker thread and handed to the adapter on the main thread.
     * It is cleared in each onPreExecute.
     */
    private List<GDAAModel> list = new ArrayList<>();
    private GDAAAdapter adapter;
    private SharedPreferences preferences;
    /**
     * Makes onConnOK load the list only once per connection. onEvent resets it.
     */
    private boolean mFirstLoad = false;
    private Random rand = new Random();
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive);
        ButterKnife.bind(this);
        setupActionBar();
        Font.ROBOT_REGULAR.apply(this, text_title);
        Font.ROBOT_REGULAR.apply(this, login);
        login.setOnClickListener(this);
        // This is a separate field from the base class's private preferences, but it reads the
        // same "CallRecorderPrefs" file.
        preferences = getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
    }

    public void setupActionBar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().invalidateOptionsMenu();
        getSupportActionBar().setTitle(getString(R.string.title_activity_google_drive));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.google_drive_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.settingView) {
            Intent intent = new Intent(this, SyncSettingsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.text_login) {
            connectGGDA();
        }
    }

    @Override
    public void onConnOK() {
        super.onConnOK();
        if (!mFirstLoad) {
            mFirstLoad = true;
            Log.i("GoogleDriveActivity", "onConnOK 148:-------->  ");
            initData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription is sticky, so a GDAABus posted earlier is delivered as soon as the
        // activity registers, which reloads the list.
        BaseEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BaseEventBus.getInstance().unregister(this);
        Log.i("GoogleDriveActivity", "onStop 167:-------->  "+getRandomNumber());
        // getRandomNumber is called twice, so the logged value is not the one tested. Values run
        // from 1 to 100, so 19 of 100 values pass the test, about a 19% chance.
        if (getRandomNumber() < 20) {
            Log.i("GoogleDriveActivity", "onStop 169:-------->  ");
            showAds();
        }
        super.onStop();
    }

    private void showAds() {
        // Only the free version loads an ad. The ad is shown from onAdLoaded once loading
        // finishes, not immediately.
        if (!AppUtils.isPremiumVersion()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.admob_popup_id));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showInterstitial();
                }
            });
        }
    }

    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Subscribe(priority = 1, sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(GDAABus event) {
        // Resetting the flag lets the next onConnOK load the list again, in addition to this
        // reload.
        mFirstLoad = false;
        initData();
    }

    private void initData() {
        new AsyncTask<Void, String, Void>() {
            private void iterate(ContentValues gfParent) {
                ArrayList<ContentValues> cvs;
                cvs = GDAA.search(gfParent.getAsString("gdid"), null, null);
                if (cvs != null) {
                    for (ContentValues cv : cvs) {
                        String gdid = cv.getAsString("gdid");
                        String titl = cv.getAsString("titl");
                        // Recursion.
                        if (GDAA.isFolder(cv)) {
                            iterate(cv);
                        } else {
                            if (titl.endsWith("amr")) {
                                GDAAModel model = new GDAAModel();
                                // contactName is the title without its last four characters, while
                                // callTime keeps the full title, for example "abc.amr" gives "abc"
                                // and "abc.amr".
                                model.contactName = titl.substring(0, titl.length() - 4);//remove amr file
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
                getDialog().setTitle(getString(R.string.loading));
                getDialog().show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<ContentValues> gfMyRoot;
                gfMyRoot = GDAA.search("root", "HRCallRecord", null);
                if (gfMyRoot != null && gfMyRoot.size() > 0) {
                    Log.i("GoogleDriveActivity :", " doInBackground: 170 -------->" + gfMyRoot.size());
                    publishProgress(gfMyRoot.get(0).getAsString("titl"));
                    iterate(gfMyRoot.get(0));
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
                if (list.size() > 0) {
                    // Newest first, by the time stamp that ends each name (the title starts with
                    // the phone number, so the full title would sort by number).
                    Collections.sort(list, new Comparator<GDAAModel>() {
                        @Override
                        public int compare(GDAAModel o1, GDAAModel o2) {
                            // The last 19 characters are compared in reverse order, so later
                            // stamps come first. Math.max lets names shorter than 19 characters be
                            // compared whole.
                            return o2.contactName.substring(Math.max(0, o2.contactName.length() - 19))
                                    .compareTo(o1.contactName.substring(Math.max(0, o1.contactName.length() - 19)));
                        }
                    });
                    // A new adapter is built on each load. Selecting an item starts syncData and
                    // marks the item checked, and syncData's onPostExecute unchecks it.
                    adapter = new GDAAAdapter(GoogleDriveActivity.this, list, new OnGDAAItemSelectedListener() {
                        @Override
                        public void onItemSelect(GDAAModel model) {
                            syncData(model);
                            adapter.setCheckedItem(model, true);
                        }
                    });
                    listView.setAdapter(adapter);
                    viewNorecord.setVisibility(View.GONE);
                } else {
                    // When nothing is found, an existing adapter is only told to refresh.
                    if (adapter != null && list.size() == 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
                validateConnection();
                validateData();
                getDialog().dismiss();
            }
        }.execute();
    }

    private void validateConnection() {
        // The connect prompt is hidden only when a non-empty account name is stored and the linked
        // flag is true.
        boolean isGoogleConnect = (preferences.contains("CallRecorderUserName")
                && !TextUtils.isEmpty(preferences.getString("CallRecorderUserName", ""))
                && preferences.getBoolean("CallRecorderUnlink", false));
        viewConnect.setVisibility(isGoogleConnect ? View.GONE : View.VISIBLE);
    }

    private void validateData() {
        viewNorecord.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Restores one recording from Drive. recordTb is created in onPreExecute. Every file whose
     * title, minus its last four characters, equals the selected contactName is downloaded. An
     * .amr fills recordTb's fields, while a .des replaces recordTb with the record parsed from its
     * JSON. Fields set from an .amr seen before the .des are therefore not kept, and an .amr seen
     * after it writes onto the parsed record.
     */
    private void syncData(final GDAAModel model) {
        new AsyncTask<Void, String, Void>() {
            CallRecordTb recordTb =null;
            private void iterate(ContentValues gfParent) throws IOException {
                ArrayList<ContentValues> cvs;
                cvs = GDAA.search(gfParent.getAsString("gdid"), null, null);
                if (cvs != null) {
                    for (ContentValues cv : cvs) {
                        String gdid = cv.getAsString("gdid");
                        String titl = cv.getAsString("titl");
                        // Recursion.
                        if (GDAA.isFolder(cv)) {
                            iterate(cv);
                        } else {
                            if (titl.substring(0, titl.length() - 4).equalsIgnoreCase(model.contactName)) {
                                Log.i("GoogleDriveActivity", "iterate 237:-------->  " + model.contactName);
                                //read
                                byte[] buf = GDAA.read(gdid);
                                // The file is saved under the storage path, in the
                                // CallRecorderFolder preference (default "HRCallrecord"), with its
                                // Drive title.
                                String fileName = FileHelper.getFilePath() + File.separator + preferences.getString("CallRecorderFolder", "HRCallrecord") + File.separator + titl;
                                File file = GDAA.writeFile(buf, fileName);
                                if(titl.endsWith(".amr")) {
                                    if (file == null) {
                                        recordTb=null;
                                        // Setting recordTb to null makes onPostExecute skip
                                        // saving. The return leaves only this level of the walk.
                                        return;
                                    }
                                    recordTb.FilePath = file.getAbsolutePath();
                                    String contact = titl.substring(0, titl.length() - 4);
                                    recordTb.ContactName = contact;

                                    // The phone number is the text before the first "_", so
                                    // "123_x.amr" gives "123".
                                    String[] phoneNumber = titl.split("_");

                                    recordTb.PhoneNumber=phoneNumber[0];

                                    // The last 19 characters of the name are used as the call
                                    // time. A shorter name falls back to callTime, which is the
                                    // full title.
                                    if (contact.length() > 19) {
                                        recordTb.Time = contact.substring(contact.length() - 19);
                                    } else {
                                        recordTb.Time = model.callTime;
                                    }
                                    // An account is appended only when GoogleAcc does not equal it
                                    // as a whole. For example, "a@x" with current account "b@y"
                                    // becomes "a@x,b@y".
                                    if (TextUtils.isEmpty(recordTb.GoogleAcc)) {
                                        recordTb.GoogleAcc = preferences.getString("CallRecorderUserName", "");
                                    } else if (!recordTb.GoogleAcc.equalsIgnoreCase(preferences.getString("CallRecorderUserName", ""))) {
                                        recordTb.GoogleAcc += "," + preferences.getString("CallRecorderUserName", "");
                                    }
                                }
                                if(titl.endsWith(".des")){
                                    // A failed write is taken as for the .amr above.
                                    if (file == null) {
                                        recordTb=null;
                                        return;
                                    }
                                    recordTb =new Gson().fromJson(FileHelper.getJsonFromTxt(file),CallRecordTb.class);
                                    file.delete();
                                }
                            }
                        }
                    }
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recordTb = new CallRecordTb();
            }

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<ContentValues> gfMyRoot;
                gfMyRoot = GDAA.search("root", "HRCallRecord", null);
                // As in deleteTree, exactly one root HRCallRecord item is required, or nothing is
                // restored.
                if (gfMyRoot != null && gfMyRoot.size() == 1) {
                    publishProgress(gfMyRoot.get(0).getAsString("titl"));
                    try {
                        iterate(gfMyRoot.get(0));
                    } catch (IOException e) {
                        e.printStackTrace();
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
                List<CallRecordTb> list = CallRecordTb.listAll(CallRecordTb.class);
                // The record is saved only when one was built with a ContactName and no stored
                // record is equal to it under CallRecordTb's own equality check.
                if (recordTb != null
                        &&  recordTb.ContactName!=null
                        && !list.contains(recordTb)) {
                    Log.i("GoogleDriveActivity", "onPostExecute 303:-------->  " + recordTb.toJson());
                    // A .des carries the row id of the phone that uploaded it: the record is
                    // added as a new row, not written over a local one with that id.
                    recordTb.setId(null);
                    recordTb.save();
                }
                // The item is unchecked whatever the outcome, and the database sync runs even when
                // nothing was saved.
                adapter.setCheckedItem(model, false);
                AppUtils.syncDatabase();
            }
        }.execute();
    }

    private int getRandomNumber() {
        // Returns a number from 1 to 100 inclusive.
        return rand.nextInt(100) + 1;
    }
}

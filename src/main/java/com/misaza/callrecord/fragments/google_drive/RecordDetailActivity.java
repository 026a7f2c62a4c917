/*
 * Shows one call recording in detail and lets the user act on it. The record arrives as a sticky
 * RecordDetailBus event, which fills the collapsing header, avatar, date, size, path, note and the
 * list of Drive accounts holding a copy, then starts SongService for playback. Buttons toggle the
 * favorite flag, edit the note, share the audio, open an external editor, export (decode on one
 * thread, WAV write on another, result announced through EncodeBus) and upload to a Drive folder
 * tree; deleting can trash the cloud copies first. Records touched here are gathered in three
 * lists, merged with incoming sticky events and posted back as sticky events when the user leaves.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.misaza.callrecord.fragments.main.CallListActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.models.GDAAModel;
import com.misaza.callrecord.views.custom_view.HeaderView;
import com.misaza.callrecord.views.custom_view.HomeMusicController;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.EncodeBus;
import com.misaza.callrecord.views.events.RecordDeleteBus;
import com.misaza.callrecord.views.events.RecordDetailBus;
import com.misaza.callrecord.views.events.RecordFavoriteBus;
import com.misaza.callrecord.views.events.RecordSyncBus;
import com.misaza.callrecord.views.service.SongService;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Font;
import com.misaza.callrecord.views.util.SoundFile;
import com.misaza.callrecord.views.util.Util;
import com.hr.callrecord.free.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own listener for the app bar offset, which drives header visibility, and for
 * every action button, dispatched by view id in onClick.
 */
public class RecordDetailActivity extends BaseGoogleDriveActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    @BindView(R.id.toolbar)
    protected Toolbar toolbar;
    @BindView(R.id.float_header_view)
    protected HeaderView floatHeaderView;
    @BindView(R.id.toolbar_header_view)
    protected HeaderView toolbarHeaderView;
    @BindView(R.id.tvNote)
    protected TextView tvNote;
    @BindView(R.id.tvTime)
    protected TextView tvTime;
    @BindView(R.id.tvAddNote)
    protected TextView tvAddNote;
    @BindView(R.id.tvSize)
    protected TextView tvSize;
    @BindView(R.id.tvFile)
    protected TextView tvFile;
    @BindView(R.id.tvSync)
    protected TextView tvSync;
    @BindView(R.id.tvShowList)
    protected TextView tvShowList;
    @BindView(R.id.btnFavorite)
    protected TextView btnFavorite;
    @BindView(R.id.btnEdit)
    protected TextView btnEdit;
    @BindView(R.id.btnExport)
    protected TextView btnExport;
    @BindView(R.id.btnShare)
    protected TextView btnShare;
    @BindView(R.id.btnSync)
    protected TextView btnSync;
    @BindView(R.id.avatar)
    protected ImageView avatar;
    @BindView(R.id.appbar)
    protected AppBarLayout appBarLayout;

    /**
     * The record on screen. It stays null until the sticky RecordDetailBus event is delivered
     * after registration in onStart, so every click handler below relies on that event having
     * arrived first.
     */
    private CallRecordTb model;
    /**
     * Tracks whether toolbarHeaderView is currently hidden so onOffsetChanged changes visibility
     * only on a transition. Starting from false, the first callback at offset 0 hides the toolbar
     * header and flips this to true.
     */
    private boolean isHideToolbarView = false;

    /**
     * The preferences file "CallRecorderPrefs" holds the signed-in account name, the unlink flag
     * checked before any Drive work, and the export format choices written in onExport.
     */
    private SharedPreferences preferences;
    /**
     * One editor for the activity's lifetime; changes made through it are written only when commit
     * is called in the export selection callback.
     */
    private SharedPreferences.Editor editor;
    /**
     * Progress dialog for decoding during export: horizontal and determinate, and not cancelable
     * by back or outside touch, so it closes only when the load thread dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread; the
     * load thread uses it to hand off to finishOpeningSoundFile.
     */
    private Handler mHandler;
    /**
     * Static, so it outlives the activity instance; each onCreate replaces it, and getController
     * hands out the most recent one.
     */
    private static HomeMusicController controller;

    /**
     * Returned from the progress listener to tell SoundFile.create whether to continue, and
     * checked again after loading before the WAV write is started.
     */
    private boolean mLoadingKeepGoing;
    /**
     * Time in milliseconds from getCurrentTime of the last progress-bar update, used to throttle
     * updates from the load thread.
     */
    private long mLoadingLastUpdateTime;
    private Thread mSaveSoundFileThread;
    private Thread mLoadSoundFileThread;
    private SoundFile mSoundFile;
    private File mFile;
    /**
     * Records deleted, favorited or synced from this screen. Duplicates are skipped with contains,
     * which relies on CallRecordTb.equals.
     */
    private List<CallRecordTb> deleteList;
    private List<CallRecordTb> favoriteList;
    private List<CallRecordTb> syncList;
    /**
     * The SongService intent; non-null means the service was started from here and not yet
     * stopped.
     */
    private Intent intent;
    private boolean showAppRingtone = false;
    /**
     * Static, so one generator is shared by all instances and seeded once.
     */
    private static final Random rand = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, and binding must come before
        // setSupportActionBar because it fills the toolbar field.
        setContentView(R.layout.record_detail_activity);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        controller = new HomeMusicController(this);
        favoriteList = new ArrayList<>();
        deleteList = new ArrayList<>();
        syncList = new ArrayList<>();

        btnFavorite.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnExport.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnSync.setOnClickListener(this);
        tvAddNote.setOnClickListener(this);
        tvShowList.setOnClickListener(this);

        preferences = getSharedPreferences("CallRecorderPrefs", MODE_PRIVATE);
        editor = preferences.edit();

        // Lollipop and later get the dark dialog theme; older versions use the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        } else {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(getString(R.string.encoding));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // UI contents are not filled here; they wait for the RecordDetailBus event delivered once
        // the activity registers on the bus in onStart.
        mHandler = new Handler();
        onSetupFont();
    }

    /**
     * show admods
     */
    private void showAds() {
        // Premium users see no ads. Otherwise a fresh interstitial is built on each call and shown
        // from its listener as soon as it finishes loading.
        if (!AppUtils.isPremiumVersion()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.admob_popup_id));

            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showInterstitial();
                }
            });
        }
    }


    /**
     * Null until showAds runs in the free version; showInterstitial is reached only from the
     * listener set there, so it is never called on null.
     */
    InterstitialAd mInterstitialAd;

    private void showInterstitial() {
        // The loaded check guards against showing an ad whose load did not complete.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * set up font
     */
    private void onSetupFont() {
        // Applies the same regular typeface to the info texts and the action buttons.
        Font.ROBOT_REGULAR.apply(this, tvTime);
        Font.ROBOT_REGULAR.apply(this, tvSize);
        Font.ROBOT_REGULAR.apply(this, tvFile);
        Font.ROBOT_REGULAR.apply(this, tvSync);
        Font.ROBOT_REGULAR.apply(this, tvNote);
        Font.ROBOT_REGULAR.apply(this, tvAddNote);
        Font.ROBOT_REGULAR.apply(this, btnFavorite);
        Font.ROBOT_REGULAR.apply(this, btnEdit);
        Font.ROBOT_REGULAR.apply(this, btnExport);
        Font.ROBOT_REGULAR.apply(this, btnShare);
        Font.ROBOT_REGULAR.apply(this, btnSync);
    }

    /**
     * set text add note
     */
    private void validateNote() {
        // TextUtils.isEmpty treats null and "" alike, so a missing note hides tvNote and the
        // button reads "add note"; any text shows the note and the button reads "edit note".
        tvNote.setVisibility(!TextUtils.isEmpty(model.Note) ? View.VISIBLE : View.GONE);
        tvAddNote.setText(!TextUtils.isEmpty(model.Note) ? R.string.edit_note : R.string.add_note);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed so the change lists are posted just as with the back key;
        // super is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.deleteView) {
            onDelete();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * set on delete functions
     */
    private void onDelete() {
        // Reads the stored row by id so the cloud check uses the account list saved in the
        // database rather than the in-memory model.
        final CallRecordTb recordTb = CallRecordTb.findById(CallRecordTb.class, model.getId());
        Log.i("RecordDetailActivity", "onDelete 210:-------->  " + recordTb.toJson());
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.delete_confirm))
                .content(getResources().getString(R.string.delete_detail_notifi))
                .negativeText(getResources().getString(R.string.cancel))
                .positiveText(getResources().getString(R.string.confirm))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Wrapping both sides in commas matches whole entries only: with GoogleAcc
                        // "a@x,b@y" and user "b@y", ",a@x,b@y," contains ",b@y," and matches,
                        // while user "a" does not match ",a@x,". A match asks whether to remove
                        // the cloud copy too.
                        if (recordTb.GoogleAcc != null && ("," + recordTb.GoogleAcc + ",").contains("," + preferences.getString("CallRecorderUserName", "") + ",")) {
                            new MaterialDialog.Builder(RecordDetailActivity.this)
                                    .title(R.string.remove_cloud_confirm)
                                    .content(R.string.remove_cloud_confirm_notifi)
                                    .negativeText(R.string.cancel)
                                    .positiveText(R.string.confirm)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Drive work runs only when an account name is stored,
                                            // is non-empty and the CallRecorderUnlink flag is
                                            // true; otherwise connectGGDA is called and nothing is
                                            // queued for deletion.
                                            if (preferences.contains("CallRecorderUserName") && !TextUtils.isEmpty(preferences.getString("CallRecorderUserName", "")) && preferences.getBoolean("CallRecorderUnlink", false)) {
                                                // Trashes every Drive file whose title contains the
                                                // record's ContactName; deleteTree then queues the
                                                // record and leaves the screen.
                                                deleteTree(recordTb.ContactName);
                                            } else {
                                                connectGGDA();
                                            }
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Declining the cloud removal still removes the record
                                            // locally: it is queued and the screen closes.
                                            deleteList.add(recordTb);
                                            onBackPressed();
                                        }
                                    })
                                    .show();
                        } else {
                            // This class never deletes the row or file itself; the record is only
                            // queued and handed on through RecordDeleteBus in onBackPressed.
                            deleteList.add(recordTb);
                            onBackPressed();
                        }
                    }
                })
                .show();
    }

    /**
     * controller
     */
    public static HomeMusicController getController() {
        return controller;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart is what delivers the sticky RecordDetailBus, EncodeBus and list
        // events; sticky events posted while stopped arrive at the next registration.
        BaseEventBus.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After unregistering, events posted while the activity is stopped are missed unless they
        // are sticky.
        BaseEventBus.getInstance().unregister(this);
    }

    /**
     * set up UI
     */
    private void initUi() throws ParseException {
        // initUi runs on every RecordDetailBus delivery, and each run adds this listener to the
        // app bar again.
        appBarLayout.addOnOffsetChangedListener(this);

        String name = FileHelper.getName(model.ContactName);
        // Only an outgoing call's name carries "_OUT"; both headers get whether it is incoming.
        toolbarHeaderView.bindTo(name, model.PhoneNumber, !model.ContactName.contains("_OUT"));
        floatHeaderView.bindTo(name, model.PhoneNumber, !model.ContactName.contains("_OUT"));


        // With no photo path the default account icon is loaded; both branches crop to a circle.
        if (!TextUtils.isEmpty(model.PhotoPath)) {
            Glide.with(this)
                    .load(model.PhotoPath)
                    .fitCenter()
                    .bitmapTransform(new CropCircleTransformation(this))
                    .into(avatar);
        } else {
            Glide.with(this)
                    .load(R.mipmap.ic_account_circle)
                    .fitCenter()
                    .bitmapTransform(new CropCircleTransformation(this))
                    .into(avatar);
        }
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, model.isFavorite() ? R.mipmap.icon_favorite : R.mipmap.icon_unfavorite, 0, 0);
        // convertDate can throw ParseException, which leaves initUi and onEvent unhandled.
        String date = AppUtils.convertDate(model.Time);

        tvTime.setText(date);

        // A missing file reports size 0 rather than failing; the path is still shown.
        File file = new File(model.FilePath);
        long fileSize = 0;
        if (file.exists()) {
            fileSize = file.length();
        }
        tvSize.setText(AppUtils.convertLongToByte(fileSize));
        tvFile.setText(model.FilePath);
        tvNote.setText(model.Note);

        // The comma-separated account list is shown one per line, so "a@x,b@y" becomes "a@x" and
        // "b@y" on two lines. A string of only commas, such as ",", splits to an empty array and
        // falls to the "not yet" label.
        if (model.GoogleAcc != null && model.GoogleAcc.length() > 0) {
            String[] multi = model.GoogleAcc.split(",");
            if (multi.length == 0) {
                tvSync.setText(R.string.not_yes);
            } else {
                String text = "";
                for (int i = 0; i < multi.length; i++) {
                    if (i == 0) {
                        text = multi[0];
                    } else {
                        text = text + "\n" + multi[i];
                    }
                }
                tvSync.setText(text);
            }

        } else {
            tvSync.setText(R.string.not_yes);
        }

        validateNote();

        // Logging only: every stored row whose number contains the last eight characters of this
        // number is written to the log. The check runs only for numbers longer than eight
        // characters, so "0123456789" is matched on "23456789".
        List<CallRecordTb> list = CallRecordTb.listAll(CallRecordTb.class);
        Log.i("RecordDetailActivity", "initUi 357:-------->  " + list.size());

        for (int i = 0; i < list.size(); i++) {
            CallRecordTb recordTb = list.get(i);
            if (model.PhoneNumber.length() > 8 && recordTb.PhoneNumber.contains(model.PhoneNumber.substring(model.PhoneNumber.length() - 8))) {
                Log.i("RecordDetailActivity", "initUi 363:-------->  " + recordTb.toJson());
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Percentage is the share of the scroll range used: with a range of 300, offset -300 gives
        // 1 and shows the toolbar header, offset -150 gives 0.5 and hides it. Flipping the flag
        // lets each state change fire once.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        if (percentage == 1f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        } else if (percentage < 1f && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    /**
     * Priority 1 and sticky, delivered on the main thread: the detail record is taken, the UI
     * filled, then the record is given to SongService through its static field before startService
     * so the service can read it once started.
     */
    @Subscribe(priority = 1, sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RecordDetailBus event) throws ParseException {
        model = event.getEvent();
        initUi();
        SongService.recordTb = model;
        setStartService();
    }

    public void setStartService() {
        // The intent is kept so setStopService can stop the same service later.
        intent = new Intent(this, SongService.class);
        startService(intent);
    }

    public void setStopService() {
        // The null check and reset make repeated calls harmless; onDestroy stops playback this way
        // when the screen goes away.
        if (intent != null) {
            stopService(intent);
            intent = null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        setStopService();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFavorite:
                onFavorite();
                break;
            case R.id.tvAddNote:
                onAddNote();
                break;
            case R.id.tvShowList:
                // A local variable that shadows the service intent field, so opening the list
                // leaves setStopService unaffected.
                Intent intent = new Intent(this, CallListActivity.class);
                // CallListActivity receives the phone number under "key_to_show_detail_list".
                intent.putExtra("key_to_show_detail_list", model.PhoneNumber);
                startActivity(intent);
                break;
            case R.id.btnEdit:
                onEdit();
                break;
            case R.id.btnExport:
                try {
                    // onExport only declares IOException; any such error is printed and the click
                    // ends quietly.
                    onExport();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnShare:
                onShare();
                break;
            case R.id.btnSync:
                try {
                    // Sync errors, including those of the premium path, are printed only; the user
                    // gets no message from here.
                    onSync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * set up on add note
     */
    private void onAddNote() {
        // The input starts with the current note; confirming saves whatever was typed, and an
        // empty entry stores "" and hides tvNote.
        new MaterialDialog.Builder(this)
                .title(R.string.note)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("", model.Note, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Only Note is changed on the freshly read row, then the model and views
                        // are brought in line with it.
                        CallRecordTb recordTb = CallRecordTb.findById(CallRecordTb.class, model.getId());
                        recordTb.Note = input.toString();
                        recordTb.save();

                        model.Note = input.toString();
                        tvNote.setText(input.toString());
                        validateNote();
                    }
                }).show();
    }

    /**
     * set up share button
     */
    private void onShare() {
        // Lollipop and later share a content URI from FileProvider, whose authority string has to
        // match a provider declared in the app manifest. Older versions copy the recording to the
        // root of external storage as ContactName plus ".mp3" and share a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(model.FilePath);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            Uri uri = FileProvider.getUriForFile(this, "com.hr.callrecord.free.provider", file);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(share);
        } else {
            try {
                Log.i("RecordDetailActivity", "onShare 480:-------->  " + model.FilePath);
                File file = AppUtils.copyImage(model.FilePath, Environment.getExternalStorageDirectory() + File.separator + model.ContactName + ".mp3");
                // If the copy did not produce a file, a toast reports that sharing is not
                // possible.
                if (!file.exists())
                    Toast.makeText(this, R.string.cant_share_flie, Toast.LENGTH_SHORT).show();
                else {
                    Uri uri = Uri.fromFile(file);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("audio/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(shareIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * on export function
     */
    private void onExport() throws IOException {
        // Index -1 preselects nothing. Each selection writes the format preferences and commits
        // them at once; returning true accepts the choice. Export itself starts only from the
        // positive button.
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.choose_type_file))
                .items(R.array.type_file_export)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        Log.i("RecordDetailActivity", "onSelection 440:-------->  " + which + " " + text);
                        switch (which) {
                            // Choices 0, 1 and 2 mean MP3 at 128, 256 and 320 kbps; choice 3 turns
                            // MP3 off and leaves the stored bitrate as it was. This class does not
                            // read these keys back.
                            case 0:
                                editor.putBoolean("CallRecorderExportToMp3", true);
                                editor.putInt("CallRecorderBitrate", 128);
                                break;
                            case 1:
                                editor.putBoolean("CallRecorderExportToMp3", true);
                                editor.putInt("CallRecorderBitrate", 256);
                                break;
                            case 2:
                                editor.putBoolean("CallRecorderExportToMp3", true);
                                editor.putInt("CallRecorderBitrate", 320);
                                break;
                            case 3:
                                editor.putBoolean("CallRecorderExportToMp3", false);
                                break;
                            default:
                                break;
                        }
                        editor.commit();
                        return true;
                    }
                })
                .positiveText(getResources().getString(R.string.export))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadFromFile();
                    }
                }).show();
    }

    /**
     * get current time in milliseconds
     */
    private long getCurrentTime() {
        // Converts the monotonic nanoTime to milliseconds, e.g. 2,500,000,000 ns gives 2500; only
        // differences between two readings mean anything, not the wall clock.
        return System.nanoTime() / 1000000;
    }

    /**
     * load from file
     */
    private void loadFromFile() {
        // The dialog is shown on the main thread before the worker starts, and the timestamp and
        // keep-going flag are reset for this load.
        mFile = new File(model.FilePath);
        mProgressDialog.show();

        mLoadingLastUpdateTime = getCurrentTime();
        mLoadingKeepGoing = true;
        SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                long now = getCurrentTime();
                // Throttles updates to at most one per 100 ms; with a max of 100, a fraction of
                // 0.42 sets the bar to 42.
                if (now - mLoadingLastUpdateTime > 100) {
                    mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionComplete));
                    mLoadingLastUpdateTime = now;
                }
                return mLoadingKeepGoing;
            }
        };

        mLoadSoundFileThread = new Thread() {
            public void run() {
                try {
                    // SoundFile.create decodes the recording and reports through the listener. A
                    // null result or an exception dismisses the dialog and ends the export with no
                    // message.
                    mSoundFile = SoundFile.create(mFile.getAbsolutePath(), listener);
                    if (mSoundFile == null) {
                        mProgressDialog.dismiss();
                        return;
                    }
                } catch (final Exception e) {
                    mProgressDialog.dismiss();
                    e.printStackTrace();
                    return;
                }
                mProgressDialog.dismiss();
                // The WAV write is posted to the main thread through mHandler, so
                // finishOpeningSoundFile starts its thread from the UI thread.
                if (mLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            finishOpeningSoundFile();
                        }
                    };
                    mHandler.post(runnable);
                }
            }
        };
        mLoadSoundFileThread.start();
    }


    /**
     * finish loading file
     */
    private void finishOpeningSoundFile() {
        mSaveSoundFileThread = new Thread() {
            public void run() {
                // The WAV goes next to the source, with ".amr" in the path replaced by ".wav".
                String outPath = model.FilePath.replace(".amr", ".wav");
                File outFile = new File(outPath);
                try {
                    // The range passed runs from 0 to model.Duration / 1000.
                    mSoundFile.WriteWAVFile(outFile, 0, 0 + model.Duration / 1000);
                    // On success the output path is posted as a sticky EncodeBus, which
                    // onEvent(EncodeBus) shows on the main thread as an export-success dialog.
                    BaseEventBus.getInstance().postSticky(new EncodeBus(outPath));
                } catch (Exception e) {
                    // A partly written file is removed on failure and no EncodeBus is posted, so
                    // the user sees no success dialog.
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    Log.e("Ringdroid", "Error: Failed to create " + outPath);
                    Log.e("Ringdroid", writer.toString());
                }
            }
        };
        mSaveSoundFileThread.start();
    }

    /**
     * on edit function
     */
    private void onEdit() {
        // When the editor app is installed, its editing activity is opened by action name with the
        // recording path as the "ring_tone_uri" extra. Otherwise a dialog offers a button that
        // opens the app's store page and then dismisses itself.
        if (Util.appInstalledOrNot("com.hr.ringtone")) {
            Intent i = new Intent("com.n4.ringtone.views.edits.RingdroidEditActivity");
            i.putExtra("ring_tone_uri", model.FilePath.toString());
            startActivity(i);
        } else {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .customView(R.layout.ringtone_dialog, true)
                    .build();
            View btnOpenApp = dialog.getCustomView().findViewById(R.id.btnOpenApp);
            // OnClick event
            btnOpenApp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.hr.ringtone&hl=en");
                    startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * on favorite function
     */
    private void onFavorite() {
        // The row is read fresh, deleted, then saved again with the flag flipped; the model
        // mirrors the same flag so the icon matches.
        CallRecordTb recordTb = CallRecordTb.findById(CallRecordTb.class, model.getId());
        recordTb.delete();
        if (recordTb.isFavorite()) {
            recordTb.setFavorite(false);
            model.setFavorite(false);
        } else {
            recordTb.setFavorite(true);
            model.setFavorite(true);
        }
        recordTb.save();
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, model.isFavorite() ? R.mipmap.icon_favorite : R.mipmap.icon_unfavorite, 0, 0);

        // A record toggled twice is listed once, and the receivers then see its latest flag.
        if (!favoriteList.contains(recordTb)) {
            favoriteList.add(recordTb);
        }
    }

    /**
     * on sync audio to gd
     */
    private void onSync() throws Exception {
        // Sync needs the same three preference conditions as cloud deletion; if they fail,
        // connectGGDA is called and nothing is uploaded.
        if (preferences.contains("CallRecorderUserName") && !TextUtils.isEmpty(preferences.getString("CallRecorderUserName", "")) && preferences.getBoolean("CallRecorderUnlink", false)) {
            // A record counts as synced when the current name is a whole entry of the
            // comma-separated list.
            if (model.GoogleAcc != null && ("," + model.GoogleAcc + ",").contains("," + preferences.getString("CallRecorderUserName", "") + ",")) {
                Toast.makeText(this, R.string.record_synced, Toast.LENGTH_SHORT).show();
            } else {
                // The current account is appended to the model's list before uploading: "a@x" plus
                // user "b@y" gives "a@x,b@y", and an empty list becomes just "b@y". The database
                // row is left unchanged until the upload succeeds.
                if (model.GoogleAcc != null && !TextUtils.isEmpty(model.GoogleAcc)) {
                    model.GoogleAcc = model.GoogleAcc + "," + preferences.getString("CallRecorderUserName", "");
                } else {
                    model.GoogleAcc = preferences.getString("CallRecorderUserName", "");
                }

                // Premium users upload at once; others go through checkGGDA, which counts the
                // recordings already on Drive first.
                if (AppUtils.isPremiumVersion()) {
                    syncAudio2GD(model);
                } else {
                    checkGGDA(model);
                }
            }
        } else {
            connectGGDA();
        }
    }

    /**
     * check ggda
     */
    public void checkGGDA(final CallRecordTb model) {
        // Counts the ".amr" files under the HRCallRecord folder on Drive and allows the upload
        // only while fewer than 50 exist.
        AsyncTask<Void, String, Void> at = new AsyncTask<Void, String, Void>() {
            List<GDAAModel> list = new ArrayList<>();

            // Walks folders depth-first through recursion and collects each file whose title ends
            // in "amr". contactName drops the last four characters, so "call_1.amr" gives
            // "call_1", and callTime keeps the full title.
            private void iterate(ContentValues gfParent) {
                String titl;
                ArrayList<ContentValues> cvs = GDAA.search(gfParent.getAsString("gdid"), null, null);
                if (cvs != null) {
                    for (ContentValues cv : cvs) {
                        titl = cv.getAsString("titl");
                        if (GDAA.isFolder(cv)) {
                            iterate(cv);
                        } else {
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
                // The list is cleared before each run, so the count covers only the current
                // search.
                list.clear();
                getDialog().setTitle(getString(R.string.checking));
                getDialog().show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Only the first folder found under root with that title is searched; if none
                // exists the list stays empty and the upload goes ahead.
                ArrayList<ContentValues> gfMyRoot = GDAA.search("root", "HRCallRecord", null);
                if (gfMyRoot != null && gfMyRoot.size() > 0) {
                    // The published title reaches onProgressUpdate, which adds nothing beyond the
                    // base call.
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
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                getDialog().dismiss();
                // Count is the remaining allowance: 12 files gives 38 and the upload goes ahead.
                // At 50 or more files nothing is uploaded, and the limit dialog shows count, 0 for
                // exactly 50, with a button to the premium offer.
                int count = 50 - list.size();
                if (list.size() < 50) {
                    try {
                        syncAudio2GD(model);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Nothing is uploaded: the account appended in onSync is taken back.
                    model.GoogleAcc = CallRecordTb.findById(CallRecordTb.class, model.getId()).GoogleAcc;
                    new MaterialDialog.Builder(RecordDetailActivity.this)
                            .title(R.string.sync_limit_title)
                            .content(getString(R.string.sync_limit_title_start) + count + getString(R.string.sync_limit_title_end))
                            .positiveText(getString(R.string.confirm))
                            .negativeText(getString(R.string.cancel))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    AppUtils.gotoPremium(RecordDetailActivity.this);
                                }
                            })
                            .show();


                }
            }
        };
        at.execute();
    }

    /**
     * sync audio to google drive
     */
    public void syncAudio2GD(final CallRecordTb model) throws Exception {
        // A record without ContactName is not uploaded; the name serves as the base of the Drive
        // file titles.
        final String titl3GP = model.ContactName;
        if (titl3GP != null) {
            AsyncTask<Void, String, Void> uploadPost = new AsyncTask<Void, String, Void>() {
                // Returns the id of the first folder named titl under prnt, creating it when the
                // search returns an empty list. It returns null when the search itself returns
                // null, which stops the upload.
                private String findOrCreateFolder(String prnt, String titl) {
                    String id;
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
                protected void onPreExecute() {
                    super.onPreExecute();
                    getDialog().setTitle(getString(R.string.synchronizing));
                    getDialog().show();
                }

                @Override
                protected Void doInBackground(Void... unused) {
                    String titl3GP = model.ContactName;
                    // The upload goes into HRCallRecord under the Drive root, then into a
                    // subfolder named by UT.titl2Month applied to the record title.
                    String rsid = findOrCreateFolder("root", "HRCallRecord");


                    if (rsid != null) {
                        rsid = findOrCreateFolder(rsid, UT.titl2Month(titl3GP));
                        if (rsid != null) {

                            File fl = new File(model.FilePath);
                            String id = null;
                            if (fl != null) {
                                // The audio is stored as ContactName plus ".amr" with the
                                // "audio/3gpp" type; a null id or "0" counts as a failure and
                                // raises an error toast.
                                id = GDAA.createFile(rsid, titl3GP + ".amr", "audio/3gpp", fl);
                                Log.i("RecordDetailActivity", "doInBackground 662:-------->  " + id);
                                if (id == null || id.equalsIgnoreCase("0")) {
                                    // Toasts must be shown from the UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(RecordDetailActivity.this, getResources().getString(R.string.sync_error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            // The database row gets the account list only after a successful
                            // upload. The account was already appended to model.GoogleAcc in
                            // onSync; onPostExecute takes the row's list back into the model.
                            if (id != null && !id.equalsIgnoreCase("0")) {
                                // On success, the stored row takes the model's account list, which
                                // already includes the current account.
                                CallRecordTb recordTb = CallRecordTb.findById(CallRecordTb.class, model.getId());
                                recordTb.GoogleAcc = model.GoogleAcc;
                                recordTb.save();
                                // These progress strings reach onProgressUpdate, which shows
                                // nothing.
                                publishProgress("created " + titl3GP);
                            } else {
                                publishProgress("failed " + titl3GP);
                            }

                            // The record's JSON is also uploaded as ContactName plus ".des" from a
                            // temporary text file, which is then deleted, whether or not the audio
                            // upload succeeded. Errors here are printed and do not change the sync
                            // result.
                            if (fl != null) {
                                try {
                                    File file = FileHelper.generateNoteOnSD(RecordDetailActivity.this, FileHelper.getFileNameTxt(model.PhoneNumber, model.isIncommingCall), model.toJson());
                                    GDAA.createFile(rsid, titl3GP + ".des", "text/plain", file);
                                    file.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    Log.i("RecordDetailActivity", "onPostExecute 680:-------->  " + model.toJson());
                    // A failed upload left the row's list without the account appended in onSync.
                    model.GoogleAcc = CallRecordTb.findById(CallRecordTb.class, model.getId()).GoogleAcc;
                    // An empty list gives an empty array and the "not yet" label; otherwise
                    // accounts are joined with newlines, as in initUi.
                    String[] multi = TextUtils.isEmpty(model.GoogleAcc) ? new String[0] : model.GoogleAcc.split(",");
                    if (multi.length == 0) {
                        tvSync.setText(R.string.not_yes);
                    } else {
                        String text = "";
                        for (int i = 0; i < multi.length; i++) {
                            if (i == 0) {
                                text = multi[0];
                            } else {
                                text = text + "\n" + multi[i];
                            }
                        }
                        tvSync.setText(text);
                    }

                    // The record is added to syncList once after each attempt, so the list screen
                    // can refresh its account data.
                    if (!syncList.contains(model)) {
                        syncList.add(model);
                    }
                    // The shared dialog from getDialog() is closed only after the sync label is
                    // updated.
                    getDialog().dismiss();
                }
            };
            uploadPost.execute();
        }
    }

    /**
     * delete tree
     */
    private void deleteTree(final String title) {
        // Trashes matching recordings on Drive, then queues the record for local deletion and
        // leaves the screen.
        AsyncTask<Void, String, Void> at = new AsyncTask<Void, String, Void>() {
            private void iterate(ContentValues gfParent) {
                String gdid;
                String titl;
                // Folders are walked recursively and never trashed; every file whose title
                // contains the given title is trashed, so "John_1" matches "John_1.amr" and
                // "John_1.des", and also "John_12.amr".
                ArrayList<ContentValues> cvs = GDAA.search(gfParent.getAsString("gdid"), null, null);
                if (cvs != null) {
                    for (ContentValues cv : cvs) {
                        gdid = cv.getAsString("gdid");
                        titl = cv.getAsString("titl");
                        if (GDAA.isFolder(cv)) {
                            publishProgress(titl);
                            iterate(cv);
                        } else {
                            if (titl.contains(title)) {
                                Log.i("GoogleDriveActivity :", " iterate: 227 --------> deleting " + titl);
                                GDAA.trash(gdid);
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
            protected Void doInBackground(Void... unused) {
                ArrayList<ContentValues> gfMyRoot = GDAA.search("root", "HRCallRecord", null);
                Log.i("RecordDetailActivity :", " doInBackground: 598 -------->" + (gfMyRoot != null ? gfMyRoot.size() : 0));
                // Unlike checkGGDA, the search proceeds only when exactly one HRCallRecord folder
                // exists at the root; none or several means nothing is trashed, though the record
                // is still queued.
                if (gfMyRoot != null && gfMyRoot.size() == 1) {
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
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The activity's model is queued, not the row read in onDelete; contains avoids a
                // second entry.
                if (!deleteList.contains(model))
                    deleteList.add(model);
                getDialog().dismiss();
                onBackPressed();
            }
        };
        at.execute();
    }

    /**
     * Nothing resumes after a connection result, so a delete or sync that called connectGGDA must
     * be started again by the user.
     */
    @Override
    public void onConnOK() {

    }

    @Override
    public void onConnFail(ConnectionResult connResult) {

    }

    @Override
    public void onBackPressed() {
        // Super finishes the activity first; the three lists are then posted as sticky events so
        // subscribers that register later still receive them.
        super.onBackPressed();
        BaseEventBus.getInstance().postSticky(new RecordSyncBus(syncList));
        BaseEventBus.getInstance().postSticky(new RecordDeleteBus(deleteList));
        BaseEventBus.getInstance().postSticky(new RecordFavoriteBus(favoriteList));
        // getRandomNumber returns 1 to 100 and only 1 to 19 pass, so about 19 of every 100 exits
        // in the free version try to show an ad.
        if (getRandomNumber() < 20) {
            showAds();
        }
    }

    /**
     * Returns a value from 1 to 100 inclusive.
     */
    private int getRandomNumber() {
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt(100) + 1;
    }


    /**
     * Sticky and delivered on the main thread. Clearing the command after the dialog stops the
     * same sticky event from showing it again when it is redelivered at the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EncodeBus event) {
        Log.i("RecordDetailActivity", "onEvent 952:-------->  " + event.getCommand());
        if (!TextUtils.isEmpty(event.getCommand())) {
            new MaterialDialog.Builder(this)
                    .title(R.string.export_success)
                    .content(getString(R.string.export_to) + " " + event.getCommand())
                    .positiveText(R.string.confirm)
                    .show();
        }
        event.setCommand("");
    }

    /**
     * The sticky list posted by an earlier visit is merged into this visit's list on registration,
     * and leaving reposts the merged list, so entries build up across visits until another post of
     * this type replaces it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEvent(RecordSyncBus event) {
        final List<CallRecordTb> list = event.getEventList();
        for (int i = 0; i < list.size(); i++) {
            final CallRecordTb tb = list.get(i);
            if (!syncList.contains(tb))
                syncList.add(tb);
        }
    }

    /**
     * Same merge for deletions: earlier deletions are carried forward and posted again with this
     * screen's own.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEvent(RecordDeleteBus event) {
        final List<CallRecordTb> list = event.getEventList();
        for (int i = 0; i < list.size(); i++) {
            final CallRecordTb tb = list.get(i);
            if (!deleteList.contains(tb))
                deleteList.add(tb);
        }
    }

    /**
     * Same merge for favorites; only records not already listed by equals are added.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEvent(RecordFavoriteBus event) {
        final List<CallRecordTb> list = event.getEventList();
        for (int i = 0; i < list.size(); i++) {
            final CallRecordTb tb = list.get(i);
            if (!favoriteList.contains(tb))
                favoriteList.add(tb);
        }
    }
}

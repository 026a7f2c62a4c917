/*
 * Shows a list of call records supplied by a subclass through getList, newest first, and lets the
 * user long-press to enter a selection mode in which records are checked and then favorited,
 * uploaded to Google Drive or removed. The counters selected and favorite follow every check
 * change and drive the menu title and the favorite button icon. Records changed along the way are
 * collected in favoriteList, deleteList and syncList. These lists are posted as sticky bus events
 * when the screen is left through back or the home arrow. Live search filtering is only wired up
 * when the instance is an AllCallSearchActivity.
 */
package com.misaza.callrecord.fragments.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misaza.callrecord.fragments.google_drive.BaseGoogleDriveActivity;
import com.misaza.callrecord.fragments.google_drive.GDAA;
import com.misaza.callrecord.fragments.google_drive.RecordDetailActivity;
import com.misaza.callrecord.fragments.google_drive.UT;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.models.GDAAModel;
import com.misaza.callrecord.views.adapter.AllCallsAdapter;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.RecordDeleteBus;
import com.misaza.callrecord.views.events.RecordDetailBus;
import com.misaza.callrecord.views.events.RecordFavoriteBus;
import com.misaza.callrecord.views.events.RecordSyncBus;
import com.misaza.callrecord.views.interfaces.OnItemLongClickListener;
import com.misaza.callrecord.views.interfaces.OnItemSelectedListener;
import com.misaza.callrecord.views.interfaces.OnSyncClickListener;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Subclasses only supply the records; the adapter calls back into this class through the three
 * listener interfaces for long presses, taps and sync taps, and the bottom buttons use the
 * View.OnClickListener.
 */
public abstract class BaseCallSearchActivity extends BaseGoogleDriveActivity implements OnItemLongClickListener, OnItemSelectedListener, OnSyncClickListener, View.OnClickListener {
    @BindView(R.id.viewMain)
    View viewMain;
    @BindView(R.id.viewNorecord)
    View viewNorecord;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.recycler_view)
    RecyclerView recycler_view;
    @BindView(R.id.tvNorecord)
    TextView tvNorecord;
    @BindView(R.id.bottom_control)
    View bottomeControl;

    @BindView(R.id.btnFavorite)
    TextView btnFavorite;
    @BindView(R.id.btnUpload)
    TextView btnUpload;
    @BindView(R.id.btnDelete)
    TextView btnDelete;
    /**
     * Built once in onSetupView over listMain, and the source of the checked-record list used by
     * delete, upload and check-all.
     */
    private AllCallsAdapter adapter;
    /**
     * Sorted in place and shrunk by deleteFileOnDevice, so the subclass's list must be modifiable.
     */
    private List<CallRecordTb> listMain;
    /**
     * Records touched by onFavorite, kept only so they can be posted in a RecordFavoriteBus on
     * back.
     */
    private List<CallRecordTb> favoriteList;
    private List<CallRecordTb> deleteList;
    /**
     * Records reported by onSyncDone, added without duplicates.
     */
    private List<CallRecordTb> syncList;
    /**
     * Flipped by each long press and cleared by resetData; onCreateOptionsMenu reads it to choose
     * between the selection menu and the search menu.
     */
    private boolean isShowSelection;
    /**
     * Number of checked records, shown in the menu title and in the delete confirmation text.
     */
    private int selected = 0;
    /**
     * Number of checked records that are favorites; any value above zero makes the favorite button
     * act as "unfavorite".
     */
    private int favorite = 0;
    private SearchView searchView;

    private SharedPreferences preferences;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must follow setContentView so that ButterKnife can find the views before
        // onSetupView touches them.
        setContentView(R.layout.all_call_search_activity);
        ButterKnife.bind(this);


        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.accept);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().invalidateOptionsMenu();

        // Holds the linked account name and the unlink flag read by validateGGDA and onUpload.
        preferences = getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);

        onSetupView();
        onSetupFont();
    }

    private void onSetupView() {
        listMain = getList();
        // A record with a null Time compares as larger, so it ends up last: with o1 null and o2
        // set the result is 1 - 0 = 1, and two nulls give 0.
        Collections.sort(listMain, new Comparator<CallRecordTb>() {
            public int compare(CallRecordTb o1, CallRecordTb o2) {
                // Records without a time go last.
                if (o1.Time == null || o2.Time == null)
                    return (o1.Time == null ? 1 : 0) - (o2.Time == null ? 1 : 0);
                // Arguments are swapped so the order is descending by Time, putting the newest
                // record at the top.
                return (o2.Time.compareTo(o1.Time));
            }
        });

        favoriteList = new ArrayList<>();
        deleteList = new ArrayList<>();
        syncList = new ArrayList<>();
        adapter = new AllCallsAdapter(this, listMain, this, this, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(mLayoutManager);
        recycler_view.setItemAnimator(new DefaultItemAnimator());
        recycler_view.setHasFixedSize(true);
        recycler_view.setAdapter(adapter);

        btnFavorite.setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        // Hidden until a long press turns selection mode on.
        bottomeControl.setVisibility(View.GONE);

        invalidateData();
    }

    private void onSetupFont() {
        Font.ROBOT_REGULAR.apply(this, tvNorecord);

        Font.ROBOT_REGULAR.apply(this, btnFavorite);
        Font.ROBOT_REGULAR.apply(this, btnUpload);
        Font.ROBOT_REGULAR.apply(this, btnDelete);
    }

    /**
     * Called after setup and after every reset, so removing the last record swaps in the
     * empty-state view.
     */
    private void invalidateData() {
        viewMain.setVisibility(listMain.size() > 0 ? View.VISIBLE : View.GONE);
        viewNorecord.setVisibility(listMain.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Recounts from scratch after checking everything. For example, 5 records with 2
            // favorites give selected 5 and favorite 2, so the button shows the unfavorite icon.
            case R.id.check_all: {
                adapter.setcheckedAllItem();
                List<CallRecordTb> checked = adapter.getCheckedList();
                selected = checked.size();
                favorite = 0;
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.get(i).isFavorite())
                        favorite++;
                }
                validateFavoriteButton();
                invalidateOptionsMenu();
            }
            break;
            case R.id.un_check_all: {
                adapter.setUncheckedAllItem();
                selected = 0;
                favorite = 0;
                validateFavoriteButton();
                invalidateOptionsMenu();
            }
            break;
            default:
                break;
        }
        // Every branch falls through to the superclass, including home after onBackPressed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on every invalidateOptionsMenu call, so the old items are cleared
        // first to avoid duplicates.
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        if (isShowSelection) {
            inflater.inflate(R.menu.search_menu, menu);
            // The title shows the current count, for example "3 " followed by the selected string.
            menu.findItem(R.id.selectedText).setTitle(selected + " " + getResources().getString(R.string.selected));
        } else {
            if (this instanceof AllCallSearchActivity) {
                inflater.inflate(R.menu.filter_menu, menu);
                // Get the SearchView and filter the list as the user types
                MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
                searchView = (SearchView) myActionMenuItem.getActionView();
                // Opens the search field expanded instead of as an icon.
                searchView.setIconified(false);

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit handling to the SearchView; filtering
                        // already happens on each text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (adapter != null)
                            adapter.getFilter().filter(newText);
                        return true;
                    }
                });
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onHideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard can only be dismissed through a focused view's window token, so nothing is
        // done when no view has focus.
        if (getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onItemLongClick(CallRecordTb model) {
        // Every check is cleared first, so a long press always starts a fresh selection.
        adapter.setUncheckedAllItem();
        adapter.setSelectedItem(model);
        if (isShowSelection) {
            isShowSelection = false;
        } else {
            isShowSelection = true;
        }
        // The branch reads the record's state after the adapter has updated it; selected then
        // counts just the pressed record.
        if (model.isSelected()) {
            selected = 1;
            // The new selection counts only the pressed record, so a favorite left from an earlier
            // selection does not carry over.
            favorite = model.isFavorite() ? 1 : 0;
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            bottomeControl.setVisibility(View.VISIBLE);
            onHideKeyboard();
        } else {
            selected = 0;
            favorite = 0;
            // Leaving selection mode resets both counters and hides the bottom buttons.
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            bottomeControl.setVisibility(View.GONE);
        }
        validateFavoriteButton();
        invalidateOptionsMenu();
    }

    @Override
    public void onItemSelect(CallRecordTb model) {
        // In selection mode a tap toggles the check and the counters follow the new state. For
        // example, checking a favorite record with selected 2 and favorite 0 gives 3 and 1;
        // unchecking it reverses this.
        if (model.isSelected()) {
            adapter.setCheckedItem(model);
            if (model.isChecked()) {
                if (model.isFavorite())
                    favorite++;
                selected++;
            } else {
                if (model.isFavorite())
                    favorite--;
                selected--;
            }
            validateFavoriteButton();
        } else {
            // The record is posted as a sticky event before the activity starts, so the detail
            // screen can still receive it after it registers.
            BaseEventBus.getInstance().postSticky(new RecordDetailBus(model));
            Intent intent = new Intent(this, RecordDetailActivity.class);
            startActivity(intent);
        }
        invalidateOptionsMenu();
    }

    /**
     * The icon advertises what the next press will do: unfavorite if any checked record is a
     * favorite, otherwise favorite.
     */
    private void validateFavoriteButton() {
        if (favorite > 0)
            btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_unfavorite, 0, 0);
        else
            btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_favorite, 0, 0);
    }

    @Override
    public void onSyncSelect(CallRecordTb model) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFavorite:
                onFavorite();
                break;
            case R.id.btnUpload:
                // Upload errors are caught and printed so a failed Drive call does not end the
                // activity.
                try {
                    onUpload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnDelete:
                onDelete();
                break;
        }
    }

    /**
     * Leaves selection mode and clears every check and selection mark. It does not touch the
     * counters, so callers that need them zeroed do it themselves.
     */
    private void resetData() {
        adapter.setUncheckedAllItem();
        adapter.setUnselectAllItem();
        bottomeControl.setVisibility(View.GONE);
        isShowSelection = false;
        invalidateOptionsMenu();

        invalidateData();
    }

    private void onFavorite() {
        if (selected > 0) {
            // With a single record the adapter decides how its favorite flag changes; the record
            // is still logged in favoriteList.
            if (selected == 1) {
                for (int i = 0; i < listMain.size(); i++) {
                    CallRecordTb model = listMain.get(i);
                    if (model.isChecked()) {
                        adapter.setFavoriteItem(model);

                        favoriteList.add(model);
                    }
                }
            } else {
                for (int i = 0; i < listMain.size(); i++) {
                    CallRecordTb model = listMain.get(i);
                    if (model.isChecked()) {
                        // With several records they all move the same way: if any is a favorite,
                        // all are unfavorited, otherwise all are favorited. For example, 3 checked
                        // with 1 favorite leaves all 3 not favorite. Each record is saved at once.
                        if (favorite > 0) {
                            model.setFavorite(false);
                        } else {
                            model.setFavorite(true);
                        }
                        model.save();

                        favoriteList.add(model);
                    }
                }
            }
        }
        favorite = 0;
        resetData();
    }

    private void onDelete() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.delete_confirm))
                .content(selected + " " + getResources().getString(R.string.delete_notifi))
                .negativeText(getResources().getString(R.string.cancel))
                .positiveText(getResources().getString(R.string.confirm))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A second question about cloud copies is asked only when at least one
                        // checked record belongs to the stored account.
                        if (validateGGDA()) {
                            new MaterialDialog.Builder(BaseCallSearchActivity.this)
                                    .title(getResources().getString(R.string.remove_cloud_confirm))
                                    .content(getResources().getString(R.string.remove_cloud_confirm_notifi))
                                    .negativeText(getResources().getString(R.string.cancel))
                                    .positiveText(getResources().getString(R.string.confirm))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The checked list is read here, before
                                            // deleteFileOnDevice, whose resetData unchecks every
                                            // item.
                                            deleteTree(adapter.getCheckedList());
                                            deleteFileOnDevice();
                                        }
                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deleteFileOnDevice();
                                }
                            }).show();
                        } else {
                            deleteFileOnDevice();
                        }
                    }
                }).show();
    }

    private void deleteFileOnDevice() {
        // The loop walks a copy, because removing from listMain while indexing it would skip the
        // record after each removal.
        List<CallRecordTb> tempList = new ArrayList<>();
        tempList.addAll(listMain);
        if (selected > 0) {
            for (int i = 0; i < tempList.size(); i++) {
                CallRecordTb model = tempList.get(i);
                if (model.isChecked()) {
                    listMain.remove(model);
                    // The record leaves the visible list and is queued in deleteList, which is
                    // posted on back.
                    deleteList.add(model);
                }
            }
        }
        resetData();
    }

    private boolean validateGGDA() {
        boolean isShowCloud = false;
        List<CallRecordTb> list = adapter.getCheckedList();
        String userName = preferences.getString("CallRecorderUserName", "");
        for (int i = 0; i < list.size(); i++) {
            CallRecordTb model = list.get(i);
            // GoogleAcc holds a comma-separated list of accounts (built in syncAudio2GD), so each
            // account is compared whole with the stored user name. An empty name matches none.
            if (model.GoogleAcc != null && ("," + model.GoogleAcc + ",").contains("," + userName + ",")) {
                isShowCloud = true;
                break;
            }
        }
        return isShowCloud;
    }

    private void onUpload() throws Exception {
        // Uploading needs a stored, non-empty user name and the unlink flag set; otherwise the
        // account connection flow is started instead.
        if (preferences.contains("CallRecorderUserName") && !TextUtils.isEmpty(preferences.getString("CallRecorderUserName", "")) && preferences.getBoolean("CallRecorderUnlink", false)) {
            List<CallRecordTb> list = new ArrayList<>();
            boolean isShowCloud = false;
            Log.i("AllCallSearchActivity", "onUpload 400:-------->  ");
            for (int i = 0; i < adapter.getCheckedList().size(); i++) {
                CallRecordTb model = adapter.getCheckedList().get(i);
                isShowCloud = model.GoogleAcc != null && model.GoogleAcc.contains(preferences.getString("CallRecorderUserName", "")) ? true : false;
                if (isShowCloud) {
                    list.add(model);
                }
            }

            // Premium builds sync all checked records directly; other builds pass the same checked
            // list to checkGGDA.
            if (AppUtils.isPremiumVersion()) {
                syncAudio2GD(adapter.getCheckedList());
            } else {
                checkGGDA(adapter.getCheckedList());
            }
        } else {
            connectGGDA();
        }
    }

    /**
     * Receives records from a finished sync, merges them into syncList without adding a record
     * twice, then leaves selection mode.
     */
    @Override
    protected void onSyncDone(List<CallRecordTb> list) {
        for (int i = 0; i < list.size(); i++) {
            CallRecordTb model = list.get(i);
            if (!syncList.contains(model))
                syncList.add(model);
        }
        resetData();
    }

    @Override
    public void onBackPressed() {
        Log.i("BaseCallSearchActivity", "onBackPressed 673:-------->  ");
        // The events are sticky, so a screen that subscribes after this one closes still gets the
        // lists, even when they are empty.
        super.onBackPressed();
        BaseEventBus.getInstance().postSticky(new RecordSyncBus(syncList));
        BaseEventBus.getInstance().postSticky(new RecordDeleteBus(deleteList));
        BaseEventBus.getInstance().postSticky(new RecordFavoriteBus(favoriteList));
    }

    /**
     * Must return a modifiable list, because it is sorted in place and has records removed on
     * delete.
     */
    public abstract List<CallRecordTb> getList();
}

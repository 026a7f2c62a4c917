/*
 * Lists the call records marked as favorite, newest first, and lets the user select some of them
 * to unfavorite or upload. onInitData queries the records and builds an AllCallsAdapter. A long
 * press enters selection mode; after that, taps check rows, or else open a record's detail screen.
 * The bottom bar's buttons act on the checked rows, and resetData then clears the selection. A
 * "favorite:change" broadcast reloads the list, and sticky event-bus messages about synced,
 * deleted or refavorited records patch the adapter's rows in place.
 */
package com.misaza.callrecord.fragments.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misaza.callrecord.fragments.google_drive.RecordDetailActivity;
import com.misaza.callrecord.models.CallRecordTb;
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
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;
import com.orm.util.NamingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoriteFragment extends BaseHomeFragment implements OnItemLongClickListener, OnItemSelectedListener, OnSyncClickListener, View.OnClickListener {

    @BindView(R.id.recycler_view)
    RecyclerView recycler_view;

    @BindView(R.id.btnFavorite)
    TextView btnFavorite;

    @BindView(R.id.btnUpload)
    TextView btnUpload;

    @BindView(R.id.bottom_control)
    View bottomControl;

    @BindView(R.id.viewNorecord)
    View viewNorecord;

    @BindView(R.id.viewMain)
    View viewMain;

    @BindView(R.id.tvNoVoiceRecord)
    TextView tvNoVoiceRecord;

    private AllCallsAdapter adapter;
    private List<CallRecordTb> list;
    private SharedPreferences preferences;
    /**
     * True while in selection mode; each long press toggles it and resetData clears it, and
     * onCreateOptionsMenu reads it to choose which items show.
     */
    private boolean isShowSelection;
    /**
     * Number of checked rows shown in the menu title; a long press sets it to 1 or 0, taps move it
     * up or down, and check-all or uncheck-all reset it from the adapter.
     */
    private int selected = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the list is rebuilt from the
     * database whenever another screen sends the change action.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The test uses contains, so any action string that includes "favorite:change"
            // triggers a reload.
            if (intent.getAction().contains("favorite:change")) {
                onInitData();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout comes from getFrameContainer, so an overriding subclass can swap the layout
        // as long as it keeps the bound view ids.
        View root = inflater.inflate(getFrameContainer(), container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onSetupView does nothing here and runs before data loading; onCreateView has already
        // bound the views by this point.
        onSetupView();
        onInitData();
        onSetupFont();
    }

    private void onSetupFont() {
        Font.ROBOT_REGULAR.apply(getActivity(), tvNoVoiceRecord);
        Font.ROBOT_REGULAR.apply(getActivity(), btnFavorite);
        Font.ROBOT_REGULAR.apply(getActivity(), btnUpload);
    }

    public int getFrameContainer() {
        return R.layout.favorite_fragment;
    }

    protected void onSetupView() {
    }

    private void onInitData() {
        preferences = getMainActivity().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        // The ORM's default naming turns the field name into its column name, and the value "1"
        // selects records stored as favorite.
        String where = NamingHelper.toSQLNameDefault("isFavorite") + " = ?";
        list = CallRecordTb.find(CallRecordTb.class, where, "1");
        // Newest first; a record with a null Time sorts after any timed record. Comparing a null
        // time with a set one gives 1 - 0 = 1, which puts the null one later, and two nulls
        // compare equal.
        Collections.sort(list, new Comparator<CallRecordTb>() {
            public int compare(CallRecordTb o1, CallRecordTb o2) {
                // Records without a time go last.
                if (o1.Time == null || o2.Time == null)
                    return (o1.Time == null ? 1 : 0) - (o2.Time == null ? 1 : 0);
                return o2.Time.compareTo(o1.Time);
            }
        });
        adapter = new AllCallsAdapter(getActivity(), list, this, this, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recycler_view.setLayoutManager(mLayoutManager);
        recycler_view.setItemAnimator(new DefaultItemAnimator());
        recycler_view.setHasFixedSize(true);

        recycler_view.setAdapter(adapter);

        btnFavorite.setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        // The bottom bar starts hidden whenever the list is rebuilt.
        bottomControl.setVisibility(View.GONE);

        invalidateData();
    }

    private void invalidateData() {
        // Exactly one of the list and the empty-state view is visible, chosen by whether any
        // favorite remains.
        viewMain.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
        viewNorecord.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.all_call_menu, menu);
        if (isShowSelection) {
            menu.findItem(R.id.searchView).setVisible(false);
            menu.findItem(R.id.selectedText).setVisible(true);
            menu.findItem(R.id.check_all).setVisible(true);
            menu.findItem(R.id.un_check_all).setVisible(true);
            // With selected at 3, the title reads "3 " followed by the selected string resource.
            menu.findItem(R.id.selectedText).setTitle(selected + " " + getResources().getString(R.string.selected));
        } else {
            menu.findItem(R.id.check_all).setVisible(false);
            menu.findItem(R.id.un_check_all).setVisible(false);
            menu.findItem(R.id.searchView).setVisible(true);
            menu.findItem(R.id.selectedText).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searchView:
                // Search opens AllCallSearchActivity rather than filtering this list.
                startActivity(new Intent(getActivity(), AllCallSearchActivity.class));
                break;
            case R.id.check_all:
                adapter.setcheckedAllItem();
                // The count is read back from the adapter after checking, so it equals the number
                // of rows actually checked.
                selected = adapter.getCheckedList().size();
                getMainActivity().invalidateOptionsMenu();
                break;
            case R.id.un_check_all:
                adapter.setUncheckedAllItem();
                selected = 0;
                getMainActivity().invalidateOptionsMenu();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemLongClick(CallRecordTb model) {
        // A long press clears earlier checks and hands the pressed row to the adapter. The mode
        // flag and the main activity's checked flag flip together, so a second long press leaves
        // selection mode.
        adapter.setUncheckedAllItem();
        adapter.setSelectedItem(model);
        Log.i("FavoriteFragment", "onItemLongClick 192:-------->  " + isShowSelection);
        if (isShowSelection) {
            isShowSelection = false;
            getMainActivity().setChecked(false);
        } else {
            isShowSelection = true;
            getMainActivity().setChecked(true);
        }

        // The count and the bottom bar follow whether the adapter left the pressed row selected.
        if (model.isSelected()) {
            selected = 1;
            bottomControl.setVisibility(View.VISIBLE);
        } else {
            selected = 0;
            bottomControl.setVisibility(View.GONE);
        }
        getMainActivity().invalidateOptionsMenu();
    }

    @Override
    public void onItemSelect(CallRecordTb model) {
        // In selection mode a tap toggles the check and moves the counter. Otherwise the record is
        // posted as a sticky event before RecordDetailActivity starts, so that screen receives it
        // when it registers.
        if (model.isSelected()) {
            adapter.setCheckedItem(model);
            if (model.isChecked()) {
                selected++;
            } else {
                selected--;
            }
        } else {
            BaseEventBus.getInstance().postSticky(new RecordDetailBus(model));
            Intent intent = new Intent(getActivity(), RecordDetailActivity.class);
            startActivity(intent);
        }
        getMainActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSyncSelect(CallRecordTb model) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFavorite:
                onFavorite();
                resetData();
                break;
            case R.id.btnUpload:
                // Failures in onUpload are only printed, and resetData still runs, so selection
                // mode ends either way.
                try {
                    onUpload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resetData();
                break;
        }
    }


    private void onFavorite() {
        // The loop walks a copy because matching records are removed from list while it runs.
        List<CallRecordTb> tempList = new ArrayList<>();
        tempList.addAll(list);
        for (int i = 0; i < tempList.size(); i++) {
            CallRecordTb model = tempList.get(i);
            Log.i("FavoriteFragment", "onFavorite 259:-------->  " + model.ContactName + " " + model.PhoneNumber + " " + model.isChecked());
            if (model.isChecked()) {
                Log.i("FavoriteFragment", "onFavorite 260:-------->  " + model.toJson());
                // The unfavorite flag is saved to the database before the row is dropped here; the
                // "base:change" broadcast afterwards lets other screens reload.
                model.setFavorite(false);
                model.save();
                list.remove(model);
            }
        }

        Intent intent = new Intent();
        intent.setAction("base:change");
        getMainActivity().sendBroadcast(intent);
    }

    private void onUpload() throws Exception {
        // Uploading needs a stored non-empty user name and the CallRecorderUnlink flag set to
        // true. The premium check then chooses syncAudio2GD or checkGGDA for the checked rows;
        // without those preferences, connectGGDA runs instead.
        if (preferences.contains("CallRecorderUserName") && !TextUtils.isEmpty(preferences.getString("CallRecorderUserName", "")) && preferences.getBoolean("CallRecorderUnlink", false)) {
            if (AppUtils.isPremiumVersion()) {
                getMainActivity().syncAudio2GD(adapter.getCheckedList());
            } else {
                getMainActivity().checkGGDA(adapter.getCheckedList());
            }
        } else {
            getMainActivity().connectGGDA();
        }

    }

    /**
     * Re-sorts with the same order as onInitData, because removals and event updates change the
     * list. It then clears all checks and selections, hides the bar, leaves selection mode and
     * refreshes the menu and the empty-state view.
     */
    private void resetData() {
        Collections.sort(list, new Comparator<CallRecordTb>() {
            public int compare(CallRecordTb o1, CallRecordTb o2) {
                // Records without a time go last.
                if (o1.Time == null || o2.Time == null)
                    return (o1.Time == null ? 1 : 0) - (o2.Time == null ? 1 : 0);
                return o2.Time.compareTo(o1.Time);
            }
        });
        getMainActivity().setChecked(false);
        adapter.setUncheckedAllItem();
        adapter.setUnselectAllItem();
        bottomControl.setVisibility(View.GONE);
        isShowSelection = false;
        getActivity().invalidateOptionsMenu();
        invalidateData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("favorite:change");
        // The receiver is registered on the host activity, and onDestroy removes it again.
        getMainActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getMainActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Because the subscription is sticky, the last posted sync event is also delivered when
     * BaseHomeFragment registers in onStart. Rows equal to a synced record take that record's
     * GoogleAcc value.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEvent(RecordSyncBus event) {
        List<CallRecordTb> list = event.getEventList();
        for (int i = 0; i < adapter.getCallModelList().size(); i++) {
            CallRecordTb model = adapter.getCallModelList().get(i);
            for (int j = 0; j < list.size(); j++) {
                CallRecordTb recordTb = list.get(j);
                if (recordTb.equals(model)) {
                    model.GoogleAcc = recordTb.GoogleAcc;
                }
            }
        }

        resetData();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEvent(RecordDeleteBus event) {
        // Rows equal to any record in the event are removed from the adapter's list.
        List<CallRecordTb> list = event.getEventList();
        // Walked from the end, so a removal does not shift the rows still to visit.
        for (int i = adapter.getCallModelList().size() - 1; i >= 0; i--) {
            CallRecordTb model = adapter.getCallModelList().get(i);
            for (int j = 0; j < list.size(); j++) {
                CallRecordTb recordTb = list.get(j);
                if (recordTb.equals(model)) {
                    Log.i("AllCallsFragment", "onMainEvent 400:-------->  " + model.toJson());
                    adapter.getCallModelList().remove(model);
                }
            }
        }

        resetData();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEvent(RecordFavoriteBus event) {
        // Rows equal to a record in the event take that record's favorite flag; the row is updated
        // in place rather than removed.
        List<CallRecordTb> list = event.getEventList();
        for (int i = 0; i < adapter.getCallModelList().size(); i++) {
            CallRecordTb model = adapter.getCallModelList().get(i);
            for (int j = 0; j < list.size(); j++) {
                CallRecordTb recordTb = list.get(j);
                if (recordTb.equals(model)) {
                    model.setFavorite(recordTb.isFavorite());
                }
            }
        }

        resetData();
    }

    /**
     * This fragment's own postSticky in onItemSelect also reaches this handler while the fragment
     * is registered, so opening a record resets the selection state.
     */
    @Subscribe
    public void onEvent(RecordDetailBus event) {
        resetData();
    }
}

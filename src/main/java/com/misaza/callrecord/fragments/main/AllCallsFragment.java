/*
 * Shows call records in an expandable grouped list and runs a multi-select mode for favoriting,
 * uploading and deleting them. A long press turns selection mode on or off. Taps then check
 * records, while two counters track how many records are checked and how many of those are
 * favorites. The bottom bar buttons act on the adapter's checked list, and resetData then returns
 * the screen to normal mode. Outside changes arrive either as a "base:change" broadcast, which
 * rebuilds the adapter, or as event-bus events whose records are matched by equals and merged in.
 * Favoriting, deleting and every event handler end by broadcasting "favorite:change".
 */
package com.misaza.callrecord.fragments.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misaza.callrecord.App;
import com.misaza.callrecord.fragments.google_drive.RecordDetailActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.adapter.GenreAdapter;
import com.misaza.callrecord.views.custom_view.MyLinearLayoutManager;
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
import com.misaza.callrecord.views.util.expand.GenreDataFactory;
import com.hr.callrecord.free.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllCallsFragment extends BaseHomeFragment implements OnItemLongClickListener, OnItemSelectedListener, OnSyncClickListener, View.OnClickListener {
	
	/**
	 * Rebuilt on every onInitData call, so any reference to an earlier adapter goes stale after a
	 * "base:change" broadcast.
	 */
	private GenreAdapter adapter;
	
	@BindView(R.id.recycler_view)
	RecyclerView recyclerView;
	
	@BindView(R.id.btnFavorite)
	TextView btnFavorite;
	
	@BindView(R.id.btnUpload)
	TextView btnUpload;
	
	@BindView(R.id.btnDelete)
	TextView btnDelete;
	
	@BindView(R.id.bottom_control)
	View bottomControl;
	
	@BindView(R.id.viewNorecord)
	View viewNorecord;
	
	@BindView(R.id.viewMain)
	View viewMain;
	
	@BindView(R.id.tvNorecord)
	TextView tvNorecord;
	
	/**
	 * True while the long-press selection mode is on; it decides which menu items
	 * onCreateOptionsMenu shows.
	 */
	private boolean isShowSelection;
	
	/**
	 * Number of checked records, kept in step by onItemSelect and recomputed by readCheckedCounts.
	 */
	private int selected = 0;
	/**
	 * How many checked records are favorites; any value above zero makes the favorite button show
	 * the unfavorite icon.
	 */
	private int favorite = 0;
	/**
	 * Assigned in onInitData and read by onUpload and validateGGDA for the stored account name.
	 */
	private SharedPreferences preferences;
	
	/**
	 * The filter registered in onCreate admits only this action, so getAction() is not null here.
	 * A match builds a new adapter, dropping checks and expanded groups.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().contains("base:change")) {
				onInitData();
			}
		}
	};
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout comes from getFrameContainer, and views are bound here so that
		// onActivityCreated finds every @BindView field set.
		View root = inflater.inflate(getFrameContainer(), container, false);
		ButterKnife.bind(this, root);
		return root;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onInitData must run before any use of the adapter, including onViewStateRestored, which
		// the framework calls after this method.
		onSetupView();
		onInitData();
		onSetupFont();
	}
	
	private void onSetupFont() {
		Font.ROBOT_REGULAR.apply(getActivity(), tvNorecord);
		Font.ROBOT_REGULAR.apply(getActivity(), btnFavorite);
		Font.ROBOT_REGULAR.apply(getActivity(), btnUpload);
		Font.ROBOT_REGULAR.apply(getActivity(), btnDelete);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		adapter.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The adapter exists here because onActivityCreated, which builds it, runs before this
		// callback.
		adapter.onRestoreInstanceState(savedInstanceState);
	}
	
	public int getFrameContainer() {
		return R.layout.all_calls_fragment;
	}
	
	protected void onSetupView() {
	}
	
	private void onInitData() {
		preferences = this.getMainActivity().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
		// The fragment itself serves as the long-click, selection and sync listener; a fresh
		// adapter means all check and selection state starts cleared.
		adapter = new GenreAdapter(getMainActivity(), GenreDataFactory.makeupGenres(), this, this, this);
		LinearLayoutManager layoutManager = new MyLinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		
		// Expands the first group; a failure is only printed, so the buttons below still get
		// wired.
		try {
			adapter.toggleGroup(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		btnFavorite.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		// A new adapter has nothing checked, so the bottom bar starts hidden.
		bottomControl.setVisibility(View.GONE);
		invalidateData();
	}
	
	private void invalidateData() {
		// With two groups the list is shown and the empty message is hidden; with none it is the
		// reverse.
		viewMain.setVisibility(adapter.getGenreList().size() > 0 ? View.VISIBLE : View.GONE);
		viewNorecord.setVisibility(adapter.getGenreList().size() > 0 ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is rebuilt from scratch each time invalidateOptionsMenu runs after a change in
		// selection.
		menu.clear();
		inflater.inflate(R.menu.all_call_menu, menu);
		if (this.isShowSelection) {
			menu.findItem(R.id.searchView).setVisible(false);
			menu.findItem(R.id.selectedText).setVisible(true);
			menu.findItem(R.id.check_all).setVisible(true);
			menu.findItem(R.id.un_check_all).setVisible(true);
			// With selected at 3, the title reads "3 " followed by the selected string.
			menu.findItem(R.id.selectedText).setTitle(this.selected + " " + getResources().getString(R.string.selected));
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
				startActivity(new Intent(getActivity(), AllCallSearchActivity.class));
				
				break;
			case R.id.check_all:
				adapter.setCheckedAllItem();
				// The counts are read back from the adapter after everything is checked.
				readCheckedCounts();
				this.getMainActivity().invalidateOptionsMenu();
				break;
			case R.id.un_check_all:
				adapter.setUncheckedAllItem();
				// Nothing is checked now, so the counters are zeroed directly instead of being
				// read back.
				this.selected = 0;
				this.favorite = 0;
				validateFavoriteButton();
				this.getMainActivity().invalidateOptionsMenu();
				break;
			
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemLongClick(CallRecordTb model) {
		// All checks are cleared before the pressed record is marked, so counting restarts from
		// this one record.
		adapter.setUncheckedAllItem();
		adapter.setSelectedItem(model);
		// Each long press flips selection mode and tells the main activity the new state.
		if (this.isShowSelection) {
			isShowSelection = false;
			this.getMainActivity().setChecked(false);
		} else {
			isShowSelection = true;
			this.getMainActivity().setChecked(true);
		}
		// The counters reflect only this record: a favorite one gives selected 1 and favorite 1,
		// so the button shows the unfavorite icon.
		if (model.isSelected()) {
			this.selected = 1;
			this.favorite = model.isFavorite() ? 1 : 0;
			this.bottomControl.setVisibility(View.VISIBLE);
		} else {
			this.selected = 0;
			this.favorite = 0;
			this.bottomControl.setVisibility(View.GONE);
		}
		validateFavoriteButton();
		this.getMainActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onItemSelect(CallRecordTb model) {
		// In selection mode a tap toggles the check state, otherwise it opens the record details
		if (model.isSelected()) {
			adapter.setCheckedItem(model);
			// Counts move by one per toggle: checking a favorite when selected is 2 and favorite
			// is 0 gives 3 and 1.
			if (model.isChecked()) {
				if (model.isFavorite()) {
					this.favorite += 1;
				}
				this.selected += 1;
			} else {
				if (model.isFavorite()) {
					this.favorite -= 1;
				}
				this.selected -= 1;
			}
			validateFavoriteButton();
		} else {
			// The record travels as a sticky event, so the detail screen can pick it up after it
			// starts.
			BaseEventBus.getInstance().postSticky(new RecordDetailBus(model));
			Intent intent = new Intent(getActivity(), RecordDetailActivity.class);
			startActivity(intent);
		}
		this.getMainActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Reads the counts of checked records and of favorites among them back from the adapter.
	 */
	private void readCheckedCounts() {
		List<CallRecordTb> checked = adapter.getCheckedList();
		this.selected = checked.size();
		this.favorite = 0;
		// Three checked records of which one is a favorite give selected 3 and favorite 1.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.get(i).isFavorite()) {
				this.favorite += 1;
			}
		}
		validateFavoriteButton();
	}
	
	private void validateFavoriteButton() {
		if (this.favorite > 0) {
			// The icon sits in the top slot, above the text; it offers unfavoriting when at least
			// one checked record is already a favorite.
			btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_unfavorite, 0, 0);
		} else {
			btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_favorite, 0, 0);
		}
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
				// Upload failures are printed and otherwise ignored, and the selection stays as it
				// was.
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
	 * Leaves selection mode and clears checks and selection marks; the counters are not touched
	 * here.
	 */
	private void resetData() {
		adapter.setUncheckedAllItem();
		adapter.setUnselectAllItem();
		this.bottomControl.setVisibility(View.GONE);
		this.isShowSelection = false;
		this.getMainActivity().setChecked(false);
		this.getActivity().invalidateOptionsMenu();
		invalidateData();
	}
	
	private void onFavorite() {
		// The counts are handed to the adapter before resetData clears the checks they describe.
		adapter.setFavoriteItem(selected, favorite);
		this.favorite = 0;
		resetData();
		// Tells any screen listening for "favorite:change" that favorites changed.
		syncFavoriteDatabase();
	}
	
	private void onUpload() throws Exception {
		// Upload needs a non-empty stored user name and the CallRecorderUnlink flag set; otherwise
		// only connectGGDA is called.
		if (preferences.contains("CallRecorderUserName")
				&& !TextUtils.isEmpty(preferences.getString("CallRecorderUserName", ""))
				&& preferences.getBoolean("CallRecorderUnlink", false)) {
			if (App.isDebug) {
				Log.i("AllCallsFragment", "onUpload 317:-------->  ");
			}
			// Both branches receive the same checked list; the premium check only decides which
			// main activity method gets it.
			if (AppUtils.isPremiumVersion()) {
				this.getMainActivity().syncAudio2GD(adapter.getCheckedList());
			} else {
				this.getMainActivity().checkGGDA(adapter.getCheckedList());
			}
		} else {
			if (App.isDebug) {
				Log.i("AllCallsFragment", "onUpload 313:-------->  ");
			}
			this.getMainActivity().connectGGDA();
		}
	}
	
	private void onDelete() {
		// The first dialog states how many records will be deleted; cancelling it does nothing.
		new MaterialDialog.Builder(getActivity()).title(getResources().getString(R.string.delete_confirm))
				.content(this.selected + " " + getResources().getString(R.string.delete_notifi))
				.negativeText(getResources().getString(R.string.cancel))
				.positiveText(getResources().getString(R.string.confirm))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// A second question is asked only when a checked record belongs to the
						// stored account. Both answers end in the local delete, and confirming
						// also passes the list to deleteTree first.
						if (validateGGDA()) {
							new MaterialDialog.Builder(getActivity()).title(getResources().getString(R.string.remove_cloud_confirm))
									.content(getResources().getString(R.string.remove_cloud_confirm_notifi))
									.negativeText(getResources().getString(R.string.cancel))
									.positiveText(getResources().getString(R.string.confirm))
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
											// deleteTree receives the checked list before the
											// local delete removes those items from the adapter.
											getMainActivity().deleteTree(adapter.getCheckedList());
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
		// This must come before resetData, which clears the checks that deleteSelectedItems acts
		// on; the delete event likewise checks records before calling it.
		adapter.deleteSelectedItems();
		resetData();
		syncFavoriteDatabase();
		invalidateData();
		this.bottomControl.setVisibility(View.GONE);
	}
	
	private boolean validateGGDA() {
		boolean isCloud = false;
		List<CallRecordTb> list = adapter.getCheckedList();
		String userName = this.preferences.getString("CallRecorderUserName", "");
		for (int i = 0; i < list.size(); i++) {
			CallRecordTb model = list.get(i);
			// Each account of the comma-separated GoogleAcc is compared whole with the stored user
			// name, and an empty name matches none. Records with a null GoogleAcc never count as
			// cloud records.
			if (model.GoogleAcc != null && ("," + model.GoogleAcc + ",").contains("," + userName + ",")) {
				isCloud = true;
				break;
			}
		}
		return isCloud;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The checks and the bottom bar stay; the flag and counters are dropped here and read back
		// from them in onResume.
		this.isShowSelection = false;
		this.selected = 0;
		this.favorite = 0;
		this.getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Selection mode is recovered from the bottom bar, which onPause leaves as it was.
		this.isShowSelection = this.bottomControl.getVisibility() == View.VISIBLE;
		// The counters are rebuilt from the checked list that survived the pause.
		readCheckedCounts();
		this.getActivity().invalidateOptionsMenu();
	}
	
	private void syncFavoriteDatabase() {
		Intent intent = new Intent();
		// This fragment's receiver listens only for "base:change", so this broadcast does not
		// rebuild its own adapter.
		intent.setAction("favorite:change");
		this.getMainActivity().sendBroadcast(intent);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction("base:change");
		
		// Pairs with the unregister in onDestroy, so the receiver stays registered for the life of
		// the fragment instance.
		this.getMainActivity().registerReceiver(receiver, intentFilter);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			this.getMainActivity().unregisterReceiver(receiver);
		}
	}
	
	
	/**
	 * No thread mode is given, so this runs on the posting thread. Records that match by equals
	 * take the account list and favorite flag from the event's record.
	 */
	@Subscribe
	public void onEvent(RecordDetailBus event) {
		if (App.isDebug) {
			Log.i("AllCallsFragment", "onEvent 357:-------->  " + event.getEvent().toJson());
		}
		for (int i = 0; i < adapter.getArtistList().size(); i++) {
			CallRecordTb recordTb = adapter.getArtistList().get(i);
			if (recordTb.equals(event.getEvent())) {
				recordTb.GoogleAcc = event.getEvent().GoogleAcc;
				recordTb.setFavorite(event.getEvent().isFavorite());
			}
		}
		// Every event handler ends by leaving selection mode and broadcasting the favorite change,
		// even when nothing matched.
		resetData();
		syncFavoriteDatabase();
	}
	
	/**
	 * Sticky, so a sync result posted before registration is still delivered. Only GoogleAcc is
	 * copied to each matching record.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onMainEvent(RecordSyncBus event) {
		List<CallRecordTb> list = event.getEventList();
		
		// Every adapter record is compared with every event record, so the work grows with the
		// product of the two list sizes.
		for (int i = 0; i < adapter.getArtistList().size(); i++) {
			CallRecordTb model = adapter.getArtistList().get(i);
			for (int j = 0; j < list.size(); j++) {
				CallRecordTb recordTb = list.get(j);
				if (recordTb.equals(model)) {
					if (App.isDebug) {
						Log.i("AllCallsFragment", "onMainEvent 378:-------->  " + recordTb.GoogleAcc);
					}
					model.GoogleAcc = recordTb.GoogleAcc;
					if (App.isDebug) {
						Log.i("AllCallsFragment", "onMainEvent 377:-------->  " + model.toJson());
					}
				}
			}
		}
		resetData();
		syncFavoriteDatabase();
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onMainEvent(RecordDeleteBus event) {
		List<CallRecordTb> list = event.getEventList();
		for (int i = 0; i < adapter.getArtistList().size(); i++) {
			CallRecordTb model = adapter.getArtistList().get(i);
			for (int j = 0; j < list.size(); j++) {
				CallRecordTb recordTb = list.get(j);
				if (recordTb.equals(model)) {
					if (App.isDebug) {
						Log.i("AllCallsFragment", "onMainEvent 400:-------->  " + model.toJson());
					}
					// Matches are removed through the same check-then-deleteSelectedItems path as
					// a local delete.
					model.setChecked(true);
					adapter.deleteSelectedItems();
				}
			}
		}
		resetData();
		syncFavoriteDatabase();
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onMainEvent(RecordFavoriteBus event) {
		if (App.isDebug) {
			Log.i("AllCallsFragment", "onMainEvent 429:-------->  ");
		}
		List<CallRecordTb> list = event.getEventList();
		for (int i = 0; i < adapter.getArtistList().size(); i++) {
			CallRecordTb model = adapter.getArtistList().get(i);
			
			for (int j = 0; j < list.size(); j++) {
				CallRecordTb recordTb = list.get(j);
				
				if (recordTb.equals(model)) {
					// Only the favorite flag is copied; the account list stays unchanged.
					model.setFavorite(recordTb.isFavorite());
				}
			}
		}
		
		resetData();
		syncFavoriteDatabase();
	}
}

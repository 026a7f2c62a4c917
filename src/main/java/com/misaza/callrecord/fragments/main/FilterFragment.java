/*
 * Shows five checkboxes that choose which calls a call filter covers, and saves the choice in
 * shared preferences as one comma-joined string. When the activity is created, it registers the
 * box and row listeners, applies the font and then restores the saved choice by checking boxes.
 * Each check goes through onCheckedChanged, which keeps valueFilters, decides which boxes are
 * enabled, writes the preference and recolors the labels. Checking the all-calls box disables the
 * other four, and checking contacts disables favorite and whitelist. The list-item, sync and event
 * callbacks have empty bodies.
 */
package com.misaza.callrecord.fragments.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.events.RecordDetailBus;
import com.misaza.callrecord.views.interfaces.OnItemLongClickListener;
import com.misaza.callrecord.views.interfaces.OnItemSelectedListener;
import com.misaza.callrecord.views.interfaces.OnSyncClickListener;
import com.misaza.callrecord.views.util.CallVerifi;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class FilterFragment extends BaseHomeFragment implements OnItemLongClickListener, OnItemSelectedListener, OnSyncClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    @BindView(R.id.titleFilter)
    TextView titleFilter;

    @BindView(R.id.titleACall)
    TextView titleACall;

    @BindView(R.id.desACall)
    TextView desACall;

    @BindView(R.id.checkACall)
    AppCompatCheckBox checkACall;

    @BindView(R.id.titleUnknown)
    TextView titleUnknows;

    @BindView(R.id.desUnknown)
    TextView desUnknows;

    @BindView(R.id.checkUnknown)
    AppCompatCheckBox checkUnknows;

    @BindView(R.id.titleContact)
    TextView titleContact;

    @BindView(R.id.desContact)
    TextView desContact;

    @BindView(R.id.checkContact)
    AppCompatCheckBox checkContact;

    @BindView(R.id.titleFavorite)
    TextView titleFavorite;

    @BindView(R.id.desFavorite)
    TextView desFavorite;

    @BindView(R.id.checkFavorite)
    AppCompatCheckBox checkFavorite;

    @BindView(R.id.titleWList)
    TextView titleWList;

    @BindView(R.id.desWList)
    TextView desWList;

    @BindView(R.id.checkWList)
    AppCompatCheckBox checkWList;

    @BindView(R.id.viewACall)
    View viewACall;

    @BindView(R.id.viewUnknown)
    View viewUnknown;

    @BindView(R.id.viewContact)
    View viewContact;

    @BindView(R.id.viewFavorite)
    View viewFavorite;

    @BindView(R.id.viewWhiteList)
    View viewWhiteList;

    /**
     * Opened on the "CallRecorderPrefs" file in onInitData, together with the editor below, which
     * is created once and reused for every write in onCheckedChanged.
     */
    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    /**
     * The last joined selection; the ALLCALL default is overwritten both on load and after each
     * box change.
     */
    private String filter = CallVerifi.ALLCALL.toString();

    /**
     * Selected values in the order their boxes became checked; onCheckedChanged joins this list
     * into filter, so its order is the stored order.
     */
    private ArrayList<String> valueFilters = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        final View root = inflater.inflate(getFrameContainer(), container, false);
        // Fills every @BindView field; nothing below may touch a view before this runs.
        ButterKnife.bind(this, root);
        return root;
    }

    private int getFrameContainer() {
        return R.layout.filter_fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Listeners must be set before onInitData checks boxes, so that restoring routes through
        // onCheckedChanged and rebuilds valueFilters and the enabled states; in the reverse order
        // the list would stay empty and every box would stay enabled.
        onSetupView();
        onSetupFont();
        // Runs last, and sets the editor before its first setChecked call, because that call
        // already triggers a write in onCheckedChanged.
        onInitData();
    }

    private void onInitData() {
        preferences = getActivity().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // The boxes of a new view start unchecked, so the values are gathered again.
        valueFilters.clear();

        // On a first run the key is absent, so only ALL CALLS is checked; that check also writes
        // the key.
        if (preferences.contains("CallRecorderFilter")) {
            filter = preferences.getString("CallRecorderFilter", CallVerifi.ALLCALL.toString());
            // A stored empty string (every box unchecked) splits into one empty token that matches
            // no constant, so no box is checked and valueFilters stays empty.
            String[] arrs = filter.split(",");
            // Tokens are applied in stored order, so values are re-added to valueFilters in that
            // same order and the rewritten string comes out unchanged.
            for (int i = 0; i < arrs.length; i++) {
                if (arrs[i].equals(CallVerifi.ALLCALL.toString()))
                    checkACall.setChecked(true);
                else if (arrs[i].equals(CallVerifi.UNKNOWN.toString()))
                    checkUnknows.setChecked(true);
                else if (arrs[i].equals(CallVerifi.CONTACTS.toString()))
                    checkContact.setChecked(true);
                else if (arrs[i].equals(CallVerifi.FAVORITE.toString()))
                    checkFavorite.setChecked(true);
                else if (arrs[i].equals(CallVerifi.WHITELIST.toString()))
                    checkWList.setChecked(true);
            }
        } else {
            filter = CallVerifi.ALLCALL.toString();
            checkACall.setChecked(true);
        }
    }

    private void onSetupFont() {
        Font.ROBOT_REGULAR.apply(getActivity(), titleFilter);
        Font.ROBOT_REGULAR.apply(getActivity(), titleACall);
        Font.ROBOT_REGULAR.apply(getActivity(), desACall);

        Font.ROBOT_REGULAR.apply(getActivity(), titleUnknows);
        Font.ROBOT_REGULAR.apply(getActivity(), desUnknows);

        Font.ROBOT_REGULAR.apply(getActivity(), titleContact);
        Font.ROBOT_REGULAR.apply(getActivity(), desContact);

        Font.ROBOT_REGULAR.apply(getActivity(), titleFavorite);
        Font.ROBOT_REGULAR.apply(getActivity(), desFavorite);

        Font.ROBOT_REGULAR.apply(getActivity(), titleWList);
        Font.ROBOT_REGULAR.apply(getActivity(), desWList);
    }

    /**
     * Labels of enabled boxes get colorGrey and those of disabled boxes colorGreyDark; the ALL
     * CALLS labels are left alone because that box is never disabled here.
     */
    private void verifiCallFilter() {
        titleUnknows.setTextColor(checkUnknows.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));
        desUnknows.setTextColor(checkUnknows.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));

        titleContact.setTextColor(checkContact.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));
        desContact.setTextColor(checkContact.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));

        titleFavorite.setTextColor(checkFavorite.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));
        desFavorite.setTextColor(checkFavorite.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));

        titleWList.setTextColor(checkWList.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));
        desWList.setTextColor(checkWList.isEnabled() ? getResources().getColor(R.color.colorGrey) : getResources().getColor(R.color.colorGreyDark));
    }

    protected void onSetupView()

    {
        // One listener and one click handler serve all five boxes and rows; both switch on the
        // view id.
        checkACall.setOnCheckedChangeListener(this);
        checkUnknows.setOnCheckedChangeListener(this);
        checkContact.setOnCheckedChangeListener(this);
        checkFavorite.setOnCheckedChangeListener(this);
        checkWList.setOnCheckedChangeListener(this);

        viewACall.setOnClickListener(this);
        viewUnknown.setOnClickListener(this);
        viewContact.setOnClickListener(this);
        viewFavorite.setOnClickListener(this);
        viewWhiteList.setOnClickListener(this);
    }

    @Override
    public void onItemLongClick(CallRecordTb model) {

    }

    @Override
    public void onItemSelect(CallRecordTb model) {

    }

    @Override
    public void onSyncSelect(CallRecordTb model) {

    }

    /**
     * One handler for all five boxes; isChecked is the new checked state. It fires for user taps
     * and for programmatic setChecked, but not when the state is unchanged, so each value is added
     * once per transition to checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.checkACall:
                // Checking ALL CALLS disables the other boxes but does not uncheck them, so their
                // values stay listed. For example, with Contacts checked first, the list becomes
                // [CONTACTS, ALLCALL] and is stored in that order.
                if (isChecked) {
                    valueFilters.add(CallVerifi.ALLCALL.toString());
                    checkUnknows.setEnabled(false);
                    checkContact.setEnabled(false);
                    checkFavorite.setEnabled(false);
                    checkWList.setEnabled(false);
                } else {
                    // When ALL CALLS is unchecked, the enabled states are restored by the contacts
                    // rule: favorite and whitelist stay disabled while Contacts is checked.
                    if (checkContact.isChecked()) {
                        checkUnknows.setEnabled(true);
                        checkContact.setEnabled(true);
                        checkFavorite.setEnabled(false);
                        checkWList.setEnabled(false);
                    } else {
                        checkUnknows.setEnabled(true);
                        checkContact.setEnabled(true);
                        checkFavorite.setEnabled(true);
                        checkWList.setEnabled(true);
                    }
                    // Removes only the first match; break stops the loop before the index shift
                    // caused by remove matters. A value is added only when its box changes to
                    // checked, so one match is expected.
                    for (int i = 0; i < valueFilters.size(); i++) {
                        if (valueFilters.get(i).equals(CallVerifi.ALLCALL.toString())) {
                            valueFilters.remove(i);
                            break;
                        }
                    }
                }
                break;

            case R.id.checkUnknown:
                if (isChecked) {
                    valueFilters.add(CallVerifi.UNKNOWN.toString());
                } else {
                    for (int i = 0; i < valueFilters.size(); i++) {
                        if (valueFilters.get(i).equals(CallVerifi.UNKNOWN.toString())) {
                            valueFilters.remove(i);
                            break;
                        }
                    }
                }

                break;

            case R.id.checkContact:
                if (isChecked) {
                    // Contacts excludes favorite and whitelist by disabling them; any checked
                    // state they already have, and their listed values, are kept.
                    valueFilters.add(CallVerifi.CONTACTS.toString());
                    checkFavorite.setEnabled(false);
                    checkWList.setEnabled(false);
                } else {
                    for (int i = 0; i < valueFilters.size(); i++) {
                        if (valueFilters.get(i).equals(CallVerifi.CONTACTS.toString())) {
                            valueFilters.remove(i);
                            break;
                        }
                    }
                    // Unchecking Contacts enables both again.
                    checkFavorite.setEnabled(true);
                    checkWList.setEnabled(true);
                }
                break;

            case R.id.checkFavorite:
                if (isChecked) {
                    valueFilters.add(CallVerifi.FAVORITE.toString());
                } else {
                    for (int i = 0; i < valueFilters.size(); i++) {
                        if (valueFilters.get(i).equals(CallVerifi.FAVORITE.toString())) {
                            valueFilters.remove(i);
                            break;
                        }
                    }
                }
                break;

            case R.id.checkWList:
                if (isChecked) {
                    valueFilters.add(CallVerifi.WHITELIST.toString());
                } else {
                    for (int i = 0; i < valueFilters.size(); i++) {
                        if (valueFilters.get(i).equals(CallVerifi.WHITELIST.toString())) {
                            valueFilters.remove(i);
                            break;
                        }
                    }
                }
                break;
        }

        // Joins with a comma between entries and none trailing: three values give "A,B,C", one
        // gives "A", and none gives "".
        filter = "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < valueFilters.size(); i++) {
            if (i < valueFilters.size() - 1) {
                builder.append(valueFilters.get(i).toString() + ",");
            } else {
                builder.append(valueFilters.get(i).toString());
            }
        }
        filter = builder.toString();

        editor.putString("CallRecorderFilter", filter);
        // commit writes synchronously on the UI thread, so the value is on disk before this
        // handler returns.
        editor.commit();

        // Runs after every change, because any case above may have changed which boxes are
        // enabled.
        verifiCallFilter();
    }

    @Subscribe
    public void onEvent(RecordDetailBus event) {

    }

    @Override
    public void onClick(View view) {
        // Tapping a row works like tapping its box; setChecked fires onCheckedChanged only if the
        // state actually changes.
        switch (view.getId()) {
            case R.id.viewACall:
                // ALL CALLS is always toggled, with no enabled check.
                checkACall.setChecked(checkACall.isChecked() ? false : true);
                break;

            case R.id.viewUnknown:
                // Disabled rows are ignored, so a tap on a row cannot get around the exclusions
                // set in onCheckedChanged.
                if (checkUnknows.isEnabled())
                    checkUnknows.setChecked(checkUnknows.isChecked() ? false : true);
                break;

            case R.id.viewContact:
                if (checkContact.isEnabled())
                    checkContact.setChecked(checkContact.isChecked() ? false : true);
                break;

            case R.id.viewFavorite:
                if (checkFavorite.isEnabled())
                    checkFavorite.setChecked(checkFavorite.isChecked() ? false : true);
                break;

            case R.id.viewWhiteList:
                // This row never toggles its box; it opens ContactFilterActivity, and only when
                // the whitelist box is both enabled and checked.
                if (checkWList.isEnabled()) {
                    if (checkWList.isChecked()) {
                        Intent intent = new Intent(getMainActivity(), ContactFilterActivity.class);
                        getMainActivity().startActivity(intent);
                    }
                }
                break;
        }
    }
}

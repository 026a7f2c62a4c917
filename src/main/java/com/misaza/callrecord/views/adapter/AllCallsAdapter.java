/*
 * Shows call recordings in a RecyclerView, one row per record with name, date, duration, avatar,
 * sync status, favorite star and an optional banner ad. Two list references are kept: the full
 * list given to the constructor, which the filter searches, and the displayed list, which the
 * filter replaces and which every bind, count and bulk check operation reads. Checked, selected
 * and favorite flags live on the record objects themselves, so they survive a filter pass because
 * both lists hold the same objects. Taps go to the listeners passed in, and the signed-in account
 * name comes from the shared preferences opened in the constructor.
 */
package com.misaza.callrecord.views.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.misaza.callrecord.App;
import com.misaza.callrecord.fragments.main.BaseCallSearchActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.interfaces.OnItemLongClickListener;
import com.misaza.callrecord.views.interfaces.OnItemSelectedListener;
import com.misaza.callrecord.views.interfaces.OnSyncClickListener;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Font;
import com.misaza.callrecord.views.util.Util;
import com.hr.callrecord.free.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class AllCallsAdapter extends RecyclerView.Adapter<AllCallsAdapter.MyViewHolder> implements Filterable {
    private Context mContext;
    /**
     * Full, unfiltered list that the filter searches; it is assigned only in the constructor.
     */
    private List<CallRecordTb> callFilterList;
    /**
     * List currently shown. It starts as the same object as the full list and is swapped for each
     * filter result, so adapter positions index this list, not the full one.
     */
    private List<CallRecordTb> callModelList;
    private CallRecordFilter recordFilter;
    private OnItemSelectedListener onItemSelectedListener = null;
    private OnItemLongClickListener longClickListener = null;
    private OnSyncClickListener onSyncClickListener = null;
    private SharedPreferences preferences;

    /**
     * Holds one row's views. Fonts are applied once here, while bindView refreshes all content
     * each time a recycled holder is rebound.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView callTime, callDuration, callName, tickerName;
        public ImageView avatar;
        public ImageView imgCheck;
        public View contact_layout, viewSync;
        public ImageView imgSync, imgCallType;
        public AdView adsView;

        public MyViewHolder(View view) {
            super(view);
            callTime = (TextView) view.findViewById(R.id.callTime);
            callDuration = (TextView) view.findViewById(R.id.callDuration);
            callName = (TextView) view.findViewById(R.id.callName);
            tickerName = (TextView) view.findViewById(R.id.tickerName);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            imgCheck = (ImageView) view.findViewById(R.id.imgCheck);
            imgSync = (ImageView) view.findViewById(R.id.imgSync);
            contact_layout = view.findViewById(R.id.contact_layout);
            viewSync = view.findViewById(R.id.viewSync);
            imgCallType = (ImageView) view.findViewById(R.id.imgCallType);
            adsView =(AdView) view.findViewById(R.id.adsView);
            Font.ROBOT_REGULAR.apply(mContext, callTime);
            Font.ROBOT_REGULAR.apply(mContext, tickerName);
            Font.ROBOT_REGULAR.apply(mContext, callName);
        }

        public void bindView(int position) throws ParseException {
            // The position indexes the displayed list, so after filtering it follows the filtered
            // order.
            final CallRecordTb model = callModelList.get(position);
            callName.setText(FileHelper.getName(model.ContactName));

            // This stays empty when the stored time is missing or cannot be parsed.
            String date = "";
            try {
                date = AppUtils.convertDate(model.Time);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callTime.setText(date);

            // Duration is read again from the recording file on every bind and written back onto
            // the record object, replacing any stored value.
            model.Duration = AppUtils.getFileDuration(model.FilePath);
            callDuration.setText(Util.milliSecondsToTimer(model.Duration));

            String ticker = FileHelper.getName(model.ContactName).trim();
            // With a photo path the circle-cropped photo is shown. Without one, a default account
            // icon is shown when the contact name contains the name FileHelper derives from it;
            // otherwise the first letter of that name replaces the avatar.
            if (!TextUtils.isEmpty(model.PhotoPath)) {
                tickerName.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);

                Glide.with(App.getInstance().getBaseContext())
                        .load(model.PhotoPath)
                        .bitmapTransform(new CropCircleTransformation(App.getInstance().getBaseContext()))
                        .into(avatar);
            } else if (TextUtils.isEmpty(model.PhotoPath)) {

                if(model.ContactName.contains(FileHelper.getName(model.ContactName))) {
                    tickerName.setVisibility(View.GONE);
                    avatar.setVisibility(View.VISIBLE);

                    Glide.with(App.getInstance().getBaseContext())
                            .load(R.mipmap.ic_account_circle)
                            .bitmapTransform(new CropCircleTransformation(App.getInstance().getBaseContext()))
                            .into(avatar);
                }else{
                    tickerName.setVisibility(View.VISIBLE);
                    avatar.setVisibility(View.GONE);

                    tickerName.setText(ticker.isEmpty() ? "" : ticker.substring(0, 1).toUpperCase());
                }

            }

            // Ticker text is set on every path, even when it stays hidden behind the avatar, so a
            // recycled holder does not keep another contact's letter.
            tickerName.setText(ticker.isEmpty() ? "" : ticker.substring(0, 1).toUpperCase());

            // Check marks appear only in selection mode, where the sync area below is hidden
            // instead.
            imgCheck.setVisibility(model.isSelected() ? View.VISIBLE : View.GONE);
            imgCheck.setImageResource(model.isChecked() ? R.drawable.ic_check_circle : R.drawable.ic_uncheck_circle);

            if (model.GoogleAcc != null && model.GoogleAcc.contains(preferences.getString("CallRecorderUserName", ""))) {
            }

            viewSync.setVisibility(model.isSelected() ? View.GONE : View.VISIBLE);

            if (model.GoogleAcc != null && model.GoogleAcc.length() > 0) {

                // GoogleAcc holds comma-separated account names. For example, "a@x,b@y" splits
                // into two entries, which checkSyncGD joins back together.
                String[] googleAcc = model.GoogleAcc.split(",");
                imgSync.setImageResource(checkSyncGD(googleAcc) ? R.drawable.cloud_done : R.drawable.cloud_off);
            } else {
                imgSync.setImageResource(R.drawable.cloud_off);
            }

            if (model.isFavorite()) {
                callName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_star_border, 0);
            } else {
                callName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The click and long-click listeners are called without a null check, so both must be
            // supplied to the constructor; only the sync listener may be null.
            contact_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelectedListener.onItemSelect(model);
                }
            });

            contact_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    longClickListener.onItemLongClick(model);
                    return true;
                }
            });

            imgSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (onSyncClickListener != null) {
                        onSyncClickListener.onSyncSelect(model);
                    }
                }
            });

            // Call direction comes from the stored contact name: a name containing "_OUT" gets the
            // outgoing icon, and any other name gets the incoming icon.
            imgCallType.setImageResource(model.ContactName.contains("_OUT")?R.mipmap.ic_outgoingcall:R.mipmap.ic_incommingcall);

            // Banners are skipped in the premium version and when the adapter runs inside a
            // BaseCallSearchActivity.
            if(!AppUtils.isPremiumVersion()&& !(mContext instanceof BaseCallSearchActivity)){

                // With 20 rows, banners show at positions 0, 7 and 14; with 5 rows, only position
                // 4 gets one. Visibility is set on every bind, which hides a banner left over on a
                // recycled row.
                if(callModelList.size()>7 ){
                    adsView.setVisibility(position%7==0?View.VISIBLE:View.GONE);
                }else{
                    adsView.setVisibility(position==callModelList.size()-1?View.VISIBLE:View.GONE);
                }

                // A new ad request is built and loaded each time a row with a visible banner is
                // bound.
                if (adsView.getVisibility() == View.VISIBLE) {
                    // Request for Ads
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();

                    // Load ads into Banner Ads
                    adsView.loadAd(adRequest);
                }
            }

        }
    }

    /**
     * One list object becomes both the full and the displayed list, so until a filter runs,
     * changes to the caller's list appear here after a notify.
     */
    public AllCallsAdapter(Context mContext, List<CallRecordTb> callModelList, OnItemSelectedListener onItemSelectedListener, OnItemLongClickListener longClickListener, OnSyncClickListener onSyncClickListener) {
        this.mContext = mContext;
        this.callFilterList = callModelList;
        this.callModelList = callModelList;
        this.onItemSelectedListener = onItemSelectedListener;
        this.longClickListener = longClickListener;
        this.onSyncClickListener = onSyncClickListener;
        // Preferences file that checkSyncGD reads for the signed-in account name.
        preferences = mContext.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.all_call_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Any exception from binding is only printed. The row then keeps whatever a recycled holder
        // last showed.
        try {

            holder.bindView(position);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the displayed list, so a filter changes the row count.
        return callModelList.size();
    }

    /**
     * Toggles the checked flag on every displayed record equal to the given one, then redraws all
     * rows. Nothing happens while the displayed list is null.
     */
    public void setCheckedItem(CallRecordTb model) {
        if (callModelList != null) {
            for (int i = 0; i < callModelList.size(); i++) {
                CallRecordTb prsModel = callModelList.get(i);
                if (prsModel.equals(model)) {
                    prsModel.setChecked(!prsModel.isChecked());
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Works on the displayed list only, so records hidden by an active filter keep their checked
     * flag.
     */
    public void setUncheckedAllItem() {
        for (int i = 0; i < callModelList.size(); i++) {
            CallRecordTb prsModel = callModelList.get(i);
            prsModel.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * With a filter active, only visible rows become checked, and getCheckedList then returns
     * exactly those rows.
     */
    public void setcheckedAllItem() {
        for (int i = 0; i < callModelList.size(); i++) {
            CallRecordTb prsModel = callModelList.get(i);
            prsModel.setChecked(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Flips selection mode on every displayed record, then sets the tapped record's checked flag
     * to its new selected state. Entering the mode from all unselected makes every row selected
     * and checks only the tapped one. Leaving the mode unchecks the tapped one, while the others
     * keep their flag.
     */
    public void setSelectedItem(CallRecordTb model) {
        if (callModelList != null) {
            for (int i = 0; i < callModelList.size(); i++) {
                CallRecordTb prsModel = callModelList.get(i);
                prsModel.setSelected(!prsModel.isSelected());
                if (prsModel.equals(model)) {

                    prsModel.setChecked(prsModel.isSelected());
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Clears selection mode without touching checked flags. The redraw runs even when the list is
     * null.
     */
    public void setUnselectAllItem() {
        if (callModelList != null) {
            for (int i = 0; i < callModelList.size(); i++) {
                CallRecordTb prsModel = callModelList.get(i);

                prsModel.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles the favorite flag on matching records and saves each one. No redraw is requested, so
     * the star changes only when the row is next bound.
     */
    public void setFavoriteItem(CallRecordTb model) {
        if (callModelList != null) {
            for (int i = 0; i < callModelList.size(); i++) {
                CallRecordTb prsModel = callModelList.get(i);
                if (prsModel.equals(model)) {
                    Log.i("AllCallsAdapter :", " setFavoriteItem: 142 -------->" + prsModel.toJson());
                    prsModel.setFavorite(!prsModel.isFavorite());
                    prsModel.save();
                }
            }
        }
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created on first use and reused for every later query.
        if (recordFilter == null) {
            recordFilter = new CallRecordFilter();
        }
        return recordFilter;
    }

    /**
     * Collects checked records from the displayed list in display order, so a checked record
     * hidden by a filter is left out.
     */
    public List<CallRecordTb> getCheckedList() {
        List<CallRecordTb> selected = new ArrayList<>();
        for (int i = 0; i < callModelList.size(); i++) {
            CallRecordTb model = callModelList.get(i);
            if (model.isChecked()) {
                selected.add(model);
            }
        }
        return selected;
    }

    /**
     * Returns the displayed list itself, not a copy, so any edits the caller makes change what the
     * adapter shows.
     */
    public List<CallRecordTb> getCallModelList() {
        return callModelList;
    }

    private class CallRecordFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Android's Filter runs this on a worker thread. The query is accent-stripped, trimmed
            // and uppercased, then matched as a substring of each record's derived name, which is
            // stripped and uppercased the same way. For example, "an " becomes "AN" and matches a
            // derived name reading "DANIEL".
            String contact = constraint != null ? AppUtils.removeAccent(constraint.toString()) : "";

            // The length test uses the untrimmed query. A query of only spaces therefore takes
            // this branch, and because every string contains the empty trimmed query, it returns
            // every record in a new list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<CallRecordTb> filterList = new ArrayList<CallRecordTb>();
                for (int i = 0; i < callFilterList.size(); i++) {

                    CallRecordTb model = callFilterList.get(i);
                    String fullName = AppUtils.removeAccent(FileHelper.getName(model.ContactName.trim()).toUpperCase());
                    if (fullName.contains(contact.trim().toUpperCase())) {
                        filterList.add(model);

                    }
                }
                results.count = filterList.size();
                results.values = filterList;


            } else {
                // An empty or null query yields the full list object itself, which restores the
                // unfiltered view.
                results.count = callFilterList.size();
                results.values = callFilterList;
            }
            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The result replaces the displayed list and all rows are
            // redrawn.
            callModelList = (ArrayList<CallRecordTb>) results.values;

            notifyDataSetChanged();
        }
    }

    // True when the signed-in account is among the accounts the record was synced to
    private boolean checkSyncGD(String[] listAccName) {
        // Joining the split parts with commas rebuilds the account string. The test below matches
        // the user name between commas, so only a whole account name counts.
        String name = "";
        for (int i = 0; i < listAccName.length; i++) {
            if (i == 0) {
                name = listAccName[0];
            } else {
                name += "," + listAccName[i];
            }

        }

        // For the stored value "a@x,b@y", this tests ",a@x,b@y," for the user name wrapped in
        // commas: "b@y" matches, while "y" does not.
        return ("," + name + ",").contains("," + preferences.getString("CallRecorderUserName", "") + ",");
    }
}

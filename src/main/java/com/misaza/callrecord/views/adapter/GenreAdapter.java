/*
 * Backs an expandable list in which each Genre group shows a header row and each child row shows
 * one CallRecordTb. It also lets the screen select, check, favorite and delete those records. The
 * constructor flattens every group's items into artistList. The bulk selection, check and favorite
 * methods walk artistList, while deletion and getCheckedList walk genreList instead. Row clicks,
 * long clicks and sync-icon clicks go to the three listeners given at construction, and bulk
 * changes end with notifyDataSetChanged so rows are rebound from the record flags.
 */
package com.misaza.callrecord.views.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.misaza.callrecord.App;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.interfaces.OnItemLongClickListener;
import com.misaza.callrecord.views.interfaces.OnItemSelectedListener;
import com.misaza.callrecord.views.interfaces.OnSyncClickListener;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Util;
import com.misaza.callrecord.views.util.expand.ArtistViewHolder;
import com.misaza.callrecord.views.util.expand.Genre;
import com.misaza.callrecord.views.util.expand.GenreViewHolder;
import com.hr.callrecord.free.R;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class GenreAdapter extends ExpandableRecyclerViewAdapter<GenreViewHolder, ArtistViewHolder> {

    OnItemLongClickListener onItemLongClickListener;
    OnItemSelectedListener onItemSelectedListener;
    OnSyncClickListener onSyncClickListener;
    /**
     * Filled once in the constructor. Records that deleteSelectedItems later removes from their
     * groups stay in this list, which is why they carry a deleted flag.
     */
    List<CallRecordTb> artistList = new ArrayList<>();
    List<Genre> genreList = new ArrayList<>();
    private SharedPreferences preferences;
    private AppCompatActivity activity;


    public GenreAdapter(AppCompatActivity activity, List<Genre> genres, OnItemLongClickListener onItemLongClickListener,
                        OnItemSelectedListener onItemSelectedListener, OnSyncClickListener onSyncClickListener) {
        super(genres);
        this.onItemLongClickListener = onItemLongClickListener;
        this.onItemSelectedListener = onItemSelectedListener;
        this.onSyncClickListener = onSyncClickListener;
        genreList = genres;
        // Same preferences file that CallReceiver reads; here only the CallRecorderUserName entry
        // is used, and only to pick the sync icon.
        this.preferences = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);

        // Copies references, so a flag changed through artistList is the same flag the groups'
        // rows read when bound.
        for (int i = 0; i < genres.size(); i++) {

            artistList.addAll(genres.get(i).getItems());
        }
        this.activity = activity;
    }

    @Override
    public GenreViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_genre, parent, false);
        return new GenreViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(GenreViewHolder holder, int flatPosition, ExpandableGroup group) {
        // A ParseException is only logged; if the title setter throws, the total is not set.
        try {
            holder.setGenreTitle(group);
            holder.setTvTimeTotal(group);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArtistViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_call_item, parent, false);
        return new ArtistViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(ArtistViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // childIndex indexes this group's own item list, not artistList.
        final CallRecordTb model = ((Genre) group).getItems().get(childIndex);
        holder.callName.setText(FileHelper.getName(model.ContactName));
        String time = "";
        // On a parse failure the time text stays empty.
        try {
            time = AppUtils.convertDate(model.Time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.callTime.setText(time);
        holder.callDuration.setText(Util.milliSecondsToTimer(model.Duration));
        if (!TextUtils.isEmpty(model.PhotoPath)) {
            holder.tickerName.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            Glide.with(App.getInstance().getBaseContext())
                    .load(model.PhotoPath)
                    .bitmapTransform(new CropCircleTransformation(App.getInstance().getBaseContext()))
                    .into(holder.avatar);
        } else if (TextUtils.isEmpty(model.PhotoPath)) {
            // When the name from FileHelper.getName occurs inside ContactName, a circular default
            // icon is shown. Otherwise the first letter of that trimmed name, upper-cased,
            // replaces the avatar: " anna" gives "A", and a blank name gives an empty ticker.
            if (model.ContactName.contains(FileHelper.getName(model.ContactName))) {
                holder.tickerName.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.VISIBLE);
                Glide.with(App.getInstance().getBaseContext())
                        .load(R.mipmap.ic_account_circle)
                        .bitmapTransform(new CropCircleTransformation(App.getInstance().getBaseContext()))
                        .into(holder.avatar);
            } else {
                holder.tickerName.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.GONE);
                String ticker = FileHelper.getName(model.ContactName).trim();
                holder.tickerName.setText(ticker.isEmpty() ? "" : ticker.substring(0, 1).toUpperCase());
            }
        }

        // The check icon is visible only while the record is in selection mode, and its image
        // reflects the checked flag.
        holder.imgCheck.setVisibility(model.isSelected() ? View.VISIBLE : View.GONE);
        holder.imgCheck.setImageResource(
                (model.isChecked()
                        ? R.drawable.ic_check_circle
                        : R.drawable.ic_uncheck_circle
                ));

        if (model.GoogleAcc != null && model.GoogleAcc.contains(preferences.getString("CallRecorderUserName", ""))) {

        }

        // The sync control is shown only outside selection mode, the reverse of the check icon.
        holder.viewSync.setVisibility(model.isSelected() ? View.GONE : View.VISIBLE);

        // A non-empty account list gets the done cloud only when checkSyncGD finds the stored user
        // name among its entries; a null or empty list gets the off cloud.
        if (model.GoogleAcc != null && model.GoogleAcc.length() > 0) {
            String[] accounts = model.GoogleAcc.split(",");
            holder.imgSync.setImageResource(checkSyncGD(accounts) ? R.drawable.cloud_done : R.drawable.cloud_off);
        } else {
            holder.imgSync.setImageResource(R.drawable.cloud_off);
        }

        if (model.isFavorite()) {
            holder.callName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_star_border, 0);
        } else {
            holder.callName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The listeners capture this row's record, so each rebind attaches listeners that carry
        // the newly bound record.
        holder.contact_layout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemSelectedListener.onItemSelect(model);
                    }
                }
        );

        holder.contact_layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemLongClickListener.onItemLongClick(model);
                return true;
            }
        });

        holder.imgSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no sync listener, tapping the icon does nothing.
                if (onSyncClickListener != null) {
                    onSyncClickListener.onSyncSelect(model);
                }
            }
        });

        // Direction comes from the _OUT marker in ContactName: present means outgoing, absent
        // means incoming.
        holder.imgCallType.setImageResource(
                model.ContactName.contains("_OUT") ?
                        R.mipmap.ic_outgoingcall :
                        R.mipmap.ic_incommingcall
        );
        // Hides the row content for records flagged deleted.
        holder.contact_layout.setVisibility(model.isDeleted() ? View.GONE : View.VISIBLE);
        if (!AppUtils.isPremiumVersion()) {
            // Ad placement uses the flat position across headers and children. With more than
            // seven records, rows at flat positions 0, 7, 14 and so on show the ad. With five
            // records, only the row at flat position 4 does. Ads load only into visible ad views.
            if (artistList.size() > 7) {
                holder.adsView.setVisibility(flatPosition % 7 == 0 ? View.VISIBLE : View.GONE);
            } else {
                holder.adsView.setVisibility(flatPosition == artistList.size() - 1 ? View.VISIBLE : View.GONE);
            }
            if (holder.adsView.getVisibility() == View.VISIBLE) {
                AdRequest adRequest = new AdRequest.Builder().build();
                holder.adsView.loadAd(adRequest);
            }
        }
    }

    /**
     * Flips the selected flag of every record, so selection mode turns on or off for all rows at
     * once. The record equal to obj gets its checked flag set to its new selected value. For
     * example, starting with all rows unselected and obj A, every row becomes selected and A
     * becomes checked; leaving the mode unchecks A.
     */
    public void setSelectedItem(CallRecordTb obj) {
        if (artistList != null) {
            for (int i = 0; i < artistList.size(); i++) {
                CallRecordTb model = artistList.get(i);
                model.setSelected(!model.isSelected());

                if (model.equals(obj)) {
                    model.setChecked(model.isSelected());
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Checked flags are left as they are; only selection mode is turned off, and the refresh
     * happens even if the loop is skipped.
     */
    public void setUnselectAllItem() {
        if (artistList != null) {
            for (int i = 0; i < artistList.size(); i++) {
                CallRecordTb model = artistList.get(i);
                model.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles checked on each record equal to obj; if none is equal, nothing changes but the list
     * still refreshes.
     */
    public void setCheckedItem(CallRecordTb obj) {
        if (artistList != null) {
            for (int i = 0; i < artistList.size(); i++) {
                CallRecordTb model = artistList.get(i);
                if (model.equals(obj)) {
                    model.setChecked(!model.isChecked());
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Walks artistList, so deleted records that remain there are unchecked as well.
     */
    public void setUncheckedAllItem() {
        for (int i = 0; i < artistList.size(); i++) {
            CallRecordTb model = artistList.get(i);
            model.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Deleted records still in artistList are checked too; setFavoriteItem skips them, and
     * getCheckedList never sees them because it reads the groups.
     */
    public void setCheckedAllItem() {
        for (int i = 0; i < artistList.size(); i++) {
            CallRecordTb model = artistList.get(i);
            model.setChecked(true);
        }
        notifyDataSetChanged();
    }

    /**
     * With type 1, each checked record's favorite flag is flipped on its own. With any other type,
     * all checked records get the same value: cleared when fav > 0, set otherwise. Each change is
     * saved right away. Deleted records are skipped.
     */
    public void setFavoriteItem(int type, int fav) {
        if (artistList != null) {
            if (type == 1) {
                for (int i = 0; i < artistList.size(); i++) {
                    CallRecordTb model = artistList.get(i);
                    if (model.isChecked() && !model.isDeleted()) {
                        model.setFavorite(!model.isFavorite());
                        // update db
                        model.save();
                    }
                }
            } else {
                // With fav 3, every checked, undeleted record becomes not favorite; with fav 0 or
                // less, they all become favorite.
                for (int i = 0; i < artistList.size(); i++) {
                    CallRecordTb model = artistList.get(i);
                    if (model.isChecked() && !model.isDeleted()) {
                        if (fav > 0) {
                            model.setFavorite(false);
                        } else {
                            model.setFavorite(true);
                        }
                        // update db
                        model.save();
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Works on copies of genreList and of each group's items, so removing a record or a group does
     * not shift the indexes being walked. Each checked record is removed from the database, from
     * its group and from storage. Empty groups are then dropped, and clearing selection mode
     * refreshes the list.
     */
    public void deleteSelectedItems() {
        List<Genre> tempList = new ArrayList<>();
        tempList.addAll(genreList);
        for (int i = 0; i < tempList.size(); i++) {
            Genre genre = tempList.get(i);
            List<CallRecordTb> callRecordTbs = new ArrayList<>();
            callRecordTbs.addAll(genre.getItems());

            for (int j = 0; j < callRecordTbs.size(); j++) {
                CallRecordTb recordTb = callRecordTbs.get(j);
                if (recordTb.isChecked()) {
                    // delete from local database
                    CallRecordTb model = CallRecordTb.findById(CallRecordTb.class, recordTb.getId());
                    model.delete();

                    genre.getItems().remove(recordTb);
                    // It stays in artistList, so it is marked to be left out of later saves.
                    recordTb.setDeleted(true);

                    // delete on storage
                    FileHelper.deleteFile(recordTb.FilePath);
                }
            }
        }

        // Runs after all removals, so a group whose records were all checked, say two of two, is
        // dropped here.
        for (int i = 0; i < tempList.size(); i++) {
            Genre genre = tempList.get(i);
            if (genre.getItemCount() == 0) {
                genreList.remove(genre);
            }
        }
        setUnselectAllItem();
    }

    /**
     * Joining the parts back with commas rebuilds the account string. The result is therefore
     * whether the stored user name is one of its comma-separated entries.
     */
    private boolean checkSyncGD(String[] splitStr) {
        String syncAccount = "";
        for (int i = 0; i < splitStr.length; i++) {
            if (i == 0) {
                syncAccount = splitStr[0];
            } else {
                syncAccount = syncAccount + "," + splitStr[i];
            }
        }

        // Commas on both sides stop partial matches: for entries a@x and b@y, ",a@x,b@y," contains
        // ",b@y," but not ",y,".
        return ("," + syncAccount + ",").contains("," + preferences.getString("CallRecorderUserName", "") + ",");
    }

    /**
     * Returns the live list, so a caller's changes to it affect the adapter.
     */
    public List<CallRecordTb> getArtistList() {
        return artistList;
    }

    /**
     * Reads the groups rather than artistList, so records removed by deleteSelectedItems are never
     * returned even if still checked. The order is group by group, then item order within each
     * group.
     */
    public List<CallRecordTb> getCheckedList() {
        List<Genre> tempList = new ArrayList<>();
        List<CallRecordTb> recordTbs = new ArrayList<>();
        tempList.addAll(genreList);
        for (int i = 0; i < tempList.size(); i++) {
            Genre genre = tempList.get(i);
            List<CallRecordTb> callRecordTbs = new ArrayList<>();
            callRecordTbs.addAll(genre.getItems());

            for (int j = 0; j < callRecordTbs.size(); j++) {
                CallRecordTb recordTb = callRecordTbs.get(j);
                if (recordTb.isChecked()) {
                    recordTbs.add(recordTb);
                }
            }
        }
        return recordTbs;
    }

    public List<Genre> getGenreList() {
        return genreList;
    }
}

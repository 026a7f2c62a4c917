/*
 * Feeds a ListView with one row per GDAAModel, showing name, time, call direction, a sync button
 * or a spinner, and a banner ad in non-premium builds. Row views are inflated once and cached in a
 * holder stored as the view's tag, then refilled on every getView. A record's checked flag
 * switches its row from the sync button to the spinner, and setCheckedItem sets that flag and
 * redraws. Taps on the sync button go to the listener given to the constructor.
 */
package com.misaza.callrecord.views.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.misaza.callrecord.App;
import com.misaza.callrecord.models.GDAAModel;
import com.misaza.callrecord.views.interfaces.OnGDAAItemSelectedListener;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;
import com.wang.avi.AVLoadingIndicatorView;
import com.wang.avi.indicators.BallClipRotateIndicator;

import java.text.ParseException;
import java.util.List;

public class GDAAAdapter extends BaseAdapter {

    private List<GDAAModel> list;
    private Activity activity;
    private OnGDAAItemSelectedListener onGDAAItemSelectedListener;

    public GDAAAdapter(Activity activity, List<GDAAModel> list, OnGDAAItemSelectedListener listener) {
        this.activity = activity;
        this.onGDAAItemSelectedListener = listener;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GDAAModel getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the id 0.
        return 0;
    }

    private class GDAAHolder {
        private ImageView imgSync, imgCallType;
        private TextView callName, callTime;
        private AdView adsView;
        private AVLoadingIndicatorView indicatorView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        GDAAHolder holder;
        // Views are inflated and looked up only for a fresh row; a recycled row reuses the holder
        // saved in its tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.gdaa_item, viewGroup, false);
            holder = new GDAAHolder();
            holder.imgSync = (ImageView) convertView.findViewById(R.id.imgSync);
            holder.imgCallType = (ImageView) convertView.findViewById(R.id.imgCallType);
            holder.callName = (TextView) convertView.findViewById(R.id.callName);
            holder.callTime = (TextView) convertView.findViewById(R.id.callTime);
            holder.indicatorView = (AVLoadingIndicatorView) convertView.findViewById(R.id.downloadProgress);
            holder.adsView = (AdView) convertView.findViewById(R.id.adsView);

            Font.ROBOT_REGULAR.apply(activity, holder.callName);
            Font.ROBOT_REGULAR.apply(activity, holder.callTime);

            convertView.setTag(holder);
        } else {
            holder = (GDAAHolder) convertView.getTag();
        }

        final GDAAModel model = getItem(position);

        holder.callName.setText(FileHelper.getName(model.contactName));


        // Names longer than 19 characters have their last 19 characters passed to the date
        // converter, so a 25-character name uses the substring from index 6. Shorter names show
        // the stored callTime as it is.
        if (model.contactName.length() > 19) {
            try {
                // A parse failure is printed and leaves the time text empty.
                holder.callTime.setText(AppUtils.convertDate(model.contactName.substring(model.contactName.length() - 19)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.callTime.setText("");
            }
        } else {
            holder.callTime.setText(model.callTime);
        }

        holder.imgSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener, the tap does nothing.
                if (onGDAAItemSelectedListener != null) {
                    onGDAAItemSelectedListener.onItemSelect(model);
                }
            }
        });

        // A checked record hides the sync button and shows the spinner, and an unchecked record
        // does the reverse. The indicator style and color are set again on every call.
        holder.imgSync.setVisibility(model.isChecked() ? View.GONE : View.VISIBLE);

        holder.indicatorView.setVisibility(model.isChecked() ? View.VISIBLE : View.GONE);
        holder.indicatorView.setIndicator(new BallClipRotateIndicator());
        holder.indicatorView.setIndicatorColor(App.getInstance().getResources().getColor(android.R.color.background_dark));

        // "_OUT" anywhere in the name selects the outgoing icon; any other name gets the incoming
        // icon.
        holder.imgCallType.setImageResource(model.contactName.contains("_OUT")?R.mipmap.ic_outgoingcall:R.mipmap.ic_incommingcall);

        if(!AppUtils.isPremiumVersion()){

            // With more than 7 rows, a banner shows at positions 0, 7, 14 and so on. With 7 or
            // fewer, only the last row has one.
            if(list.size()>7 ){
                holder.adsView.setVisibility(position%7==0?View.VISIBLE:View.GONE);
            }else{
                holder.adsView.setVisibility(position==list.size()-1?View.VISIBLE:View.GONE);
            }

            // Each visible banner gets a fresh ad request every time its row is built.
            if (holder.adsView.getVisibility() == View.VISIBLE) {
                // Request for Ads
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                // Load ads into Banner Ads
                holder.adsView.loadAd(adRequest);
            }
        }

        return convertView;
    }

    /**
     * Sets the flag to the given value, rather than toggling it, on each record equal to the given
     * one, then redraws. The null check skips both steps when the list is null.
     */
    public void setCheckedItem(GDAAModel model, boolean isChecked) {
        if (getListData() != null) {
            for (int i = 0; i < getListData().size(); i++) {
                GDAAModel gModel = getListData().get(i);
                if (gModel.equals(model)) {
                    gModel.setChecked(isChecked);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    private List<GDAAModel> getListData(){
        return list;
    }
}

/*
 * Feeds a navigation drawer list with two kinds of rows: position 0 is a header with a record
 * on/off switch, and every later position is an icon-and-title menu row. getItemViewType stores
 * the row kind in the shared type field and getView reads it, so getView depends on
 * getItemViewType having just been called for the same position. Views are recycled through a
 * MenuHolder kept in the view tag. Toggling the header switch writes the CallRecorderReady flag to
 * the CallRecorderPrefs preferences, and setCheckedItem pushes a state back into the header.
 */
package com.misaza.callrecord.menus;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private List<NavDrawerItem> itemList;
    private MainActivity activity;
    /**
     * Row kind from the latest getItemViewType call: 0 for the header, 1 for a menu row.
     */
    private int type;
    private int listViewType;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public MenuAdapter(MainActivity activity, List<NavDrawerItem> itemList) {
        this.activity = activity;
        this.itemList = itemList;
        preferences = activity.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public NavDrawerItem getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setListViewType(int type) {
        this.listViewType = type;
    }

    @Override
    public View getView(int position, View views, ViewGroup parent) {
        MenuHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();
        // A null view means there is nothing to recycle, so the layout for the current row kind is
        // inflated and its children are cached in a new holder. A recycled view already carries a
        // holder of the same kind.
        if (views == null) {
            holder = new MenuHolder();
            if (type == 0) {
                views = inflater.inflate(R.layout.nav_header, parent, false);
                holder.userName = (TextView) views.findViewById(R.id.userName);
                holder.tvRecord = (TextView) views.findViewById(R.id.tvRecord);
                holder.swRecord = (SwitchCompat) views.findViewById(R.id.swRecord);

                Font.ROBOT_REGULAR.apply(activity, holder.userName);
                Font.ROBOT_LIGHT.apply(activity, holder.tvRecord);
            } else if (type == 1) {
                views = inflater.inflate(R.layout.item_row, parent, false);
                holder.menuIcon = (ImageView) views.findViewById(R.id.rowIcon);
                holder.menuTitle = (TextView) views.findViewById(R.id.rowText);
                holder.divider = views.findViewById(R.id.divider);
                // The divider shows only on the row at position 1. Recycled rows set it again below.
                if (position == 1) {
                    holder.divider.setVisibility(View.VISIBLE);
                }

                Font.ROBOT_REGULAR.apply(activity, holder.menuTitle);
            }
            views.setTag(holder);
        } else {
            holder = (MenuHolder) views.getTag();
        }
        NavDrawerItem model = getItem(position);

        if (type == 0) {
            holder.userName.setText("(" + activity.getResources().getString(R.string.app_type) + " V1.1)");
            // Shows the label for the switch's current state, which may be left over from a
            // recycled view. If setChecked below changes that state, the listener corrects the
            // label.
            holder.tvRecord.setText(holder.swRecord.isChecked() ? R.string.enable_record : R.string.disable_record);
            // Attached before setChecked, so applying the model's state also fires this listener
            // when it differs, and the listener then writes that state to preferences. It replaces
            // any listener left from an earlier bind.
            holder.swRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (!checked) {
                        holder.tvRecord.setText(R.string.disable_record);
                        editor.putBoolean("CallRecorderReady", false);
                    } else {
                        editor.putBoolean("CallRecorderReady", true);
                        holder.tvRecord.setText(R.string.enable_record);
                    }
                    Log.i("MenuAdapter", "onCheckedChanged 112:--------> ready to record " + checked);
                    // commit writes synchronously, so the flag is stored before the callback
                    // returns.
                    editor.commit();
                }
            });
            Log.i("MenuAdapter", "getView 116:-------->  ");
            holder.swRecord.setChecked(model.isChecked());
        } else if (type == 1) {
            holder.menuTitle.setText(model.getTitle());
            // Set on every bind, because a row recycled from another position may still show its
            // divider.
            holder.divider.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            holder.menuTitle.setTextColor(model.isChecked() ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.colorGrey));
            holder.menuIcon.setImageResource(model.getImageResorce());
        }
        return views;
    }

    /**
     * Sets the checked state of the first (header) item
     *
     * @param checked set true or false
     */
    public void setCheckedItem(boolean checked) {
        // Only the item at index 0, the header, is changed. On an empty list nothing changes and
        // the list just redraws. notifyDataSetChanged makes getView apply the new state to the
        // switch.
        if (getListData() != null)
            for (int i = 0; i < getListData().size(); i++) {
                NavDrawerItem model = getListData().get(0);
                model.setChecked(checked);
            }
        notifyDataSetChanged();
    }

    private List<NavDrawerItem> getListData() {
        return itemList;
    }

    @Override
    public int getItemViewType(int listPosition) {
        if (listPosition == 0) {
            type = 0;
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // The two kinds match the two layouts, so header and menu views are never recycled into
        // each other.
        return 2;
    }

    private class MenuHolder {
        private ImageView menuIcon;
        private TextView menuTitle, userName, tvRecord;
        private View divider;
        private SwitchCompat swRecord;
    }
}

/*
 * Lists contacts in a RecyclerView with name, phone number, circle-cropped photo, an initial
 * letter and a check mark, and lets the list be narrowed by name. The full list given to the
 * constructor is kept for searching, while a second reference holds the list shown, which the
 * filter swaps. Binding, counting and bulk check changes all read the shown list. Checked flags
 * sit on the contact objects, so they persist across filter passes. Taps and long presses go to
 * the single activity passed in for both listeners.
 */
package com.misaza.callrecord.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misaza.callrecord.fragments.main.ContactFilterActivity;
import com.misaza.callrecord.models.ContactModel;
import com.misaza.callrecord.views.interfaces.OnContactItemLongClickListener;
import com.misaza.callrecord.views.interfaces.OnContactItemSelectedListener;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.MyViewHolder> implements Filterable {
    private Context mContext;
    /**
     * Full list searched by the filter, assigned only in the constructor.
     */
    private List<ContactModel> callFilterList;
    /**
     * Shown list. It starts as the same object as the full list and is replaced by each filter
     * result.
     */
    private List<ContactModel> callModelList;
    private CallRecordFilter recordFilter;
    private OnContactItemSelectedListener onItemSelectedListener = null;
    private OnContactItemLongClickListener longClickListener = null;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView phoneNumber, contactName, tickerName;
        public ImageView avatar;
        public ImageView imgCheck;
        public View contact_layout;

        public MyViewHolder(View view) {
            super(view);
            phoneNumber = (TextView) view.findViewById(R.id.phoneNumber);
            contactName = (TextView) view.findViewById(R.id.contactName);
            tickerName = (TextView) view.findViewById(R.id.tickerName);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            imgCheck = (ImageView) view.findViewById(R.id.imgCheck);
            contact_layout = view.findViewById(R.id.contact_layout);

            Font.ROBOT_REGULAR.apply(mContext, phoneNumber);
            Font.ROBOT_REGULAR.apply(mContext, tickerName);
            Font.ROBOT_REGULAR.apply(mContext, contactName);

        }

        /**
         * The position indexes the shown list. Every field is set on each bind, so a recycled
         * holder shows only the new contact.
         */
        public void bindView(int position) throws ParseException {
            final ContactModel model = callModelList.get(position);
            contactName.setText(model.ContactName);
            phoneNumber.setText(model.PhoneNumber);

            // The photo and the initial letter are both set on every row, and neither view's
            // visibility is changed here.
            Glide.with(mContext)
                    .load(model.ImagePath)
                    .bitmapTransform(new CropCircleTransformation(mContext))
                    .into(avatar);


            // A name that is empty after trimming has no first letter, so the ticker is left empty.
            String ticker = FileHelper.getName(model.ContactName).trim();
            tickerName.setText(ticker.isEmpty() ? "" : ticker.substring(0, 1).toUpperCase());

            imgCheck.setImageResource(model.isChecked() ? R.drawable.ic_check_circle : R.drawable.ic_uncheck_circle);

            // Both listeners are called without a null check, so the constructor needs non-null
            // ones.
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
        }
    }

    /**
     * The activity serves as both the select and the long-click listener, so it has to implement
     * both interfaces. The shown list starts as the caller's own list object.
     */
    public ContactAdapter(Context mContext, List<ContactModel> callModelList, ContactFilterActivity onItemSelectedListener, ContactFilterActivity longClickListener) {
        this.mContext = mContext;
        this.callFilterList = callModelList;
        this.callModelList = callModelList;
        this.onItemSelectedListener = onItemSelectedListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Any exception during binding is only printed, and the row keeps what it showed before.
        try {

            holder.bindView(position);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return callModelList.size();
    }

    /**
     * Toggles the checked flag on each shown contact equal to the given one, then redraws. Nothing
     * happens while the shown list is null.
     */
    public void setCheckedItem(ContactModel model) {
        if (callModelList != null) {
            for (int i = 0; i < callModelList.size(); i++) {
                ContactModel prsModel = callModelList.get(i);
                if (prsModel.equals(model)) {
                    prsModel.setChecked(!prsModel.isChecked());
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Only shown contacts are cleared, so contacts hidden by a filter keep their flag.
     */
    public void setUncheckedAllItem() {
        for (int i = 0; i < callModelList.size(); i++) {
            ContactModel prsModel = callModelList.get(i);
            prsModel.setChecked(false);
        }
        notifyDataSetChanged();
    }

    public void setcheckedAllItem() {
        for (int i = 0; i < callModelList.size(); i++) {
            ContactModel prsModel = callModelList.get(i);
            prsModel.setChecked(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created once on first use and reused for every later query.
        if (recordFilter == null) {
            recordFilter = new CallRecordFilter();
        }
        return recordFilter;
    }

    /**
     * Gathers checked contacts from the shown list in display order. Checked contacts hidden by a
     * filter are not returned.
     */
    public List<ContactModel> getCheckedList() {
        List<ContactModel> selected = new ArrayList<>();
        for (int i = 0; i < callModelList.size(); i++) {
            ContactModel model = callModelList.get(i);
            if (model.isChecked()) {
                selected.add(model);
            }
        }
        return selected;
    }

    private class CallRecordFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The query is uppercased before accents are stripped, and each raw, untrimmed
            // ContactName is handled the same way. "jo" becomes "JO" and matches "JOHN", while "jo
            // " keeps its space and matches only names containing "JO ".
            String contact = constraint != null ? AppUtils.removeAccent(constraint.toString().toUpperCase()) : "";

            if (constraint != null && constraint.length() > 0) {
                ArrayList<ContactModel> filterList = new ArrayList<ContactModel>();
                for (int i = 0; i < callFilterList.size(); i++) {
                    String fullName = AppUtils.removeAccent(callFilterList.get(i).ContactName.toUpperCase());
                    if (fullName.contains(contact)) {
                        filterList.add(callFilterList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;


            } else {
                // An empty or null query hands back the full list object, which undoes the filter.
                results.count = callFilterList.size();
                results.values = callFilterList;
            }
            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The result replaces the shown list and all rows are redrawn.
            callModelList = (ArrayList<ContactModel>) results.values;

            notifyDataSetChanged();
        }
    }


}

/*
 * Represents one day's group of call records in the expandable list, keyed by its title. The title
 * is a timestamp string whose first ten characters are compared as the day. The group also carries
 * total strings that the factory sets after it fills the group.
 */
package com.misaza.callrecord.views.util.expand;

import android.text.TextUtils;

import com.misaza.callrecord.models.CallRecordTb;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class Genre extends ExpandableGroup<CallRecordTb> {

    private String title;
    private  String timeTotal;
    private  String callTotal;
    public Genre(String title, List<CallRecordTb> items) {
        super(title, items);
        this.title = title;
    }
    public void setCallTotal(String callTotal) {
        this.callTotal = callTotal;
    }
    public String getTimeTotal() {
        return timeTotal;
    }

    public void setTimeTotal(String timeTotal) {
        this.timeTotal = timeTotal;
    }

    // Groups match when both titles are missing or both share the same first 10 characters (the day)
    @Override
    public boolean equals(Object obj) {
        // Non-empty titles must have at least ten characters on both sides, since substring(0,10)
        // runs on each. For example, "abcdefghij1" and "ABCDEFGHIJ2" are equal because the
        // comparison ignores case and everything after the tenth character.
        boolean bReturn = false;
        if (obj != null && obj.getClass() == getClass()){
            Genre genre =  (Genre) obj;
            if((TextUtils.isEmpty(title) && TextUtils.isEmpty(genre.getTitle()))
                    || (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(genre.getTitle())
                    && title.substring(0,10).equalsIgnoreCase(genre.title.substring(0,10)))){
                bReturn = true;
            }

        }

        return bReturn;
    }

}

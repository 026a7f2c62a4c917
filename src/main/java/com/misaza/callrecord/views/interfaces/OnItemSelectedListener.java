/*
 * Callback receiving the CallRecordTb of a selected record row.
 */
package com.misaza.callrecord.views.interfaces;

import com.misaza.callrecord.models.CallRecordTb;

public interface OnItemSelectedListener {
    void onItemSelect(CallRecordTb model);
}

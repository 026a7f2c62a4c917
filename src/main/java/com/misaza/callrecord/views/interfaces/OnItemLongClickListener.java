/*
 * Callback receiving the CallRecordTb of a long-clicked record row.
 */
package com.misaza.callrecord.views.interfaces;

import com.misaza.callrecord.models.CallRecordTb;

public interface OnItemLongClickListener {
    void onItemLongClick(CallRecordTb model);
}

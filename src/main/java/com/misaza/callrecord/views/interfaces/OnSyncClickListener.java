/*
 * Callback receiving the CallRecordTb whose sync control was clicked.
 */
package com.misaza.callrecord.views.interfaces;

import com.misaza.callrecord.models.CallRecordTb;

public interface OnSyncClickListener {
    void onSyncSelect(CallRecordTb model);
}

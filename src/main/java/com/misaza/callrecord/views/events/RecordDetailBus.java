/*
 * Event holding one call record; AdsTest posts it sticky so RecordDetailActivity receives it when
 * created.
 */
package com.misaza.callrecord.views.events;

import com.misaza.callrecord.models.CallRecordTb;

public class RecordDetailBus {
    private CallRecordTb event;

    public RecordDetailBus(CallRecordTb event) {
        this.event = event;
    }

    public CallRecordTb getEvent() {
        return event;
    }
}

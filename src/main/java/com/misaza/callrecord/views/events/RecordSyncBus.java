/*
 * Event object holding a list of call records; getEventList returns the same list reference the
 * constructor stored, without copying.
 */
package com.misaza.callrecord.views.events;

import com.misaza.callrecord.models.CallRecordTb;

import java.util.List;

public class RecordSyncBus {
    private List<CallRecordTb> eventList;

    public RecordSyncBus(List<CallRecordTb> eventList) {
        this.eventList = eventList;
    }

    public List<CallRecordTb> getEventList() {
        return eventList;
    }
}

/*
 * Event object holding a list of call records; the stored reference is the one passed in, and
 * getEventList returns it unchanged.
 */
package com.misaza.callrecord.views.events;

import com.misaza.callrecord.models.CallRecordTb;

import java.util.List;

public class RecordFavoriteBus {
    private List<CallRecordTb> eventList;

    public RecordFavoriteBus(List<CallRecordTb> eventList) {
        this.eventList = eventList;
    }

    public List<CallRecordTb> getEventList() {
        return eventList;
    }
}

package com.misaza.callrecord.views.events;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus the screens share.
 */
public class BaseEventBus {
    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}

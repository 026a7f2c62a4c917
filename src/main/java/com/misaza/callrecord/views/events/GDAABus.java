package com.misaza.callrecord.views.events;

/**
 * Posted when the Drive link or its content changed, so the cloud list reloads.
 */
public class GDAABus {
}

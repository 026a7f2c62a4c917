/*
 * Enumerates five call categories: ALLCALL, UNKNOWN, CONTACTS, FAVORITE and WHITELIST.
 */
package com.misaza.callrecord.views.util;

public enum CallVerifi {
    ALLCALL,
    UNKNOWN,
    CONTACTS,
    FAVORITE,
    WHITELIST
}

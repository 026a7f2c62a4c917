/*
 * Callback receiving the GDAAModel of a selected cloud list row.
 */
package com.misaza.callrecord.views.interfaces;

import com.misaza.callrecord.models.GDAAModel;

public interface OnGDAAItemSelectedListener {
    void onItemSelect(GDAAModel model);
}

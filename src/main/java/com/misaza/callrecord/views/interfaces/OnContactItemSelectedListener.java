/*
 * Callback receiving the ContactModel of a selected contact row.
 */
package com.misaza.callrecord.views.interfaces;

import com.misaza.callrecord.models.ContactModel;

public interface OnContactItemSelectedListener {
    void onItemSelect(ContactModel model);
}

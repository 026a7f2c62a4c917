/*
 * Callback receiving the ContactModel of a long-clicked contact row.
 */
package com.misaza.callrecord.views.interfaces;

import com.misaza.callrecord.models.ContactModel;

public interface OnContactItemLongClickListener {
    void onItemLongClick(ContactModel model);
}

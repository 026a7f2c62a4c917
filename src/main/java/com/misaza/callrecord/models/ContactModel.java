/*
 * Sugar ORM entity holding a contact's name, number and image path, with a selection flag that is
 * not saved and equality decided by phone number alone.
 */
package com.misaza.callrecord.models;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * A phone contact. The saved rows are the recording white list.
 */
public class ContactModel extends SugarRecord {
    public String ContactName, PhoneNumber, ImagePath;

    @Ignore
    boolean checked;

    public ContactModel() {
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object obj) {
        // Two models with the same number are equal even if their names differ; a null number is
        // never equal to anything, itself included.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ContactModel model = (ContactModel) obj;
        return PhoneNumber != null && PhoneNumber.equals(model.PhoneNumber);
    }
}

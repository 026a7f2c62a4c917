package com.misaza.callrecord.models;

import com.google.gson.Gson;

/**
 * Base of the list models. The checked flag drives the drawer header switch and the Drive list rows.
 */
public class BaseModel {
    protected boolean isChecked;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}

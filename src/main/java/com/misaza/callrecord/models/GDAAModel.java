/*
 * Carries a call time and a contact name and turns them into JSON with Gson.
 */
package com.misaza.callrecord.models;

import com.google.gson.Gson;

public class GDAAModel extends BaseModel {
    public String callTime, contactName;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

}

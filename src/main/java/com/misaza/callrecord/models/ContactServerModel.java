/*
 * Holds a contact's id, display name and lists of e-mail addresses and phone numbers. It is stored
 * in the contactserver table through Sugar ORM and turned into JSON with Gson by toJson.
 */
package com.misaza.callrecord.models;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "contactserver")
public class ContactServerModel extends SugarRecord {

    @Expose
    public long contactID;
    @Expose
    public String name;
    @Expose
    public List<String> email = new ArrayList<>(), tel = new ArrayList<>();

    public ContactServerModel() {
    }

    /**
     * The given lists replace the empty defaults as they are, so passing null leaves a null list.
     */
    public ContactServerModel(long contact_id, String display_name, ArrayList email, ArrayList phone) {
        this.contactID = contact_id;
        this.name = display_name;
        this.email = email;
        this.tel = phone;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}

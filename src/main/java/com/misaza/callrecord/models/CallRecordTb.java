/*
 * Describes one recorded call, stored as a row of the CallRecordTb table through Sugar ORM and
 * passed between Android components as a Parcelable. Fields marked @Ignore, such as the
 * list-selection flags, Duration and isDeleted, are left out of the table and held only in memory.
 * toJson turns the object into JSON with Gson, and equals treats two records with the same contact
 * name as equal.
 */
package com.misaza.callrecord.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

@Table(name = "CallRecordTb")
public class CallRecordTb extends SugarRecord implements Parcelable {

    @Expose
    public String FilePath, ContactName, PhoneNumber, PhotoPath, GoogleAcc, Time, Note;

    @Expose
    public boolean isIncommingCall, isFavorite;
    @Ignore
    public boolean checked, selected;
    @Ignore
    public long Duration;

    /**
     * Not part of writeToParcel; it starts false on every new object.
     */
    @Ignore
    boolean isDeleted = false;

    public CallRecordTb(String filePath, String contactName, String phoneNumber, String photoPath, boolean isIncommingCall, String googleAcc, boolean isFavorite, String time, String note, boolean checked, boolean selected) {
        this.FilePath = filePath;
        this.ContactName = contactName;
        this.PhoneNumber = phoneNumber;
        this.PhotoPath = photoPath;
        this.isIncommingCall = isIncommingCall;
        this.GoogleAcc = googleAcc;
        this.isFavorite = isFavorite;
        this.Time = time;
        this.Note = note;
        this.checked = checked;
        this.selected = selected;
    }

    @Ignore
    public String toJson() {
        // A default Gson instance does not filter on @Expose, so every non-transient field is
        // serialized, including the @Ignore ones.
        return new Gson().toJson(this);
    }

    public CallRecordTb() {
    }

    @Ignore
    public boolean isChecked() {
        return checked;
    }

    @Ignore
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Ignore
    public boolean isSelected() {
        return selected;
    }

    @Ignore
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Ignore
    public boolean isFavorite() {
        return isFavorite;
    }

    @Ignore
    public void setFavorite(boolean favorite) {
        this.isFavorite = favorite;
    }

    @Ignore
    public boolean isDeleted() {
        return isDeleted;
    }

    @Ignore
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the fields in a fixed order, with each boolean as one byte, 1 for true and 0 for
        // false, so a reader must use the same order. Duration and isDeleted are not written.
        parcel.writeString(FilePath);
        parcel.writeString(ContactName);
        parcel.writeString(PhoneNumber);
        parcel.writeString(PhotoPath);
        parcel.writeByte((byte) (isIncommingCall ? 1 : 0));
        parcel.writeString(GoogleAcc);
        parcel.writeByte((byte) (isFavorite ? 1 : 0));
        parcel.writeString(Time);
        parcel.writeString(Note);
        parcel.writeByte((byte) (checked ? 1 : 0));
        parcel.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * This field is needed for Android to be able to
     * create new objects, individually or as arrays.
     */
    public static final Parcelable.Creator<CallRecordTb> CREATOR
            = new Parcelable.Creator<CallRecordTb>() {
        @Override
        public CallRecordTb createFromParcel(Parcel parcel) {
            return new CallRecordTb(parcel);
        }

        @Override
        public CallRecordTb[] newArray(int size) {
            return new CallRecordTb[size];
        }
    };

    /**
     * Constructor used by CREATOR; it does not read any fields from the parcel.
     *
     * @param in the parcel passed by CREATOR
     */
    public CallRecordTb(Parcel in) {
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Null and objects of any other class, subclasses included, are never equal.
        if (obj == null || obj.getClass() != this.getClass()) {
            result = false;
        } else {
            CallRecordTb model = (CallRecordTb) obj;
            // Matches on the same instance, or on contact names equal ignoring case, e.g. "Anna"
            // and "ANNA". A record whose ContactName is null equals only itself.
            if (this == model || (this.ContactName != null && this.ContactName.equalsIgnoreCase(model.ContactName)))
                result = true;
        }
        return result;
    }
}

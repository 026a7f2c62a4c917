package com.misaza.callrecord.views.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.misaza.callrecord.App;
import com.misaza.callrecord.models.ContactModel;

import java.util.List;
import java.util.Locale;

public class Util {

    /**
     * True when the package is installed on the device.
     */
    public static boolean appInstalledOrNot(String pkg) {
        PackageManager pm = App.getInstance().getPackageManager();
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when a phone contact has this number. Without a contacts provider the cursor is null
     * and the answer is false.
     */
    public static boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * True when a phone contact with this number is starred (STARRED == 1).
     */
    public static boolean contactStarred(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.STARRED};
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            int starredIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.STARRED);
            while (cursor.moveToNext()) {
                if (cursor.getInt(starredIndex) == 1) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when a white list row (ContactModel) ends with the last 8 characters of the number.
     * As in CallListActivity, a number of 8 or fewer characters matches nothing.
     */
    public static boolean belongWhiteList(String number) {
        if (number == null || number.length() <= 8) {
            return false;
        }
        String suffix = number.substring(number.length() - 8);
        List<ContactModel> list = ContactModel.listAll(ContactModel.class);
        for (int i = 0; i < list.size(); i++) {
            ContactModel model = list.get(i);
            if (model.PhoneNumber.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Milliseconds as a clock: "m:ss", or "h:mm:ss" from one hour. For example, 65000 gives "1:05"
     * and 3725000 gives "1:02:05".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The total of a day group, in the same clock form as milliSecondsToTimer.
     */
    public static String milliSecondToMinute(long milliseconds) {
        return milliSecondsToTimer(milliseconds);
    }
}

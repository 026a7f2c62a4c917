package com.misaza.callrecord.fragments.google_drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.misaza.callrecord.App;

/**
 * Small helpers for the Drive screens: the application context, error logging, the month folder
 * of a record name, and the linked account's email.
 */
public class UT {

    private static Context acx;

    public static void init(Context ctx) {
        acx = ctx.getApplicationContext();
    }

    public static void le(Throwable ex) {
        Log.e("UT", "le:-------->  " + ex, ex);
    }

    /**
     * A record name ends with the time stamp "yyyy_MM_dd_HH_mm_ss"; its first 7 characters are the
     * month folder, e.g. "0912345678__2026_12_16_10_00_00" gives "2026_12". A name shorter than the
     * time stamp is returned as it is.
     */
    public static String titl2Month(String titl) {
        if (titl == null || titl.length() < 19) {
            return titl;
        }
        return titl.substring(titl.length() - 19, titl.length() - 12);
    }

    /**
     * The email of the linked Google account, kept in "CallRecorderPrefs".
     */
    public static class AM {

        private static final String EMAIL = "CallRecorderDriveEmail";

        private static SharedPreferences prefs() {
            // Falls back to the application when init has not run in this process.
            Context ctx = acx != null ? acx : App.getInstance();
            return ctx.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        }

        /**
         * A null email removes the stored one.
         */
        public static void setEmail(String email) {
            prefs().edit().putString(EMAIL, email).apply();
        }

        public static String getEmail() {
            return prefs().getString(EMAIL, null);
        }
    }
}

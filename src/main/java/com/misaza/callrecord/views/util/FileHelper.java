/*
 * Builds and manages paths for recordings and their text notes. Both live in a directory made from
 * a base path, picked by the "CallRecordLocateStorage" preference, and a folder name from
 * "CallRecorderFolder", which defaults to "HRCallrecord"; both preferences are read from
 * "CallRecorderPrefs". Names take the form callerId, then "_OUT" or "_", then "_" and a
 * 19-character timestamp. getName reverses that layout to recover the number and resolve it
 * through the contacts provider. It also covers note writing and reading, second-storage checks,
 * deletion, and contact name and photo lookup.
 */
package com.misaza.callrecord.views.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.misaza.callrecord.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class FileHelper {



    /**
     * The path returned has no extension. The folder is created on demand, but the path is
     * returned even if mkdirs fails. For an outgoing call from "0912345678", it ends in
     * "0912345678_OUT_" followed by the timestamp. A null callerId throws before any file work is
     * done.
     */
    public static String getFilename(String callerId, boolean isIncoming) throws Exception {
        File file = null;
        String myDate = null;

        if (callerId == null) {
            throw new Exception("Phone number can't be empty");
        }

        try {
            // Create a File pointing to the recording directory
            String path_save = getFilePath();
            Log.i("FileHelper", "getFilename 45:-------->  " + path_save);

            SharedPreferences sharedPrefs = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
            String folderName = sharedPrefs.getString("CallRecorderFolder", "HRCallrecord");
            file = new File(path_save, folderName);

            if (!file.exists()) {
                file.mkdirs();
            }

                Date date = new Date();

                myDate = DateFormat.format("yyyy_MM_dd_kk_mm_ss", date).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Incoming calls leave the type empty, which gives a double underscore: "0912345678__"
        // followed by the timestamp.
        String call_type = "";
        if (!isIncoming)
            call_type = "OUT";

        return file.getAbsolutePath() + File.separator + "" + callerId + "_" + call_type + "_" + myDate + "";
    }

    /**
     * This repeats getFilename's steps and adds ".txt". It reads the clock on its own, so if it is
     * called in a different second its timestamp will not match the recording's.
     */
    public static String getFileNameTxt(String callerId, boolean isIncoming) throws Exception {
        File file = null;
        String myDate = null;

        if (callerId == null) {
            throw new Exception("Phone number can't be empty");
        }

        try {
            // Create a File pointing to the recording directory
            String path_save = getFilePath();
            SharedPreferences sharedPrefs = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
            String folderName = sharedPrefs.getString("CallRecorderFolder", "HRCallrecord");
            file = new File(path_save, folderName);

            if (!file.exists()) {
                file.mkdirs();
            }

                Date date = new Date();

                myDate = DateFormat.format("yyyy_MM_dd_kk_mm_ss", date).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String call_type = "";
        if (!isIncoming)
            call_type = "OUT";

        return file.getAbsolutePath() + File.separator + "" + callerId + "_" + call_type + "_" + myDate + ".txt";
    }

    /**
     * FileWriter opens the file without append, so any existing contents are replaced by sBody.
     * The result is null when the write fails. The context parameter is not read.
     */
    public static File generateNoteOnSD(Context context, String sFileName, String sBody) {
        File noteFile = null;
        try {
            Log.i("FileHelper :", " generateNoteOnSD: 66 -------->" + sFileName);

            noteFile = new File(sFileName);
            try (FileWriter writer = new FileWriter(noteFile)) {
                writer.append(sBody);
                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
            noteFile = null;
        }
        return noteFile;
    }

    /**
     * The result is true only if both environment variables are set and non-empty and the platform
     * reports exactly two app-specific external directories.
     */
    public static boolean hasSDCard() {
        String exter = System.getenv("EXTERNAL_STORAGE");
        String second = System.getenv("SECONDARY_STORAGE");

        Log.i("FileHelper", "hasSDCard 111:-------->  " + exter + " " + second);

        File[] storageLocations = ContextCompat.getExternalFilesDirs(App.getInstance(), null);

        boolean hasSDCard = false;

        if (exter != null && !TextUtils.isEmpty(exter) && second != null && !TextUtils.isEmpty(second) && storageLocations.length == 2) {
            hasSDCard = true;
        }
        Log.i("FileHelper", "hasSDCard 117:-------->  " + hasSDCard);

        return hasSDCard;
    }

    /**
     * The total is the size of the partition that holds the second external files directory. It is
     * 0 when there is no second directory or the call throws.
     */
    public static long getSizeSDcard() {
        long total = 0;

        File[] storageLocations = ContextCompat.getExternalFilesDirs(App.getInstance(), null);

        Log.i("FileHelper", "getSizeSDcard 127:-------->  " + storageLocations.toString());

        if (storageLocations.length == 2 && storageLocations != null && storageLocations[1] != null) {
            try {
                total = storageLocations[1].getTotalSpace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return total;
    }

    /**
     * With the preference false, which is also the default, the primary external storage root is
     * used. With it true, a fixed path on the removable card is returned.
     */
    public static String getFilePath() {
        String path_save;
        SharedPreferences s_pref = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        boolean isLocateStorage = s_pref.getBoolean("CallRecordLocateStorage", false);

        if (!isLocateStorage) {
            path_save = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else { //get path of SDcard
            path_save = "/storage/extSdCard/Android/data/com.misaza.callrecord.free/files";
        }

        return path_save;
    }

    /**
     * This resolves the same directory that getFilename writes into, but it does not create it.
     */
    public static String getFileChildPath() {
        SharedPreferences sharedPrefs = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        String folderName = sharedPrefs.getString("CallRecorderFolder", "HRCallrecord");
        File file = new File(getFilePath(), folderName);

        return file.getAbsolutePath();
    }

    /**
     * Each line is followed by '\n', so the result always ends with a newline even if the file
     * does not. A missing or unreadable file gives "".
     */
    public static String getJsonFromTxt(File file) {

        //Read text from file
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            return text.toString();

        } catch (IOException e) {
        }

        return "";
    }

    /**
     * A null path is ignored. If delete() fails, the file simply stays, and nothing is reported.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            Log.i("FileHelper :", " deleteFile: 186 -------->" + path);

            try {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The number is URL-encoded into the PhoneLookup filter URI. The first match's display name is
     * returned, or the number itself when nothing matches.
     */
    public static String getContactName(String phone) {
        String project[] = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI};
        Uri contact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = App.getInstance().getContentResolver().query(contact, project, null, null, null);

        String contactName = phone;

        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            contactName = cursor.getString(idx);

        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    /**
     * The result is the first match's thumbnail URI string. It is "" when no contact matches and
     * can be null when the contact has no photo.
     */
    public static String getContactPhoto(String phone) {
        String project[] = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI};
        Uri contact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = App.getInstance().getContentResolver().query(contact, project, null, null, null);

        String photo = "";

        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI);
            photo = cursor.getString(idx);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return photo;
    }

    /**
     * For names over 20 characters, the last 20 are cut: "_" plus the 19-character timestamp.
     * "_OUT" is then removed and the number is looked up. For example, "0912345678_OUT_" followed
     * by the timestamp becomes "0912345678". Null, empty or short input goes straight to lookup.
     */
    public static String getName(String name) {

        if (name != null && !TextUtils.isEmpty(name) && name.length() > 20) {
            name = name.substring(0, name.length() - 20);
            name = name.replace("", "");
            name = name.replace("_OUT", "");

            name = getContactName(name);
        } else
            name = getContactName(name);

        return name;
    }
}

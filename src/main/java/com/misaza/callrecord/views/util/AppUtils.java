/*
 * Static helpers for a call-recording app: phone-number prefixing, file copying, conversion of the
 * underscore timestamp "yyyy_MM_dd_HH_mm_ss" into display forms, media duration, Wi-Fi state, size
 * formatting, change broadcasts, input checks, accent stripping and opening the premium screen.
 * convertLongtoDate produces the timestamp shape that convertDate and convertMonth parse back, so
 * all three must keep the same pattern. Methods that need Android services reach them through the
 * application object from App.getInstance(), and no method keeps state between calls.
 */
package com.misaza.callrecord.views.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misaza.callrecord.App;
import com.misaza.callrecord.fragments.premium.PremiumActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * The private constructor keeps callers on the static methods.
     */
    private AppUtils() {
    }

    private static AppUtils ourInstance = new AppUtils();

    /**
     * Spaces are stripped first. A non-empty number that matches one of the patterns has its first
     * character replaced by "+84", and any other number comes back with only its spaces removed. A
     * null argument throws at the first replace call.
     */
    public static String detectTelecom(String mobileNo) {
        mobileNo = mobileNo.replace(" ", "");

        if (mobileNo.length() != 0) {
            if (mobileNo.matches("") || mobileNo.matches("")) {
                mobileNo = "+84" + mobileNo.substring(1);

            } else if (mobileNo.matches("")) {
                mobileNo = "+84" + mobileNo.substring(1);

            } else if (mobileNo.matches("")) {
                mobileNo = "+84" + mobileNo.substring(1);

            } else if (mobileNo.matches("")) {
                mobileNo = "+84" + mobileNo.substring(1);

            }
        }
        return mobileNo;
    }

    /**
     * Bytes go across in 1 KB chunks until read returns -1. Try-with-resources closes both
     * streams, and an existing output file is overwritten. The File is returned only when the
     * whole copy succeeds; on any IOException the result is null.
     */
    public static File copyImage(String inputPath, String outputPath) {
        File outfile = null;
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            outfile = new File(outputPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outfile;
    }

    /**
     * The epoch milliseconds are formatted in the device's default time zone. The resulting string
     * is the form that convertDate and convertMonth expect.
     */
    public static String convertLongtoDate(long minisecond) {
        Date date = new Date(minisecond);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return dateFormat.format(date);
    }

    /**
     * The underscore timestamp is reparsed and rewritten with dashes and colons, keeping every
     * field. Input that does not begin in that shape throws ParseException.
     */
    public static String convertDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date newDate = format.parse(date);
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(newDate);
    }

    public static String convertMonth(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date newDate = format.parse(date);
        // The choice depends only on whether the current year's digits appear anywhere in the
        // input. Other years are shown as day, short month name and year.
        String thisYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        if (date.contains(thisYear)) {
            format = new SimpleDateFormat("");
        } else {
            format = new SimpleDateFormat("dd MMM yyyy");
        }
        return format.format(newDate);
    }

    /**
     * The duration metadata is in milliseconds. Any failure returns 0: a bad path, an unreadable
     * file, or missing metadata, where parseInt(null) throws and the general catch handles it.
     */
    public static int getFileDuration(String filepath) {
        int timeInMillisec = 0;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(filepath);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
            timeInMillisec = Integer.parseInt(duration);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return timeInMillisec;
    }

    /**
     * Only the Wi-Fi network's connected state is checked. Other networks such as mobile data give
     * false.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiCheck.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The value is divided by 1024 twice. Under 1 KB it gets a " Bytes" suffix, and otherwise the
     * KB or MB figure is returned bare. For example, 500 gives "500 Bytes", 1536 gives "1.5" and
     * 3145728 gives "3".
     */
    public static String convertLongToByte(long dataByte) {
        double dataSize = dataByte;
        String dataSizeStr;
        double kilobyte = dataSize / 1024;
        double megabyte = kilobyte / 1024;
        if (megabyte < 1) {
            if (kilobyte < 1)
                dataSizeStr = roundTwoDecimals(dataSize) + " Bytes";
            else
                dataSizeStr = roundTwoDecimals(kilobyte) + "";
        } else
            dataSizeStr = roundTwoDecimals(megabyte) + "";
        return dataSizeStr;
    }

    /**
     * The "#.#" pattern keeps at most one fractional digit and drops a trailing zero. It uses
     * DecimalFormat's default half-even rounding, so 2.25 becomes "2.2", and the decimal separator
     * follows the default locale.
     */
    public static String roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.#");
        return String.valueOf(twoDForm.format(d));
    }

    public static boolean isPremiumVersion() {
        if ("free".equalsIgnoreCase("premium"))
            return true;
        return false;
    }

    /**
     * Two broadcasts go out in order, first "base:change" and then "favorite:change". Receivers
     * listening for either action are told to refresh.
     */
    public static void syncDatabase() {
        Intent intentSync = new Intent();
        intentSync.setAction("base:change");
        App.getInstance().sendBroadcast(intentSync);

        intentSync.setAction("favorite:change");
        App.getInstance().sendBroadcast(intentSync);
    }

    /**
     * The result is true when the space-stripped text parses as a 32-bit signed int. "12 34" gives
     * true, while "09123456789" is out of int range and gives false. A null argument throws rather
     * than returning false.
     */
    public static Boolean isValidInteger(String input) {
        Boolean check;
        try {
            input = input.replace(" ", "");
            Integer phoneNumber = Integer.valueOf(input);
            check = phoneNumber != null ? true : false;
        } catch (NumberFormatException e) {
            check = false;

        }
        return check;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * deletes the marks, so "é" becomes "e". Letters with no decomposition, such as "đ", are left
     * unchanged.
     */
    public static String removeAccent(String stringAccent) {
        String temp = Normalizer.normalize(stringAccent, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(temp).replaceAll("");
    }

    /**
     * matches() needs the whole input to fit the expression, and letter case is ignored.
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * The premium activity starts from whatever context the caller passes in.
     */
    public static void gotoPremium(Context context){
        context.startActivity(new Intent(context, PremiumActivity.class));
    }
}

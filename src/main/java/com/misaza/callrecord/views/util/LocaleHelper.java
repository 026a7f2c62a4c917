package com.misaza.callrecord.views.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.misaza.callrecord.App;

import java.util.Locale;

/**
 * The chosen language ("en" or "vi") is kept in "CallRecorderPrefs" and applied to the
 * resources' configuration.
 */
public class LocaleHelper {

    private static final String LANGUAGE_KEY = "CallRecorderLanguage";

    /**
     * Applies the stored language (default "en") to the context's resources. App.onCreate calls it.
     */
    public static void onAttach(Context context) {
        updateResources(context, getPersistedLanguage(context));
    }

    /**
     * Stores the language and applies it to the app's and the context's resources.
     */
    public static void setLocale(Context context, String language) {
        if (App.isDebug) {
            Log.i("LocaleHelper", "setLocale 31:-------->  " + language);
        }
        SharedPreferences preferences = context.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        preferences.edit().putString(LANGUAGE_KEY, language).apply();
        updateResources(App.getInstance(), language);
        updateResources(context, language);
    }

    /**
     * The display name of the stored language: "English" or "Tiếng Việt".
     */
    public static String getLanguage(Context context) {
        return getPersistedLanguage(context).equals("vi") ? "Tiếng Việt" : "English";
    }

    private static String getPersistedLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        return preferences.getString(LANGUAGE_KEY, "en");
    }

    private static void updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

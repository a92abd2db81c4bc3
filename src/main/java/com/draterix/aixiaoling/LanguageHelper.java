package com.draterix.aixiaoling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's language in its own preferences and applies it to a context's resources.
 */
public class LanguageHelper {

    private static final String PREFS_NAME = "language_settings";
    private static final String KEY_LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "zh-CN";

    /**
     * Saves Simplified Chinese as the language when none is saved yet.
     */
    public static void setDefaultLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_LANGUAGE)) {
            prefs.edit().putString(KEY_LANGUAGE, DEFAULT_LANGUAGE).apply();
        }
    }

    /**
     * Sets the saved language as the locale of the context's resources.
     */
    public static void applyLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Locale locale = Locale.forLanguageTag(prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

package com.sybelio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the maker's preferences helper (not served by any registry): static reads and writes
 * on Android SharedPreferences, by file name. The host calls {@link #createInstance(Context)} once;
 * the application context kept there is also the one the other stand-ins use.
 */
public class SharedPreferencesManager {
    private static Context appContext;

    /** Keeps the application context of the given context. */
    public static void createInstance(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The application context kept by {@link #createInstance(Context)}, or null before it. */
    public static Context getContext() {
        return appContext;
    }

    private static SharedPreferences prefs(String file) {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String file, String key, boolean defValue) {
        return prefs(file).getBoolean(key, defValue);
    }

    public static int getInt(String file, String key, int defValue) {
        return prefs(file).getInt(key, defValue);
    }

    public static long getLong(String file, String key, long defValue) {
        return prefs(file).getLong(key, defValue);
    }

    public static String getString(String file, String key, String defValue) {
        return prefs(file).getString(key, defValue);
    }

    public static void putBoolean(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static void putInt(String file, String key, int value) {
        prefs(file).edit().putInt(key, value).apply();
    }

    public static void putLong(String file, String key, long value) {
        prefs(file).edit().putLong(key, value).apply();
    }

    public static void putString(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }
}

/*
 * Saves and reads string values by key in the app's default SharedPreferences; getPrefs returns
 * defValue when the key has never been set.
 */
package com.fenrorex.universal.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Strings kept in the app's default SharedPreferences.
 */
public class PrefsUtil {

    public static void setPrefs(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk later, so an immediate getPrefs
        // already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getPrefs(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }
}

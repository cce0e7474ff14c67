package com.norvevio.quickcontact.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's "preference_db" file, the same file
 * ShortcutPreferences keeps the shortcut list in.
 */
public class SharedPrefs {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("preference_db", Context.MODE_PRIVATE);
    }

    public static void putFloat(Context context, String key, float value) {
        get(context).edit().putFloat(key, value).apply();
    }

    // -1 when the key was never stored
    public static float getFloat(Context context, String key) {
        return get(context).getFloat(key, -1);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }
}

package com.prilaria.dailybibleKJV.config;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean flags; one never written reads true, so a fresh install registers and syncs first.
 */
public class Preferences {

    public static boolean readBooleanConfig(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, true);
    }

    public static void writeBooleanConfig(Context ctx, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).apply();
    }
}

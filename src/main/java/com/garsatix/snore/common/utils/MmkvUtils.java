/*
 * Each encode opens an editor, writes one value and commits it, returning the result of commit.
 * Each decode reads one value with a fallback. Every call goes through prefs(), which binds the
 * store on first use.
 */
package com.garsatix.snore.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of small settings, kept in the SharedPreferences file "mmkv". Writes are
 * synchronous and report whether they were stored. Before initialize runs, the Application of
 * AppUtils is used.
 */
public class MmkvUtils {
    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mmkv", Context.MODE_PRIVATE);
    }

    /**
     * Binds the store lazily when initialize was never called. This needs AppUtils.init to have
     * run first, because getApplicationContext is called on the Application it holds.
     */
    private static SharedPreferences prefs() {
        if (prefs == null) {
            initialize(AppUtils.getApp());
        }
        return prefs;
    }

    public static boolean encode(String key, String value) {
        return prefs().edit().putString(key, value).commit();
    }

    public static boolean encode(String key, long value) {
        return prefs().edit().putLong(key, value).commit();
    }

    public static boolean encode(String key, boolean value) {
        return prefs().edit().putBoolean(key, value).commit();
    }

    public static boolean decodeBool(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /**
     * A missing key reads as 0.
     */
    public static long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public static long decodeLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    /**
     * A missing key reads as null.
     */
    public static String decodeString(String key) {
        return decodeString(key, null);
    }

    public static String decodeString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }
}

/*
 * Reads and writes single values in the app's default SharedPreferences: per-name MP3 click flags,
 * a show-past-mark flag and an alarm trigger time. Writes use apply(), which updates the in-memory
 * values at once and saves them to disk in the background.
 */
package com.evdavan.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evdavan.aio.SleepFragment;

public class PreferenceHelper {
    /**
     * The given name is itself the preference key, so it must not clash with the fixed keys used
     * below.
     */
    public static void setMp3Clicked(Context context, String name, boolean isClicked) {
        Log.i("PreferenceHelper", "MP3::setMp3Clicked, " + name + ", value = " + isClicked);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(name, isClicked).apply();
    }

    public static boolean isMp3Clicked(Context context, String name) {
        boolean isClicked = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(name, false);
        Log.i("PreferenceHelper", "MP3::isMp3Clicked, " + name + ", res = " + isClicked);
        return isClicked;
    }

    /**
     * Defaults to true when the flag has never been stored.
     */
    public static boolean isShowPastMark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_past_mark", true);
    }

    public static void setShowPastMark(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("show_past_mark", value).apply();
    }

    /**
     * Returns 0 when no trigger time has been stored.
     */
    public static long getAlarmTriggerTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("alarm_trigger_time", 0L);
    }

    public static void putAlarmTriggerTime(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong("alarm_trigger_time", value).apply();
        // Logs the stored value both raw and formatted through SleepFragment's shared date-time
        // format.
        Log.i("PreferenceHelper", "putAlarmTriggerTime, triggerTime = " + value + " = "
                + SleepFragment.fullDateTimeFormat.format(value));
    }
}

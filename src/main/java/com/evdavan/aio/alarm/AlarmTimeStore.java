/*
 * Provides the alarm's time-picker dialog along with static helpers that read and write the alarm
 * time under one preference key. The static load and save methods call the inherited read, format
 * and write helpers, using the key from getPrefKey and the defaults of 7, 0 and 0. The dialog
 * overrides go through the same helpers: readInitialTime seeds the picker from loadTime, and
 * onTimeConfirmed stores the picked values through saveTime. The dialog and static callers
 * therefore share one stored value.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.content.Context;

import app.analytics.FirebaseUtil;

import com.evdavan.aio.timedialog.TimeChooseDialog;

public class AlarmTimeStore extends TimeChooseDialog {
    public AlarmTimeStore(Activity context) {
        super(context);
    }

    public static int[] loadTime(Context context) {
        String prefKey = getPrefKey();
        int defaultHour = defaultHour(), defaultMinute = defaultMinute(), defaultSecond = defaultSecond();
        // The array starts out holding the defaults and is then handed to readHourMinuteAm. It is
        // returned in whatever state that call leaves it, so a default remains wherever nothing
        // replaces it.
        int[] hourMinuteSecondAm = {defaultHour, defaultSecond, defaultMinute};
        readHourMinuteAm(context, prefKey, hourMinuteSecondAm);
        return hourMinuteSecondAm;
    }

    public static String loadTimeText(Context context) {
        String prefKey = getPrefKey();
        int defaultHour = defaultHour(), defaultMinute = defaultMinute(), defaultSecond = defaultSecond();
        int[] hourMinuteSecond = {defaultHour, defaultSecond, defaultMinute};

        return formatTime(context, prefKey, hourMinuteSecond);
    }

    /**
     * Unlike the other loaders, this passes no fallback value, so what an unset key yields is
     * decided entirely by readTime.
     */
    public static long loadTimeMillis(Context context) {
        String prefKey = getPrefKey();
        return readTime(context, prefKey);
    }

    public static void saveTime(Context context, int hour, int minute, int second) {
        String prefKey = getPrefKey();
        writeHourMinuteAm(context, prefKey, hour, minute, second);
    }

    public static void saveTimeMillis(Context context, long millis) {
        String prefKey = getPrefKey();
        writeTime(context, prefKey, millis);
    }

    @Override
    protected void onDialogShown() {
        FirebaseUtil.logEvent(getContext(), "Alarm_Timer");
    }

    @Override
    protected int[] readInitialTime(Context context) {
        return loadTime(context);
    }

    @Override
    protected void onTimeConfirmed(Context context, int hour, int minute, int second) {
        saveTime(context, hour, minute, second);
    }

    protected static int defaultMinute() {
        return 0;
    }

    protected static int defaultHour() {
        return 7;
    }

    protected static int defaultSecond() {
        return 0;
    }

    protected static String getPrefKey() {
        return "key_alarm_time";
    }
}

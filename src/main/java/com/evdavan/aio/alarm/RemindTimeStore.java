/*
 * Provides the reminder's time-picker dialog along with static helpers that read and write the
 * reminder time under RemindTimeChooseDialog_time. readInitialTime fills the picker from loadTime,
 * and onTimeConfirmed saves the picked values through saveTime. loadTimeMillis and saveTimeMillis
 * handle the full timestamp, which RemindSettingActivity moves forward and schedules. The defaults
 * describe 22:30.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.content.Context;

import app.analytics.FirebaseUtil;

import com.evdavan.aio.App;
import com.evdavan.aio.timedialog.TimeChooseDialog;

import java.util.Calendar;

public class RemindTimeStore extends TimeChooseDialog {
    public RemindTimeStore(Activity context) {
        super(context);
    }

    protected static int defaultHour() {
        // The default hour follows the clock format: 22 on a 24-hour clock, otherwise 10, the
        // 12-hour reading of 22.
        return App.use24HourFormat ? 22 : 10;
    }

    protected static int defaultMinute() {
        return 30;
    }

    protected static int defaultSecond() {
        return 1;
    }

    /**
     * Returns today's date at 22:30:00 in the default time zone. That moment may already be past,
     * in which case beginRemindWork moves it forward by whole days.
     */
    private static long defaultTimeMillis() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 22);
        now.set(Calendar.MINUTE, 30);
        now.set(Calendar.SECOND, 0);

        return now.getTimeInMillis();
    }

    public static int[] loadTime(Context context) {
        String prefKey = getPrefKey();
        int defaultHour = defaultHour(), defaultMinute = defaultMinute(), defaultSecond = defaultSecond();
        // The defaults fill the array in hour, minute, second order before readHourMinuteAm
        // receives it, so each default remains wherever nothing replaces it.
        int[] hourMinuteSecondAm = {defaultHour, defaultMinute, defaultSecond};
        readHourMinuteAm(context, prefKey, hourMinuteSecondAm);
        return hourMinuteSecondAm;
    }

    public static String loadTimeText(Context context) {
        String prefKey = getPrefKey();
        int defaultHour = defaultHour(), defaultMinute = defaultMinute(), defaultSecond = defaultSecond();
        int[] hourMinuteSecond = {defaultHour, defaultMinute, defaultSecond};

        return formatTime(context, prefKey, hourMinuteSecond);
    }

    public static long loadTimeMillis(Context context) {
        String prefKey = getPrefKey();
        // An unset key yields defaultTimeMillis() instead of leaving the result entirely to the
        // read helper, as AlarmTimeStore does.
        return readTimeOrDefault(context, prefKey, defaultTimeMillis());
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
        FirebaseUtil.logEvent(getContext(), "Remind_Timer");
    }

    @Override
    protected int[] readInitialTime(Context context) {
        return loadTime(context);
    }

    @Override
    protected void onTimeConfirmed(Context context, int hour, int minute, int second) {
        saveTime(context, hour, minute, second);
    }

    protected static String getPrefKey() {
        return "RemindTimeChooseDialog_time";
    }
}

/*
 * Restores the alarm after the device starts, since alarms registered with AlarmManager do not
 * survive a reboot. On a boot action it re-arms or deactivates the alarm through handleBootUp,
 * then calls RemindSettingActivity.activateRemind; shutdown actions are only logged.
 */
package com.evdavan.control.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmHelper;

public class BootEventReceiver extends BroadcastReceiver {
    public BootEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootEventReceiver", "onReceive, action = " + intent.getAction());
        String action = intent.getAction();
        if ("android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            handleBootUp(context);

            // Runs after the alarm handling even when that returned early or caught an exception.
            RemindSettingActivity.activateRemind(context);
        }
        else if ("android.intent.action.ACTION_SHUTDOWN".equals(action)
                || "android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
            handleShutDown(context);
        }
    }

    /**
     * Does nothing for an inactive alarm. With repeat days, a stored time already past is first
     * passed through AlarmSettingActivity.syncAlarmTime before arming. Without repeat days, a past
     * time switches the alarm off instead of arming it. A delta of exactly 0 counts as past. Any
     * exception is printed and dropped, so the receiver does not crash.
     */
    public static void handleBootUp(Context context) {
        Log.i("BootEventReceiver", "UNLOCK::onBootUp ");
        // ask for next schedule accroding to day marks
        try {
            boolean activated = AlarmSettingActivity.isAlarmActivated(context);
            Log.i("BootEventReceiver", "UNLOCK::onBootUp activated = " + activated);
            if (!activated) {
                return;
            }

            long t = AlarmTimeStore.loadTimeMillis(context);
            long delta = t - System.currentTimeMillis();
            Log.i("BootEventReceiver", "UNLOCK::onBootUp delta / alarmTime = " + delta + " / " + SleepFragment.shortDateTimeFormat.format(t));

            if (AlarmHelper.getWeekDays(context).size() > 0) {
                if (delta > 0) {
                    AlarmForegroundService.scheduleNext(context);
                } else {
                    // reset the time
                    AlarmSettingActivity.syncAlarmTime(context);
                    AlarmForegroundService.scheduleNext(context);
                }
            } else {
                // not a repeat alarm
                if (delta > 0) {
                    AlarmForegroundService.scheduleNext(context);
                } else {
                    // not repeated and not activated anymore
                    AlarmSettingActivity.setAlarmActivated(context, false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleShutDown(Context context) {
        Log.i("BootEventReceiver", "UNLOCK::onShutDown ");
    }
}

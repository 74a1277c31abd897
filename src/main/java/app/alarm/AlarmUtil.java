/*
 * Schedules a one-shot RTC_WAKEUP alarm that fires the given PendingIntent at a wall-clock time,
 * choosing the AlarmManager call by platform level.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.SleepFragment;

public class AlarmUtil {

    public static void setAlarm(Context context, long timeInMillis, PendingIntent pendingIntent) {
        Log.i("BootEventReceiver", "doSet, timeInMillis = " + SleepFragment.shortDateTimeFormat.format(timeInMillis));
        AlarmManager mgr1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr1 == null) return;
        // From API 23 a zero-length window asks for delivery at timeInMillis itself. Below that,
        // setExact is used when AlarmSettingActivity.isAboveApi18() returns true, and plain set
        // otherwise.
        if (Build.VERSION.SDK_INT >= 23) {
            mgr1.setWindow(AlarmManager.RTC_WAKEUP, timeInMillis, 0L, pendingIntent);//API 23
        } else {
            if (AlarmSettingActivity.isAboveApi18()) {
                mgr1.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            } else {
                mgr1.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            }
        }
    }

}

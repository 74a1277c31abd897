/*
 * Runs the alarm's ringing phase as a foreground service and holds the static helpers that arm,
 * route and stop it. scheduleNext registers an AlarmManager PendingIntent for AlarmRouterActivity.
 * When that fires, the router starts this service, which promotes itself with notification id 1003
 * in both onCreate and onStartCommand. stopAlarm cancels the pending alarm and stops the service,
 * and onDestroy then re-arms the next alarm when repeat days are set. Two static flags record
 * whether the player and the foreground state were started; they are shared by every caller in the
 * process.
 */
package com.evdavan.control.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.AlarmSoundActivity;
import com.evdavan.aio.alarm.AlarmTimeStore;
import app.common.NotificationUtils;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.control.play.AlarmPlayer;

import app.alarm.AlarmUtil;
import app.common.SpanUtils;
import app.context.IntentUtils;
import app.analytics.FirebaseUtil;
import app.file.FileUtil;

public class AlarmForegroundService extends Service {

    /**
     * Set once startPlayer has handed a file to AlarmPlayer without throwing; only
     * stopAlarmAndService resets it.
     */
    public static boolean isPlayerStarted = false;
    /**
     * True between a successful startForeground call and onDestroy; the service reads it only for
     * logging.
     */
    public static boolean isForegroundStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so returning null refuses any bind request.
        return null;
    }

    public Context getAppContext() {
        return this.getApplicationContext();
    }

    /**
     * timeLeft goes straight to NotificationUtils.formatClockDuration. The service itself always passes
     * -1.
     */
    public static Notification buildRunningNotification(Context context, long timeLeft, Intent intent) {
        return buildNotification(context, intent, context.getResources().getString(R.string.app_name), SpanUtils.formatString(context, R.string.notifier_alarm_running, NotificationUtils.formatClockDuration(timeLeft)));
    }

    public static Notification buildNotificationFor(Context context, long timeLeft, Class clazz) {
        Intent intent = new Intent(context, clazz);
        // Value 2 marks this content intent; AlarmRouterActivity puts 1 under the same key when it
        // opens SleepingActivity.
        intent.putExtra("extra_alarm_notifier", 2);
        return buildRunningNotification(context, timeLeft, intent);
    }

    public static Notification buildNotification(Context context, Intent intent, String title, String description) {
        String id = "alarm";
        Log.i("AFS", "NT::buildNotification, id = " + id);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating the channel on every build does no harm, because creating a channel id that
            // already exists does not reset its user-visible settings.
            NotificationChannel channel = new NotificationChannel(id, "alarm foreground service", importance);
            channel.setDescription("alarm foreground service");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A null sound keeps the channel silent; the audible ringing comes from AlarmPlayer.
            channel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), id);
        // Uses request code 0 and no update flag, so if a matching PendingIntent already exists it
        // is reused with the extras it was first created with.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(contentIntent);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo));
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.notifier_small_icon);
        builder.setContentText(description);
        builder.setWhen(System.currentTimeMillis());
        // Keeps updates to a notification that is already posted from sounding or vibrating again.
        builder.setOnlyAlertOnce(true);

        Notification n = builder.build();
        // FLAG_NO_CLEAR keeps the entry from being removed by a clear-all action; it goes only
        // when the service stops or the notification is cancelled.
        n.flags |= Notification.FLAG_NO_CLEAR;
        return n;
    }

    /**
     * Wraps startForeground so that any failure is printed and swallowed; isForegroundStarted then
     * keeps its old value and the caller carries on.
     */
    private void startForegroundCompat(int id, Notification notification) {
        try {
            startForeground(id, notification);
            isForegroundStarted = true;
            FirebaseUtil.logMessage("AFS", "startForegroundFullOs");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void showAlarmActivity(Context context) {
        Log.i("AFS", "ALARM::showActivity");
        try {
            Intent intent = new Intent(context, SleepingActivity.class);
            intent.putExtra("extra_int_event", 1);
            // NEW_TASK is needed because the context may not be an Activity; SINGLE_TOP hands the
            // intent to a SleepingActivity already on top instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the sound chosen in AlarmSoundActivity: the stored index selects a file name, which is
     * joined to the alarm directory. If that file is missing, the selection is saved back as index
     * 0 and the path is rebuilt from the reread value; the fallback file is not checked. Any
     * exception, such as an index beyond the file list, is printed and leaves isPlayerStarted
     * false.
     */
    public static void startPlayer(Context context) {
        Log.i("AFS", "ALARM::startPlayer");
        try {
            int position = AlarmSoundActivity.getSelectedSound(context);
            String item = AlarmSoundActivity.getSoundFiles(context)[position];
            String dest = AlarmSoundActivity.getAlarmDir(context) + "/" + item;
            if (!FileUtil.fileExists(dest)) {
                // revert the position to the default
                AlarmSoundActivity.saveSelectedSound(context, 0);
                position = AlarmSoundActivity.getSelectedSound(context);
                item = AlarmSoundActivity.getSoundFiles(context)[position];
                dest = AlarmSoundActivity.getAlarmDir(context) + "/" + item;
            }
            AlarmPlayer.getInstance(context).playFile(dest);
            isPlayerStarted = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms AlarmManager to open AlarmRouterActivity at the stored alarm time. The request code is
     * always the same, so a new schedule replaces the old one and stopAlarm can cancel it.
     */
    public static void scheduleNext(Context context) {
        AlarmUtil.setAlarm(context, AlarmTimeStore.loadTimeMillis(context), getAlarmIntent(context));
    }

    /**
     * Builds the same component and request code 1003 every time, so the PendingIntent that
     * stopAlarm cancels matches the one scheduleNext armed; FLAG_UPDATE_CURRENT replaces the
     * extras on an existing one.
     */
    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmRouterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 1003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts this service in the foreground while the alarm rings.
     */
    public static void start(Context context) {
        IntentUtils.startForegroundServiceCompat(context, new Intent(context, AlarmForegroundService.class), "AFS");
    }

    /**
     * Cancels the armed alarm first, then ends the ringing. On API 26 and 27 it only removes the
     * untagged notification with id 1003 and leaves the service running. On other versions it
     * stops the service, and onDestroy may re-arm a repeating alarm right after the cancel. A null
     * context does nothing.
     */
    public static void stopAlarm(Context context) {
        if (context != null) {
            FirebaseUtil.logMessage("AFS", "stopAlarm, sIsForegroundStarted = " + isForegroundStarted);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent(context));
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                AlarmHelper.getNotificationManager(context).cancel(1003);
            } else {
                Intent serviceIntent = new Intent(context, AlarmForegroundService.class);
                context.stopService(serviceIntent);
            }
        }
    }

    /**
     * Stops the service and clears isPlayerStarted without cancelling AlarmManager, so a pending
     * alarm stays armed; onDestroy still runs its rescheduling.
     */
    public static void stopAlarmAndService(Context context) {
        if (context != null) {
            FirebaseUtil.logMessage("AFS", "stopAlarm, sIsForegroundStarted = " + isForegroundStarted);
            Intent serviceIntent = new Intent(context, AlarmForegroundService.class);
            context.stopService(serviceIntent);
            isPlayerStarted = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseUtil.logMessage("AFS", "onCreate");
        // Promotes the service at once, because after startForegroundService the platform expects
        // startForeground within a short window; tapping the notification opens
        // AlarmSettingActivity.
        startForegroundCompat(1003, buildNotificationFor(getAppContext(), -1, AlarmSettingActivity.class));
    }

    /**
     * Removes the notification and, for an activated alarm with at least one repeat day, arms the
     * next one. calculateFuture only decides whether to schedule; scheduleNext arms whatever time
     * AlarmTimeStore holds. A one-shot alarm is not re-armed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        FirebaseUtil.logMessage("AFS", "onDestroy, cancelNotification");
        AlarmHelper.cancelNotification(getAppContext(), "AFS", 1003);

        // get the activated status from the setting activity
        isForegroundStarted = false;
        boolean activated = AlarmSettingActivity.isAlarmActivated(getAppContext());
        Log.i("AFS", "onDestroy, alarmActivated = " + activated);
        if (activated) {
            int weeksSize = AlarmHelper.getWeekDays(getAppContext()).size();
            Log.i("AFS", "onDestroy, weeksSize = " + weeksSize);
            if ((weeksSize > 0) && (AlarmHelper.calculateFuture(getAppContext()) >= System.currentTimeMillis())) {
                scheduleNext(getAppContext());
            }
        }
    }

    /**
     * Repeats startForeground on every start request, which updates the same id 1003 notification;
     * START_NOT_STICKY means the system does not recreate the service after killing its process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("AFS", "ALARM::onStartCommand, intent = " + intent);
        startForegroundCompat(1003, buildNotificationFor(getAppContext(), -1, AlarmSettingActivity.class));
        return START_NOT_STICKY;
    }
}

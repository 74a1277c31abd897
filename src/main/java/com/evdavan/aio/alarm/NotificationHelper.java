/*
 * Posts and cancels simple notifications, setting the small icon, the timestamp and, from Android
 * O on, a shared notification channel. showNotification makes a notification that dismisses itself
 * when tapped and passes it through buildNotification before posting it. Both showNotification and
 * cancelNotification catch every Throwable and only print it, so callers never see a failure.
 */
package com.evdavan.aio.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.garsatix.snore.insomnia.R;

public final class NotificationHelper {

  public static void cancelNotification(Context context, int id) {
    try {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
          notificationManager.cancel(id);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public static void showNotification(Context context, int id, CharSequence title,
      CharSequence message, PendingIntent pendingIntent) {
    try {
      Notification notification = buildNotification(context,
              new Notification.Builder(context).setContentText(message).setContentTitle(title).setAutoCancel(true).setContentIntent(pendingIntent));
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(id, notification);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  /**
   * On Android O and later a notification without a channel is not shown. The channel is therefore
   * created on the first call that finds it missing, named after the app, and attached to the
   * builder; older versions skip this step.
   */
  public static Notification buildNotification(Context context, Notification.Builder builder) {
      builder.setSmallIcon(R.drawable.notifier_small_icon)
              .setWhen(System.currentTimeMillis())
              .setOnlyAlertOnce(true);

      String channelId = "leakcanary";
      int sdkVer = Build.VERSION.SDK_INT;
    if (sdkVer >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager.getNotificationChannel(channelId) == null) {
        CharSequence channelName = context.getString(R.string.app_name);
        NotificationChannel notificationChannel =
            new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
      }
      builder.setChannelId(channelId);
    }

    // Builder.build() exists only from API 16, so older versions fall back to getNotification().
    if (sdkVer < Build.VERSION_CODES.JELLY_BEAN) {
        return builder.getNotification();
    } else {
        return builder.build();
    }
  }
}

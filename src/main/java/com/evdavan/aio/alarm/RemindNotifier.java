/*
 * Builds and posts the reminder notification. showMessage places the message in a custom remote
 * layout and makes a tap open RemindRouterActivity in a new task. It also sets the sound, ticker
 * and auto-cancel. On API 26 and later it first registers the channel and its group through
 * createChannel. The finished notification is handed to NotificationUtils.showNotification under
 * the caller's id.
 */
package com.evdavan.aio.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.common.NotificationUtils;
import app.activity.base.ActivityCounter;

import com.garsatix.snore.insomnia.R;

public class RemindNotifier {
    /**
     * Creates both the group and the channel on every call; NotificationManager accepts repeated
     * creation with the same ids without error. These classes exist only from API 26, so callers
     * must check the version first, as showMessage does.
     */
    public static void createChannel(Context context, String channelId) {
        NotificationChannelGroup notificationChannelGroup =
                new NotificationChannelGroup("group_second", "通知渠道组2");
        getNotificationManager(context).createNotificationChannelGroup(notificationChannelGroup);

        NotificationChannel channel =
                new NotificationChannel(channelId, "通知渠道2", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setGroup(notificationChannelGroup.getId());

        getNotificationManager(context).createNotificationChannel(channel);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showMessage(Context context, int nId, String channelId, String msg) {
        Log.i("RemindWorker", "showMsg, msg = " + msg);
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.remind_notification);
        notificationLayout.setTextViewText(R.id.title, msg);
        Log.i("RemindWorker", "showMsg, sCount = " + ActivityCounter.count);

        Intent intent = new Intent(context, RemindRouterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 combined with FLAG_UPDATE_CURRENT means every reminder shares one
        // PendingIntent, updated in place rather than created anew.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        int icon = R.drawable.notifier_small_icon;
        int sdkVersion = Build.VERSION.SDK_INT;
        builder.setSmallIcon(icon);
        builder.setTicker(msg);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setCustomContentView(notificationLayout);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // With setOnlyAlertOnce, posting again under the same id updates the notification without
        // playing the sound again.
        builder.setOnlyAlertOnce(true);

        if (sdkVersion >= 26) {
            createChannel(context, channelId);
            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();
        NotificationUtils.showNotification(context, nId, notification);
    }
}

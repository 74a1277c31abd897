/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message is logged as an analytics
 * event whose value shows whether billing is available, and its data payload is logged. A
 * notification payload is turned into a system notification. Tapping that notification opens
 * MessageRouterActivity, and every data entry is copied into the intent extras, so a "uri" key in
 * the data decides where the tap leads. New registration tokens are logged and passed on for
 * registration.
 */
package com.evdavan.aio.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.vip.VipActivity;

import app.analytics.FirebaseUtil;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The event value is 1 when billing is available and 0 otherwise.
        FirebaseUtil.logEventWithValue(getApplicationContext(), "FbMsgSrv_onMsgRecvd", VipActivity.isBillingAvailable(getApplicationContext()) ? 1L : 0L);
        Log.d("MyFirebaseMessaging", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMessaging", "Message data payload: " + remoteMessage.getData());

            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
            Map<String, String> data = remoteMessage.getData();
            Log.d("MyFirebaseMessaging", "Message Notification Body: " + body + ", " + data);
            showNotification(body, data);
        }
    }

    private void showNotification(String body, Map<String, String> data) {
        try {
            Intent i = new Intent(this, MessageRouterActivity.class);
            // If a router is already in the task, CLEAR_TOP removes the activities above it
            // instead of adding another copy on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    i.putExtra(entry.getKey(), entry.getValue());
                }
            }
            // Every notification uses request code 0. With FLAG_UPDATE_CURRENT, the newest extras
            // therefore replace those of any pending intent still outstanding, and FLAG_ONE_SHOT
            // lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = getString(R.string.firebase_default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.notifier_small_icon)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels are required from Android O on; creating one again with the
            // same id does not reset the importance of an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // Because the id is fixed, each new notification replaces the previous one instead of
            // stacking beside it.
            notificationManager.notify(20200324, notificationBuilder.build());
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }


    /**
     * Called when FCM issues a new token or refreshes the token for this app install.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMessaging", "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void handleDataPayload() {

    }

    private void sendRegistrationToServer(String token) {
    }
}

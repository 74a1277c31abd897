// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not served here): a
// Service base class; no messages arrive from a server here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that is told of incoming messages and new tokens; both do nothing unless overridden.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}

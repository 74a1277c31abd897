// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served here).
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A message handed to {@link FirebaseMessagingService#onMessageReceived}: its sender, data payload
 * and an optional notification.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param body the notification's body, or null for a data-only message
     */
    public RemoteMessage(String from, Map<String, String> data, String body) {
        this.from = from;
        this.data = data;
        this.notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}

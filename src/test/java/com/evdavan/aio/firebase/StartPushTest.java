/*
 * Feeds RemoteMessage objects straight into MyFirebaseMessagingService.onMessageReceived. It then
 * reads the notification posted with id 20200324 and replays its content intent into
 * MessageRouterActivity. The router is expected to finish and either open the message's "uri" as
 * an ACTION_VIEW link or, when there is no link, start SplashActivity only while
 * ActivityCounter.count shows no open screen. Started intents are read back in order from the
 * application shadow.
 */
package com.evdavan.aio.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evdavan.aio.AboutActivity;
import com.evdavan.aio.SplashActivity;
import com.garsatix.snore.insomnia.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.activity.base.ActivityCounter;

/**
 * A push message: its notification, and where a tap on it leads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPushTest {

    /**
     * Returns the oldest started intent not yet read, or null when none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void messageShowsANotificationWhoseTapOpensTheLinkItNames() {
        // setupService builds the service through its create step, so getSystemService and
        // getString can be called on it below.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender",
                Collections.singletonMap("uri", "http://sleep.example/tips"), "Sleep better tonight"));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(20200324);
        assertEquals("Sleep better tonight", shadowOf(notification).getContentText());
        // The channel named by the default-channel-id string resource must exist once a message
        // has been handled.
        assertNotNull(manager.getNotificationChannel(service.getString(R.string.firebase_default_notification_channel_id)));

        // getSavedIntent gives the intent wrapped in the PendingIntent; building the router with
        // it reproduces a tap without any notification UI.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Only create() runs, so the router is expected to start the link and finish from
        // onCreate.
        MessageRouterActivity router = Robolectric.buildActivity(MessageRouterActivity.class, tap).create().get();
        assertTrue(router.isFinishing());
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://sleep.example/tips", link.getDataString());
    }

    @Test
    public void aSecondMessageBeforeTheTapMakesTheTapOpenItsLink() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender",
                Collections.singletonMap("uri", "http://sleep.example/tips"), "Sleep better tonight"));
        // Both messages post under the same notification id, so the second replaces the first and
        // its pending intent must carry the newer uri.
        service.onMessageReceived(new RemoteMessage("sender",
                Collections.singletonMap("uri", "http://sleep.example/snoring"), "Why we snore"));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(20200324);
        assertEquals("Why we snore", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MessageRouterActivity.class, tap).create();
        assertEquals("http://sleep.example/snoring", next().getDataString());
    }

    @Test
    public void tapOnAMessageWithoutLinkStartsTheAppOnlyWhenNoScreenIsOpen() {
        // A count of 0 means no screen is open, so this first tap is expected to start
        // SplashActivity.
        ActivityCounter.count = 0;
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MessageRouterActivity.class);
        Robolectric.buildActivity(MessageRouterActivity.class, tap).create();
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());

        // With AboutActivity set up as an open screen, the same tap is expected to start nothing,
        // so next returns null.
        Robolectric.buildActivity(AboutActivity.class).setup();
        Robolectric.buildActivity(MessageRouterActivity.class, tap).create();
        assertNull(next());
    }
}

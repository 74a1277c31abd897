/*
 * Tests the bedtime reminder from both ends. Saving a time on RemindSettingActivity stores it
 * through RemindTimeStore and schedules a broadcast to RemindReceiver. A delivered broadcast posts
 * the notification with id 12345 and re-arms the alarm. AlarmTestSupport.reset runs before and
 * after each test so that application and alarm state do not carry over, and two tests set the
 * clock through AlarmTestSupport.localClock to check the day rollover. After each delivery, the
 * stored time and the next scheduled alarm are expected to agree.
 */
package com.evdavan.aio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evdavan.aio.AlarmTestSupport;
import com.garsatix.snore.insomnia.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bedtime reminder: its settings screen, RemindReceiver's notification and the daily re-arm.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    private Application app;

    @Before
    public void setUp() {
        app = AlarmTestSupport.reset();
    }

    @After
    public void tearDown() {
        AlarmTestSupport.reset();
    }

    private Notification reminder() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
    }

    @Test
    public void savingTheReminderTimeArmsRemindReceiverWhichShowsTheNotification() {
        // Opened as the More tab opens it.
        Intent open = new Intent(app, RemindSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RemindSettingActivity screen = Robolectric.buildActivity(RemindSettingActivity.class, open).setup().get();

        screen.findViewById(R.id.time_container).performClick();
        // The picker is confirmed without changes, so the saved time is the dialog's starting
        // value, which the asserts below expect to be 22:30 and later than now.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_container).performClick();

        long time = RemindTimeStore.loadTimeMillis(app);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        assertTrue(time > System.currentTimeMillis());
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // peekNextScheduledAlarm leaves the alarm in the shadow's list so it can be fired below.
        ShadowAlarmManager.ScheduledAlarm alarm = AlarmTestSupport.alarms().peekNextScheduledAlarm();
        assertEquals(time, alarm.triggerAtTime);
        assertEquals(RemindReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing sends the alarm's pending broadcast, and idling the main looper lets
        // RemindReceiver run before the notification is read.
        AlarmTestSupport.alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = reminder();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.remind_notification_title), notification.tickerText.toString());
        // The alarm was fired before its time, so that time is still ahead and the receiver is
        // expected to re-arm for the same stored value.
        assertEquals(time, AlarmTestSupport.alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aReminderHandledAfterItsHourIsReArmedForTheSameTimeTheNextDay() {
        // At 22:00, a reminder stored for 21:59 today is already past, so the receiver is expected
        // to move it to 21:59 tomorrow.
        AlarmTestSupport.localClock(22, 0);
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, 21);
        due.set(Calendar.MINUTE, 59);
        due.set(Calendar.SECOND, 0);
        RemindTimeStore.saveTimeMillis(app, due.getTimeInMillis());

        app.sendBroadcast(new Intent("com.evdavan.aio.alarm.action_remind").setClass(app, RemindReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(reminder());
        due.add(Calendar.DAY_OF_YEAR, 1);
        // Compared in whole seconds because due never clears its MILLISECOND field; dividing by
        // 1000 drops any difference below a second.
        assertEquals(due.getTimeInMillis() / 1000, RemindTimeStore.loadTimeMillis(app) / 1000);
        // Unlike peek, getNextScheduledAlarm removes the alarm it returns.
        assertEquals(RemindTimeStore.loadTimeMillis(app), AlarmTestSupport.alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aReminderStoredOnAnEarlierDayIsArmedForTodayWhenItsHourIsStillAhead() {
        // At 08:00, yesterday's 22:30 is past but today's 22:30 is still ahead, so one day is
        // added rather than two.
        AlarmTestSupport.localClock(8, 0);
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, 22);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.add(Calendar.DAY_OF_YEAR, -1);
        RemindTimeStore.saveTimeMillis(app, due.getTimeInMillis());

        app.sendBroadcast(new Intent("com.evdavan.aio.alarm.action_remind").setClass(app, RemindReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        // Yesterday's 22:30 moves on to today's, which is still ahead at 08:00.
        due.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(due.getTimeInMillis() / 1000, RemindTimeStore.loadTimeMillis(app) / 1000);
        assertEquals(RemindTimeStore.loadTimeMillis(app), AlarmTestSupport.alarms().getNextScheduledAlarm().triggerAtTime);
    }
}

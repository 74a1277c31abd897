/*
 * Tests the alarm end to end on Robolectric. It covers scheduling through AlarmManager, firing
 * into AlarmRouterActivity, ringing on SleepingActivity with sound and vibration, snooze and stop,
 * ringing during a night from SleepSamplingService, re-arming at boot, and next-fire-time
 * arithmetic across midnight and a daylight-saving change. AlarmTestSupport.reset runs before and
 * after every test. Robolectric records activity and service starts without running them, so the
 * tests read each recorded intent and build the activity or service from it by hand.
 */
package com.evdavan.control.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.AlarmSnoozeActivity;
import com.evdavan.aio.AlarmSoundActivity;
import com.evdavan.aio.AlarmTestSupport;
import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.alarm.RemindReceiver;
import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.alarm.RemindTimeStore;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.play.AlarmPlayer;
import com.garsatix.snore.insomnia.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The alarm firing through AlarmManager, its ring, snooze and stop, and its restore after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    /**
     * MINUTE and DAY are millisecond spans, added to System.currentTimeMillis to build the
     * millisecond times the stores save and AlarmManager reports as triggerAtTime.
     */
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private Application app;

    @Before
    public void setUp() {
        app = AlarmTestSupport.reset();
    }

    @After
    public void tearDown() {
        AlarmTestSupport.reset();
    }

    /**
     * Gives the class the alarm's PendingIntent would start, which is how the router alarm is told
     * apart from the reminder broadcast when both are armed.
     */
    private static String target(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    @Config(instrumentedPackages = "com.evdavan.aio.sleeping") // the snooze countdown on Robolectric's clock
    public void atItsTimeTheAlarmOpensTheSleepingScreenAndRingsUntilSnoozedOrStopped() {
        stubserver.StubServer.start();
        // As the settings screen leaves it: on, 10 minutes ahead, a 30-minute phase, 2-minute snooze.
        AlarmSettingActivity.setAlarmActivated(app, true);
        AlarmTimeStore.saveTimeMillis(app, System.currentTimeMillis() + 10 * MINUTE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_alarm_phase", 4)
                .putInt("key_int_alarm_snooze_regular_interval", 1).apply();
        AlarmSnoozeActivity.setSmartMode(app, false);
        String sound = AlarmSoundActivity.getAlarmDir(app) + "/Exciting_Morning.mp3";
        // Without playable the media player could not open this file, and the sound checks below
        // would have nothing playing.
        AlarmTestSupport.playable(sound);
        // scheduleNext arms an AlarmManager alarm aimed at AlarmRouterActivity;
        // AlarmTestSupport.armed picks out scheduled alarms by that target.
        AlarmForegroundService.scheduleNext(app);

        // Firing only sends the PendingIntent, and Robolectric records the activity start without
        // creating it, so the router is then built by hand from the recorded intent.
        AlarmTestSupport.alarms().fireAlarm(AlarmTestSupport.armed(AlarmRouterActivity.class).get(0));
        Robolectric.buildActivity(AlarmRouterActivity.class, SleepTestSupport.nextStarted(null, AlarmRouterActivity.class)).create();

        Intent ringing = SleepTestSupport.nextStarted(null, SleepingActivity.class);
        assertEquals(SleepingActivity.class.getName(), ringing.getComponent().getClassName());
        // The router forwards to the sleeping screen with extra_int_event 1, the same value the
        // in-night ring carries in the next test.
        assertEquals(1, ringing.getIntExtra("extra_int_event", 0));
        Intent service = shadowOf(app).getNextStartedService();
        // The service is built from its recorded start intent and taken through onStartCommand;
        // the foreground notification is checked only after that has run.
        ServiceController<AlarmForegroundService> afs = Robolectric.buildService(AlarmForegroundService.class, service).create().startCommand(0, 1);
        assertNotNull(shadowOf(afs.get()).getLastForegroundNotification());
        MediaPlayer player = AlarmTestSupport.player();
        assertEquals(DataSource.toDataSource(sound), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        SleepingActivity sleeping = Robolectric.buildActivity(SleepingActivity.class, ringing).setup().get();
        TextView snooze = sleeping.findViewById(R.id.snooze_text);
        // Snooze silences the ring and starts the countdown on the sleeping screen; idling the
        // main looper runs the work the click posted.
        snooze.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        // Either text passes because the countdown from 2:00 may already have ticked once by the
        // time the looper idles; the actual text is the failure message.
        assertTrue(snooze.getText().toString(), snooze.getText().toString().matches("01:59|02:00"));

        // The snooze runs out and the alarm rings again; Stop ends the sound and the vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(122));
        // The vibration coming back on is taken as the ring restarting; 122 s covers the
        // two-minute snooze with a margin.
        assertTrue(shadowOf(vibrator).isVibrating());
        sleeping.findViewById(R.id.alarm_stop_container).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(sleeping.isFinishing());
        // Stop asks the foreground service to stop, but Robolectric only records the stop, so the
        // controller is destroyed by hand to run its teardown.
        assertEquals(AlarmForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        afs.destroy();
        // Monday to Friday repeat: the next ring is armed at the time the sleeping screen synced.
        assertEquals(AlarmTimeStore.loadTimeMillis(app), AlarmTestSupport.armed(AlarmRouterActivity.class).get(0).triggerAtTime);
    }

    @Test
    public void duringANightTheAlarmRingsOnceTheClockIsWithinItsWakeUpPhase() throws ReflectiveOperationException {
        // The private static field is set to false through reflection, so the service is created
        // with it false.
        Field inWindow = SleepSamplingService.class.getDeclaredField("alarmInFuture");
        inWindow.setAccessible(true);
        inWindow.set(null, false);
        AlarmSettingActivity.setAlarmActivated(app, true);
        AlarmTimeStore.saveTimeMillis(app, System.currentTimeMillis() + 20 * MINUTE);
        AlarmTestSupport.playable(AlarmSoundActivity.getAlarmDir(app) + "/Exciting_Morning.mp3");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_alarm_phase", 1).apply();
        // Only onCreate is run; from here on the test drives the service purely by advancing the
        // main looper.
        Robolectric.buildService(SleepSamplingService.class).create();

        // A 10-minute phase: 20 minutes before the alarm is still outside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Null means no SleepingActivity start was recorded during those two seconds.
        assertEquals(null, SleepTestSupport.nextStarted(null, SleepingActivity.class));

        // A 30-minute phase takes in the present: the ring starts silent and grows each second.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_alarm_phase", 4).apply();
        // One more second is enough for the new phase to take effect, so the service reads the
        // phase on each pass rather than fixing it at creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent ringing = SleepTestSupport.nextStarted(null, SleepingActivity.class);
        assertEquals(SleepingActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals(1, ringing.getIntExtra("extra_int_event", 0));
        assertTrue(AlarmTestSupport.player().isPlaying());
        // Volume starts at 1 percent and gains 1 each second: after two more seconds it is 3.
        assertEquals(1, AlarmPlayer.getInstance(app).getVolumePercent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, AlarmPlayer.getInstance(app).getVolumePercent());
    }

    @Test
    public void afterARebootTheAlarmAndTheReminderAreArmedAgainForTheirNextTimes() {
        // The phone was off for three days: both stored times have passed.
        AlarmSettingActivity.setAlarmActivated(app, true);
        // Both stored times are three days old. Boot must roll the alarm forward to within four
        // days of now, and the reminder, set a minute later, to within one day.
        AlarmTimeStore.saveTimeMillis(app, System.currentTimeMillis() - 3 * DAY);
        RemindTimeStore.saveTimeMillis(app, System.currentTimeMillis() - 3 * DAY + MINUTE);

        // sendBroadcast only queues the delivery; idling the main looper is what runs the boot
        // receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        long alarmTime = AlarmTimeStore.loadTimeMillis(app);
        long remindTime = RemindTimeStore.loadTimeMillis(app);
        long now = System.currentTimeMillis();
        assertTrue(alarmTime > now && alarmTime < now + 4 * DAY);
        assertTrue(remindTime > now && remindTime <= now + DAY);
        List<ShadowAlarmManager.ScheduledAlarm> armed = AlarmTestSupport.alarms().getScheduledAlarms();
        // Exactly two alarms are armed, the router alarm and the reminder broadcast, each at the
        // time its store now holds.
        assertEquals(2, armed.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            boolean isAlarm = AlarmRouterActivity.class.getName().equals(target(alarm));
            assertEquals(isAlarm ? alarmTime : remindTime, alarm.triggerAtTime);
            assertEquals(isAlarm ? AlarmRouterActivity.class.getName() : RemindReceiver.class.getName(), target(alarm));
        }
    }

    @Test
    public void aOneTimeAlarmThatPassedWhileOffIsSwitchedOffAtBoot() {
        AlarmSettingActivity.setAlarmActivated(app, true);
        // Week marks of 0 mean no repeat day, the same no-repeat case as the first entry in the
        // next-fire-time test.
        AlarmHelper.saveWeekMarks(app, 0);
        AlarmTimeStore.saveTimeMillis(app, System.currentTimeMillis() - DAY);
        // The reminder is off, so the empty schedule checked below depends only on the alarm.
        RemindSettingActivity.setActivated(app, false);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The passed one-time alarm is switched off rather than moved, and nothing is armed.
        assertFalse(AlarmSettingActivity.isAlarmActivated(app));
        assertTrue(AlarmTestSupport.alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Next fire time: the clock reads 23:30, the alarm is set to 7:00.
     */
    @Test
    public void theNextFireTimeCrossesMidnightToTheNextRepeatDay() {
        // Fixing the wall clock at 23:30 means 7:00 today has already passed, so every case lands
        // on a later day.
        AlarmTestSupport.localClock(23, 30);
        Calendar today = Calendar.getInstance();
        // Worked through: Calendar's Sunday is 1, giving (1+5)%7+1 = 7; Monday is 2, giving
        // (2+5)%7+1 = 1.
        int day = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 1 = Monday .. 7 = Sunday
        // Each case is {marks, days ahead}, with bit k standing for day k+1. With no marks the
        // alarm goes to tomorrow. Bit day%7 is tomorrow (Sunday 7 wraps to Monday's bit 0), so it
        // also goes to tomorrow. Bit day-1 is today, whose 7:00 has passed, so it goes a week
        // ahead. All seven bits give tomorrow. For a Wednesday (day 3), today is 0b100 and
        // tomorrow is 0b1000.
        int[][] cases = {{0, 1}, {1 << (day % 7), 1}, {1 << (day - 1), 7}, {0b1111111, 1}};
        for (int[] c : cases) {
            AlarmHelper.saveWeekMarks(app, c[0]);
            // saveTime follows saveWeekMarks in each round because the stored millis must reflect
            // the marks just set.
            AlarmTimeStore.saveTime(app, 7, 0, 0);

            Calendar expected = (Calendar) today.clone();
            expected.set(Calendar.HOUR_OF_DAY, 7);
            expected.set(Calendar.MINUTE, 0);
            expected.set(Calendar.SECOND, 0);
            expected.add(Calendar.DAY_OF_YEAR, c[1]);
            long stored = AlarmTimeStore.loadTimeMillis(app);
            // The times are compared in whole seconds so that millisecond remainders do not
            // matter; the message prints the marks in binary.
            assertEquals("marks " + Integer.toBinaryString(c[0]), expected.getTimeInMillis() / 1000, stored / 1000);
            // calculateFuture must agree with the stored time to the minute.
            assertEquals(stored / 60_000, AlarmHelper.calculateFuture(app) / 60_000);
        }
    }

    /**
     * The clock reads 12:00 the day before the clocks spring forward at 2:00; the alarm is set to
     * 7:00 and repeats on the next day only.
     */
    @Test
    public void aRepeatAlarmAcrossASpringForwardKeepsItsClockTime() {
        AlarmTestSupport.localClock(12, 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The wall clock is real, so the change comes to it: a zone whose daylight saving starts
        // tomorrow at 2:00, as New York's does on the second Sunday of March.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), "SpringForward",
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 0, 2 * 3600_000,
                (tomorrow.get(Calendar.MONTH) + 6) % 12, 1, 0, 2 * 3600_000));
        // This calendar is built after the default zone has changed, so it and every later
        // calendar follow the new rules. Passing a dayOfWeek of 0 above makes the start an exact
        // day of the month, and the end rule six months on only completes the zone.
        Calendar alarm = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, 7);
        alarm.set(Calendar.MINUTE, 0);
        alarm.set(Calendar.SECOND, 0);
        int day = (alarm.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 1 = Monday .. 7 = Sunday
        AlarmSettingActivity.setAlarmActivated(app, true);
        // Bit day%7 is tomorrow's weekday, so tomorrow is the alarm's only repeat day.
        AlarmHelper.saveWeekMarks(app, 1 << (day % 7));
        // Today's 7:00 is stored, a time that the 12:00 clock has already passed.
        AlarmTimeStore.saveTimeMillis(app, alarm.getTimeInMillis());

        // Today's 7:00 has passed, so the boot re-syncs the alarm from its repeat days.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Adding one calendar day keeps the 7:00 wall time across the jump, so the expected
        // instant is 23 hours after today's alarm, not 24.
        alarm.add(Calendar.DAY_OF_YEAR, 1);
        long stored = AlarmTimeStore.loadTimeMillis(app);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(stored);
        assertEquals(at.getTime().toString(), alarm.getTimeInMillis() / 1000, stored / 1000);
        // The hour is read in the new zone; a plain 24-hour step from today's 7:00 would read 8:00
        // here.
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        // The time armed in AlarmManager must be the same millis as the stored time.
        assertEquals(stored, AlarmTestSupport.armed(AlarmRouterActivity.class).get(0).triggerAtTime);
    }
}

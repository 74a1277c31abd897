/*
 * Drives AlarmSettingActivity as the More tab opens it, with request code 2. The tests check what
 * each row stores in the default SharedPreferences, what the screen shows, and what is scheduled
 * with AlarmManager for AlarmRouterActivity. Sub-screens are built from the intents the settings
 * screen started, rows are tapped by adapter position, and the settings screen is refreshed with
 * pause and resume. setUp and tearDown both reset through AlarmTestSupport, so each test starts
 * fresh and leaves nothing behind.
 */
package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.control.alarm.AlarmRouterActivity;
import com.garsatix.snore.insomnia.R;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The alarm settings screen, opened from the More tab's alarm row, and its sub-screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // reset returns the fresh application, and the preferences are read from it.
        app = AlarmTestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // Resetting again afterwards keeps the restored time zone and cleared state from leaking
        // into later tests.
        AlarmTestSupport.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps row position of a list screen that the settings screen opened.
     */
    private static <T extends Activity> T tapRow(Class<T> screen, Intent intent, int position) {
        // setup creates, starts and resumes the screen. Idling the main looper lets the
        // RecyclerView lay out its rows; findViewHolderForAdapterPosition returns null for a row
        // that is not laid out.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        return activity;
    }

    @Test
    public void switchingTheAlarmOnAndSavingItsTimeSchedulesItWithAlarmManager() {
        AlarmSettingActivity screen = AlarmTestSupport.openFromMore(AlarmSettingActivity.class, 2).get();

        // The alarm is switched on, then the time dialog is confirmed without moving its wheels,
        // so the default 7:00 is saved.
        screen.findViewById(R.id.activate_container).performClick();
        screen.findViewById(R.id.time_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_container).performClick();

        assertTrue(prefs.getBoolean("key_alarm_activated", false));
        long time = prefs.getLong("key_alarm_time", -1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        // The saved time is the next 7:00 after now, so it always lies in the future.
        assertTrue(time > System.currentTimeMillis());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals("7:00 AM", text(screen, R.id.time_desc));
        // armed keeps only the alarms for the router, so the app's other alarms are not counted.
        // There must be exactly one, set at the saved time.
        List<ShadowAlarmManager.ScheduledAlarm> armed = AlarmTestSupport.armed(AlarmRouterActivity.class);
        assertEquals(1, armed.size());
        assertEquals(time, armed.get(0).triggerAtTime);
    }

    @Test
    public void switchingTheAlarmOffCancelsItsScheduledRing() throws InterruptedException {
        AlarmSettingActivity screen = AlarmTestSupport.openFromMore(AlarmSettingActivity.class, 2).get();
        screen.findViewById(R.id.activate_container).performClick();
        assertEquals(1, AlarmTestSupport.armed(AlarmRouterActivity.class).size());

        Thread.sleep(150); // the switch row ignores a second tap within 100 ms
        screen.findViewById(R.id.activate_container).performClick();

        assertFalse(prefs.getBoolean("key_alarm_activated", true));
        assertTrue(AlarmTestSupport.armed(AlarmRouterActivity.class).isEmpty());
    }

    @Test
    public void repeatDaysPhaseAndSnoozeAreStoredAndShownOnTheSettingsScreen() {
        ActivityController<AlarmSettingActivity> controller = AlarmTestSupport.openFromMore(AlarmSettingActivity.class, 2);
        AlarmSettingActivity screen = controller.get();
        screen.findViewById(R.id.activate_container).performClick();

        // Saturday joins the default Monday to Friday; the result reschedules the alarm.
        screen.findViewById(R.id.repeat_container).performClick();
        Intent repeat = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The five default days plus the tapped row give six set bits: 0b111111, or 63.
        tapRow(AlarmRepeatActivity.class, repeat, 5);
        // The result is handed back by hand because the two activities were built separately. Its
        // code is RESULT_CANCELED, yet the week marks stored by the tap stand.
        shadowOf(screen).receiveResult(repeat, Activity.RESULT_CANCELED, null);
        assertEquals(0b111111, prefs.getInt("key_int_week_marks", 0));

        screen.findViewById(R.id.phase_container).performClick();
        AlarmPhaseActivity phase = tapRow(AlarmPhaseActivity.class, SleepTestSupport.nextStarted(null, AlarmPhaseActivity.class), 4);
        // Row 4 is stored as phase index 4, which AlarmPhaseActivity turns into 30 minutes.
        assertEquals(4, prefs.getInt("key_int_alarm_phase", 0));
        assertEquals(30 * 60_000L, AlarmPhaseActivity.getPhaseDurationMillis(app));
        // With the alarm at 7:00 and a 30 min phase, the window runs from 06:30 to 07:00.
        assertTrue(text(phase, R.id.alarm_phase_tips).contains("06:30 AM - 07:00 AM"));

        screen.findViewById(R.id.alarm_snooze_container).performClick();
        AlarmSnoozeActivity snooze = tapRow(AlarmSnoozeActivity.class, SleepTestSupport.nextStarted(null, AlarmSnoozeActivity.class), 1);
        snooze.findViewById(R.id.regular_container).performClick();
        // Row 1 gives a 2 min snooze: 2 × 60 000 = 120 000 ms.
        assertEquals(2 * 60_000L, AlarmSnoozeActivity.getSnoozeMillis(app));

        // Pausing and resuming makes the screen re-read the stored settings into its descriptions.
        controller.pause().resume();
        assertEquals(" Mon Tue Wed Thu Fri Sat", text(screen, R.id.repeat_desc));
        assertEquals("30 min", text(screen, R.id.phase_desc));
        assertEquals("2 min", text(screen, R.id.alarm_snooze_desc));
        assertTrue(screen.findViewById(R.id.alarm_snooze_container).isEnabled());
        // Rescheduling after the repeat change still leaves exactly one alarm for the router.
        assertEquals(1, AlarmTestSupport.armed(AlarmRouterActivity.class).size());
    }

    @Test
    public void aSoundThatIsNotOnTheDeviceIsDownloadedFromTheServerThenChosen() throws InterruptedException {
        // The stub server serves the sound file to download.
        stubserver.StubServer.start();
        String path = AlarmSoundActivity.getAlarmDir(app) + "/Bright_Day.mp3";
        // Deleting the file makes the sound absent, so choosing it must trigger a download.
        new File(path).delete();
        // ShadowMediaPlayer can play the path only once it has been registered this way.
        AlarmTestSupport.playable(path);
        ActivityController<AlarmSettingActivity> controller = AlarmTestSupport.openFromMore(AlarmSettingActivity.class, 2);

        controller.get().findViewById(R.id.sound_container).performClick();
        tapRow(AlarmSoundActivity.class, SleepTestSupport.nextStarted(null, AlarmSoundActivity.class), 1);
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper so the download's callbacks
        // can run, and stops as soon as sound index 1 is stored.
        for (int i = 0; i < 500 && prefs.getInt("key_int_alarm_sound", 0) != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, prefs.getInt("key_int_alarm_sound", 0));
        // The downloaded file has content.
        assertTrue(new File(path).length() > 0);
        controller.pause().resume();
        // The file name Bright_Day.mp3 is shown as "Bright Day".
        assertEquals("Bright Day", text(controller.get(), R.id.sound_desc));
    }
}

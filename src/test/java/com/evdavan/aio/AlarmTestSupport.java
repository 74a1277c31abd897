package com.evdavan.aio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.evdavan.control.play.AlarmPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Alarm screens opened as the app opens them, and the wall clock's time of day chosen through the
 * time zone (Robolectric leaves System.currentTimeMillis real).
 */
public final class AlarmTestSupport {

    private static final TimeZone ZONE = TimeZone.getDefault();

    private AlarmTestSupport() {
    }

    /**
     * The real zone, and a fresh process as SleepTestSupport makes it (AlarmPlayer, a singleton,
     * would hold the previous test's context).
     */
    public static Application reset() {
        TimeZone.setDefault(ZONE);
        return SleepTestSupport.reset();
    }

    /**
     * Picks a time zone in which the local clock now reads hour:minute (plus the current seconds).
     */
    public static void localClock(int hour, int minute) {
        // SleepFragment's date formats keep the zone of the moment its class loads: load it first.
        SleepFragment.shortDateTimeFormat.getTimeZone();
        long day = 24 * 3600_000L;
        long now = System.currentTimeMillis();
        long offset = (hour * 3600_000L + minute * 60_000L - (now % day) / 60_000L * 60_000L) % day;
        long abs = Math.abs(offset) / 60_000L;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", abs / 60, abs % 60)));
    }

    /**
     * Starts target from a host activity the way MoreFragment's row does
     * (IntentUtils.startActivityForResult) and returns it created, started and resumed.
     */
    public static <T extends Activity> ActivityController<T> openFromMore(Class<T> target, int requestCode) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        app.context.IntentUtils.startActivityForResult(host, target, requestCode);
        return Robolectric.buildActivity(target, shadowOf(host).getNextStartedActivityForResult().intent).setup();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The scheduled alarms that start or reach the given component (App arms the reminder at start).
     */
    public static List<ShadowAlarmManager.ScheduledAlarm> armed(Class<?> target) {
        List<ShadowAlarmManager.ScheduledAlarm> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                armed.add(alarm);
            }
        }
        return armed;
    }

    /**
     * AlarmPlayer's current MediaPlayer (null before it played anything).
     */
    public static android.media.MediaPlayer player() {
        try {
            Field field = AlarmPlayer.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (android.media.MediaPlayer) field.get(AlarmPlayer.getInstance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets ShadowMediaPlayer play the file at path (it reads no file, only what it is told).
     */
    public static void playable(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }
}

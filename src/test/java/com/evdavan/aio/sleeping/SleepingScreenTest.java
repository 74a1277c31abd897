/*
 * Starts a night from the sleep tab and checks the dashboard's texts, the lullaby player, the
 * duration-goal picker, the low-battery dialog and the notes drawer under Robolectric. setUp
 * resets the app state, grants the microphone and keeps the default preferences. The tests use
 * those preferences to read the saved goal and to turn VIP on before the night starts. The drawer
 * tests tap the first row of the note list through tapFirstNote and read the count NoteDbHelper
 * keeps for note id 3 in the current section. Without VIP the tap starts an activity whose class
 * name contains Vip, and the count stays 0.
 */
package com.evdavan.aio.sleeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.control.play.SoundPlayerService;
import com.garsatix.snore.insomnia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The sleeping dashboard: clock, alarm label, lullaby player, duration goal, battery warning and
 * the notes drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepingScreenTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = SleepTestSupport.reset();
        SleepTestSupport.setMicrophone(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks through every dialog Robolectric recorded as shown, not only the latest; a dialog
     * counts only if it is still showing and some view under its decor view holds the text.
     */
    private static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && SleepTestSupport.findText(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks the content container of the row at adapter position 0; the holder must already be
     * bound, as no idle runs first.
     */
    private void tapFirstNote(SleepingActivity sleeping) {
        RecyclerView notes = sleeping.findViewById(R.id.note_recycler);
        notes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_container).performClick();
    }

    @Test
    public void theDashboardShowsTheNightAndSavesTheDurationGoal() {
        SleepingActivity sleeping = SleepTestSupport.startNight(SleepTestSupport.startSleepTab());

        assertFalse(text(sleeping.getWindow().getDecorView(), R.id.sleeping_text).isEmpty());
        assertEquals(app.getString(R.string.sleep_alarm_off), text(sleeping.getWindow().getDecorView(), R.id.alarm_text));

        // The lullaby player plays the chosen sound.
        sleeping.findViewById(R.id.player_btn_image).performClick();
        boolean playerStarted = false;
        // Drains every service start queued so far and passes if any one of them names
        // SoundPlayerService, so other services started with the night do not fail the check.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            playerStarted |= SoundPlayerService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(playerStarted);

        // The goal picker saves the chosen duration (8 h when nothing was chosen before).
        assertFalse(prefs.contains("duration_goal"));
        sleeping.findViewById(R.id.goal_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_container).performClick();
        // Stored in milliseconds: 8 × 3,600,000 = 28,800,000, which the goal text renders as
        // 8h0min.
        assertEquals(28800000L, prefs.getLong("duration_goal", 0));
        assertEquals(app.getString(R.string.sleeping_fragment_dur_goal, "8h0min"),
                text(sleeping.getWindow().getDecorView(), R.id.goal_text));
    }

    @Test
    public void aLowBatteryIsWarnedAboutUnlessCharging() {
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // 20% capacity with the status set to discharging, the case in which the warning is
        // expected.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);

        SleepTestSupport.startNight(SleepTestSupport.startSleepTab());

        // The dialog is found by its title text anywhere under its decor view, whichever dialog
        // happens to be the latest.
        assertTrue(dialogShows(app.getString(R.string.sleeping_activity_low_battery_title)));
    }

    @Test
    public void aVipCountsNotesInTheDrawer() {
        prefs.edit().putInt("key_int_is_vip", 1).apply();
        SleepingActivity sleeping = SleepTestSupport.startNight(SleepTestSupport.startSleepTab());

        // Each tap adds one to the count, so two taps leave 2.
        tapFirstNote(sleeping);
        tapFirstNote(sleeping);

        // The drawer lists the notes by their sort order, "Love" (id 3) first.
        assertEquals(2, NoteDbHelper.getInstance(app).getActionCount(SleepTestSupport.sectionId(), 3));
    }

    @Test
    public void aLongPressResetsTheCountAndLiftingTheFingerKeepsIt() {
        prefs.edit().putInt("key_int_is_vip", 1).apply();
        SleepingActivity sleeping = SleepTestSupport.startNight(SleepTestSupport.startSleepTab());
        tapFirstNote(sleeping);
        // The list shows the count, and the sleep tab behind runs what it queued at the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, NoteDbHelper.getInstance(app).getActionCount(SleepTestSupport.sectionId(), 3));

        // Frames from here on come only as the test moves the clock, 10 ms at a time, so the list's
        // change animation takes its time. The finger rests on the note past the long-press
        // timeout, then lifts 100 ms later.
        ShadowChoreographer.setPaused(true);
        RecyclerView notes = sleeping.findViewById(R.id.note_recycler);
        View note = notes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_container);
        // down serves both as the events' down time and as the start of the hold that the loop
        // measures.
        long down = SystemClock.uptimeMillis();
        note.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Each idleFor moves the clock and runs the callbacks due within it, including the
        // long-press check that the view posts on ACTION_DOWN.
        while (SystemClock.uptimeMillis() - down < ViewConfiguration.getLongPressTimeout() + 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The UP keeps the DOWN's down time, so both belong to one gesture; the count the long
        // press reset must survive the lift.
        note.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // This second idle lets the list's change animation finish, so the holder at position 0
        // shows the rebound count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, NoteDbHelper.getInstance(app).getActionCount(SleepTestSupport.sectionId(), 3));
        assertEquals("0", text(notes.findViewHolderForAdapterPosition(0).itemView, R.id.count_text));
    }

    @Test
    public void withoutVipTheNotesLeadToTheOffer() {
        SleepingActivity sleeping = SleepTestSupport.startNight(SleepTestSupport.startSleepTab());

        // Without the VIP preference, the tap stores nothing and starts the offer instead.
        tapFirstNote(sleeping);

        assertEquals(0, NoteDbHelper.getInstance(app).getActionCount(SleepTestSupport.sectionId(), 3));
        Intent offer = shadowOf(sleeping).getNextStartedActivity();
        assertNotNull(offer);
        assertTrue(offer.getComponent().getClassName().contains("Vip"));
    }
}

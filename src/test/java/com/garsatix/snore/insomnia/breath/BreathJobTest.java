/*
 * Walks the breathing feature from the sleep tab. It opens BreathActivity from MainActivity,
 * changes the pattern and duration in BreathSettingActivity and sees the breath screen's info
 * follow. It then runs a session by advancing the main looper in 100 ms steps with frames paused.
 * ShadowMediaPlayer gives every source a 4000 ms length, and soundPlaying reads SoundPlayer's
 * private player by reflection. Stopping mid-session shows an end dialog that holds the phase; tag
 * 1 resumes it. After the two chosen minutes, a final dialog's start_container finishes the
 * screen.
 */
package com.garsatix.snore.insomnia.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.App;
import com.evdavan.aio.SleepTestSupport;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.breath.sound.SoundPlayer;
import com.garsatix.snore.insomnia.lullabies.LullabyTestSupport;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 5: the breathing screen as the sleep tab opens it, its settings, and a session run through
 * its phases with the countdown and the sound, paused and resumed through the end dialog, up to
 * the dialog that offers sleep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BreathJobTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the looper in 100 ms steps rather than one jump, so that with a 100 ms frame delay
     * each frame and countdown tick in between gets its turn. The count rounds up: 3900 gives 39
     * steps and 150 would give 2.
     */
    private static void after(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * mediaPlayer is private, so it is read through reflection from the SoundPlayer singleton.
     */
    private static boolean soundPlaying() throws Exception {
        Field field = SoundPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return ((MediaPlayer) field.get(SoundPlayer.getInstance())).isPlaying();
    }

    @Test
    public void settingsChooseTheSessionWhichRunsItsPhasesAndEndsWithTheSleepOffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MediaInfo(4000, 0) reports a 4000 ms duration and no preparation delay for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        FragmentActivity main = LullabyTestSupport.openMain();
        // The tap starts BreathActivity; nextStarted returns the intent it was started with, which
        // is then used to build the activity.
        main.findViewById(R.id.breath_container).performClick();
        // Frames from here on come only as the test moves the clock, 100 ms apart.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        BreathActivity breath = Robolectric.buildActivity(BreathActivity.class, SleepTestSupport.nextStarted(main, BreathActivity.class)).setup().get();
        // The defaults before any setting is chosen.
        assertEquals("Deep breathing", text(breath, R.id.info_pattern_text));
        assertEquals("1 min", text(breath, R.id.info_period_text));

        breath.findViewById(R.id.info_container).performClick();
        BreathSettingActivity settings = Robolectric.buildActivity(BreathSettingActivity.class, SleepTestSupport.nextStarted(breath, BreathSettingActivity.class)).setup().get();
        // second_text picks duration index 1 (2 min), and the calm pattern container picks pattern
        // index 2.
        settings.findViewById(R.id.second_text).performClick();
        settings.findViewById(R.id.calm_pattern_container).findViewById(R.id.pattern_container).performClick();
        assertEquals(1, BreathSettingActivity.getDurationIndex(app));
        assertEquals(2, BreathSettingActivity.getPatternIndex(app));
        assertTrue(settings.findViewById(R.id.second_text).isSelected());
        assertFalse(settings.findViewById(R.id.first_text).isSelected());
        // Checked while the settings screen is still open, so the breath screen updates without
        // waiting for settings to finish.
        assertEquals("Calm breathing", text(breath, R.id.info_pattern_text));
        assertEquals("2 min", text(breath, R.id.info_period_text));
        settings.finish();

        breath.findViewById(R.id.button_render).performClick();
        assertEquals("Tap to stop", text(breath, R.id.button_render));
        // Preparation counts down from 3 over 3000 ms.
        assertEquals("Get ready", text(breath, R.id.animate_state_text));
        assertEquals("3", text(breath, R.id.animate_time_text));
        // At 3900 ms the session is 900 ms into IN, showing 4. At 4900 ms it shows 3. At 8100 ms
        // it is 5100 ms into IN, past CALM's 4080 ms inhale, so it shows Breathe out.
        after(3900);
        assertEquals("Breathe in", text(breath, R.id.animate_state_text));
        assertEquals("4", text(breath, R.id.animate_time_text));
        assertTrue(soundPlaying());
        after(1000);
        assertEquals("3", text(breath, R.id.animate_time_text));
        after(3200);
        assertEquals("Breathe out", text(breath, R.id.animate_state_text));

        Thread.sleep(1100); // the start button takes one tap a second
        breath.findViewById(R.id.button_render).performClick();
        // The stop tap shows the end dialog and silences the sound. Ten more seconds of looper
        // time leave the phase at Breathe out, so the session is held while the dialog is up.
        MaterialDialog end = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        assertFalse(soundPlaying());
        after(10000);
        assertEquals("Breathe out", text(breath, R.id.animate_state_text));
        // Tag 1 resumes; 4100 ms later the rest of the exhale is over and Breathe in is showing.
        end.getView().findViewWithTag(1).performClick();
        after(4100);
        assertEquals("Breathe in", text(breath, R.id.animate_state_text));

        // Two minutes of looper time cover the chosen duration, after which the button reads Tap
        // to start again and the final dialog is the latest one.
        after(2 * 60 * 1000);
        assertEquals("Tap to start", text(breath, R.id.button_render));
        MaterialDialog over = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(over.isShowing());
        over.findViewById(R.id.start_container).performClick();
        assertTrue(breath.isFinishing());
    }
}

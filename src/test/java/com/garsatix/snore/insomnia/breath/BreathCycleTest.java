/*
 * Drives one CircleViews through each BreathPattern under Robolectric's clock. The choreographer
 * is paused, so animation frames advance only as the test moves the main looper in 100 ms steps.
 * The phase listener records each phase with the uptime at which it began, so the gap between two
 * starts is one step's length. Each pattern row holds the pattern, its expected phase order ending
 * in STOPPED, and one expected length per step, matched within 200 ms.
 */
package com.garsatix.snore.insomnia.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;

import com.evdavan.aio.binding.BreathActivityBinding;
import com.garsatix.snore.insomnia.breath.pattern.BreathPattern;
import com.garsatix.snore.insomnia.breath.view.BreathPhase;
import com.garsatix.snore.insomnia.breath.view.CircleViews;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The breathing cycle of each pattern: its phases in order, each step as long as the circles
 * take to scale (the third one starting two delays late), the circles back at half size at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class BreathCycleTest {

    @Test
    public void eachPatternRunsPrepareThenItsPhasesForTheirLengthsThenStops() {
        // While paused, frames run only when idleFor moves the looper clock, which ties the
        // animations to the simulated time the test controls.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BreathActivityBinding binding = BreathActivityBinding.inflate(LayoutInflater.from(activity));
        activity.setContentView(binding.getRoot());
        CircleViews circles = new CircleViews(binding);
        List<BreathPhase> phases = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        circles.phaseListener = phase -> {
            phases.add(phase);
            starts.add(SystemClock.uptimeMillis());
        };
        // Each lengths array has one entry fewer than its phase list, since STOPPED has no length.
        // For example, CALM expects PREPARE 3000, IN 4080 and OUT 4080 ms.
        Object[][] patterns = {
                {BreathPattern.BOX, Arrays.asList(BreathPhase.PREPARE, BreathPhase.IN, BreathPhase.IN_HOLD, BreathPhase.OUT, BreathPhase.OUT_HOLD, BreathPhase.STOPPED), new long[]{3000, 4040, 4040, 4040, 4040}},
                {BreathPattern.DEEP, Arrays.asList(BreathPhase.PREPARE, BreathPhase.IN, BreathPhase.IN_HOLD, BreathPhase.OUT, BreathPhase.STOPPED), new long[]{3000, 4720, 6760, 7600}},
                {BreathPattern.CALM, Arrays.asList(BreathPhase.PREPARE, BreathPhase.IN, BreathPhase.OUT, BreathPhase.STOPPED), new long[]{3000, 4080, 4080}},
        };
        for (Object[] pattern : patterns) {
            // The same circles and listener are reused for every pattern, so the lists are cleared
            // and each run must start cleanly after the previous one stopped.
            phases.clear();
            starts.clear();
            circles.startLoop((BreathPattern) pattern[0], 1);
            // At most 300 steps of 100 ms, 30 seconds of simulated time, ending early once the
            // loop stops running.
            for (int step = 0; step < 300 && circles.isRunning(); step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(pattern[1], phases);
            long[] lengths = (long[]) pattern[2];
            for (int i = 0; i < lengths.length; i++) {
                // For example, BOX step 1 is IN: starts[2] - starts[1] must be 4040 ms within 200.
                long length = starts.get(i + 1) - starts.get(i);
                assertTrue(pattern[0] + " step " + i + " took " + length, Math.abs(length - lengths[i]) <= 200);
            }
            // After each pattern stops, the third circle must be back at scale 0.5.
            assertEquals(0.5f, binding.circleContainer.third.getScaleX(), 0.001f);
        }
    }
}

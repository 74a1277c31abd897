/*
 * Robolectric tests of the ActivityStack from ActivityStackHolder. After init with the
 * application, the tests check that activities set up through Robolectric are tracked, that the
 * last one set up is the top, that finishAll finishes every tracked activity, and that isRunning
 * matches only the exact class and drops finishing and destroyed activities.
 */
package app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The activity stack as the app uses it: MainActivity finishes every screen, the sleep screens ask
 * whether one is running, and the VIP navigator takes the top activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {

    public static class FirstActivity extends Activity {
    }

    public static class SecondActivity extends Activity {
    }

    public static class FirstActivityChild extends FirstActivity {
    }

    /**
     * Each test destroys the activities it builds, so no leftovers remain in this stack.
     */
    private final ActivityStack stack = ActivityStackHolder.getInstance();

    @Test
    public void finishAllFinishesEveryTrackedActivity() {
        // init is called before the activities are set up, because the assertions that follow
        // expect them to be tracked.
        stack.init(RuntimeEnvironment.getApplication());
        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        assertTrue(stack.isRunning(FirstActivity.class));
        // The activity set up last is the top.
        assertSame(second.get(), stack.getTopActivity());

        stack.finishAll();

        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
        // Still listed until destroyed, but a finishing activity no longer counts as running.
        assertFalse(stack.isRunning(FirstActivity.class));
        assertFalse(stack.isRunning(SecondActivity.class));
        // Destroyed only after the assertions, so the finishing activities were still listed while
        // they were checked.
        first.destroy();
        second.destroy();
    }

    @Test
    public void isRunningMatchesTheExactClassAndForgetsDestroyedOnes() {
        stack.init(RuntimeEnvironment.getApplication());
        ActivityController<FirstActivityChild> child = Robolectric.buildActivity(FirstActivityChild.class).setup();
        assertTrue(stack.isRunning(FirstActivityChild.class));
        // A subclass instance does not count as its parent class running.
        assertFalse(stack.isRunning(FirstActivity.class));

        // Runs the child through the rest of its lifecycle down to destroy.
        child.pause().stop().destroy();

        assertFalse(stack.isRunning(FirstActivityChild.class));
    }
}

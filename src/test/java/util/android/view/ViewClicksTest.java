/*
 * Binds a counter through ViewClicks' throttled subscription with a 100 ms window. Two immediate
 * taps must count once, and a tap 150 ms later must count again.
 */
package util.android.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Throttled clicks, as the screens bind their buttons: a second tap inside the window is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewClicksTest {

    @Test
    public void clicksInsideTheWindowAreDropped() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        AtomicInteger count = new AtomicInteger();
        ViewClicks.clicks(view).subscribeWithin(v -> count.incrementAndGet(), 100L, TimeUnit.MILLISECONDS);

        // performClick runs the listener at once, so the count can be checked right after.
        view.performClick();
        view.performClick();
        assertEquals(1, count.get());

        // Thread.sleep moves real time, not Robolectric's looper clock, so this step passes only
        // if the window is measured against a clock that moves with real time.
        Thread.sleep(150);
        view.performClick();
        assertEquals(2, count.get());
    }
}

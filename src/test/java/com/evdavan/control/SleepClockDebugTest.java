package com.evdavan.control;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import static org.robolectric.Shadows.shadowOf;
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evdavan.control")
public class SleepClockDebugTest {
    @Test public void t() {
        System.out.println("DBG0 " + SystemClock.uptimeMillis() + " " + ShadowSystemClock.currentTimeMillis() + " " + System.currentTimeMillis() + " " + AlarmClockProbe.now());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        System.out.println("DBG1 " + SystemClock.uptimeMillis() + " " + ShadowSystemClock.currentTimeMillis() + " " + System.currentTimeMillis() + " " + AlarmClockProbe.now());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("DBG2 " + SystemClock.uptimeMillis() + " " + ShadowSystemClock.currentTimeMillis() + " " + System.currentTimeMillis() + " " + AlarmClockProbe.now());
    }
}

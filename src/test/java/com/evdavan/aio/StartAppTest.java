package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.alarm.RemindReceiver;
import com.evdavan.aio.df_sound.SoundUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.guide.GuideActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The start: App's setup, then the splash going on to the guide on a first start and to
 * MainActivity afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void signThePackage() {
        // An installed app is always signed; Robolectric's package has no signature of its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0102")};
    }

    /** Starts the splash as the launcher does and lets its minimum display time pass. */
    static Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void appSetsUpAndTheSplashGoesToTheGuideOnceThenToMain() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(AlarmTimeStore.loadTimeMillis(app));
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> RemindReceiver.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        assertEquals(3, FirebaseRemoteConfig.getInstance().getLong("vip_close_delay_time"));
        assertTrue(new File(SoundUtils.getVideoCachePath(app), "Sweet_dreams.mp3").length() > 0);

        Intent guideIntent = launch();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.btn_text).performClick();
        Intent fromGuide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fromGuide.getComponent().getClassName());
        assertEquals("GuideActivity", fromGuide.getStringExtra("page_from"));
        assertTrue(guide.isFinishing());

        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("SplashActivity", main.getStringExtra("page_from"));
    }
}

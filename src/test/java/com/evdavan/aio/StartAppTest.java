/*
 * Checks the app's start. It covers what App has set up once it is created, the splash going to
 * GuideActivity on a first launch and to MainActivity afterwards, the reset of sound and notifier
 * choices when VIP is lost, and the splash's merge of old unfinished sections. setUp resets the
 * app's statics and gives the package a signature before any activity starts. launch builds the
 * splash with a launcher intent, advances the main looper five seconds and returns the next
 * started intent. awaitMerge instead alternates real sleeps with looper advances until the splash
 * finishes, giving work outside the main looper time to run.
 */
package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.sleep.data.store.SectionDao;
import app.sleep.data.store.SectionModel;
import app.sleep.data.store.SyncDao;
import app.sleep.data.store.SyncModel;

import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.alarm.NotifierChooseDialog;
import com.evdavan.aio.alarm.RemindReceiver;
import com.evdavan.aio.df_sound.SoundUtils;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.guide.GuideActivity;
import com.garsatix.snore.insomnia.entity.User;
import com.garsatix.snore.common.utils.JsonConverter;
import com.garsatix.snore.common.utils.MmkvUtils;
import androidx.recyclerview.widget.RecyclerView;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: App's setup, then the splash going on to the guide on a first start and to
 * MainActivity afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void setUp() {
        SleepTestSupport.reset(); // the app's database helpers and EventBus outlive a test
        // An installed app is always signed; Robolectric's package has no signature of its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0102")};
    }

    /** Starts the splash as the launcher does. */
    static SplashActivity startSplash() {
        // An explicit launcher intent (ACTION_MAIN with CATEGORY_LAUNCHER) for SplashActivity;
        // setup runs create, start and resume.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Starts the splash and lets its minimum display time pass. */
    static Intent launch() {
        SplashActivity splash = startSplash();
        // Five seconds of looper time pass its minimum display time; the splash must be finishing
        // before its next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets the old-section merge that the splash started run until the splash goes on. */
    private static void awaitMerge(SplashActivity splash) throws InterruptedException {
        // Up to 100 rounds of a 50 ms real sleep plus one second of looper time: at most 5 s real
        // and 100 s of looper time.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void appSetsUpAndTheSplashGoesToTheGuideOnceThenToMain() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Calendar alarm = Calendar.getInstance();
        // With nothing stored, the loaded alarm time is 07:00.
        alarm.setTimeInMillis(AlarmTimeStore.loadTimeMillis(app));
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Some scheduled alarm's PendingIntent targets RemindReceiver.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> RemindReceiver.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        // Remote config answers 3 for this key with no fetch in the test.
        assertEquals(3, FirebaseRemoteConfig.getInstance().getLong("vip_close_delay_time"));
        // File.length is 0 for a missing file, so this checks that the sound file exists and is
        // not empty.
        assertTrue(new File(SoundUtils.getVideoCachePath(app), "Sweet_dreams.mp3").length() > 0);

        Intent guideIntent = launch();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        RecyclerView answers = guide.findViewById(R.id.recycler);
        // The RecyclerView is measured and laid out by hand at 1080x1920, so that it has child
        // views to click.
        answers.measure(0, 0);
        answers.layout(0, 0, 1080, 1920);
        answers.getChildAt(2).performClick();
        // Clicking the third answer stores 3 as sleeperAchieve in the user JSON kept in MMKV.
        assertEquals(3, JsonConverter.fromJson(MmkvUtils.decodeString("sleep_snore_insomnia_user", ""), User.class).getSleeperAchieve());
        guide.findViewById(R.id.btn_text).performClick();
        Intent fromGuide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fromGuide.getComponent().getClassName());
        // The guide's button opens MainActivity with page_from "GuideActivity" and finishes the
        // guide.
        assertEquals("GuideActivity", fromGuide.getStringExtra("page_from"));
        assertTrue(guide.isFinishing());

        // The second launch skips the guide and goes to MainActivity with page_from
        // "SplashActivity".
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("SplashActivity", main.getStringExtra("page_from"));
    }

    @Test
    public void losingVipSetsTheSoundAndNotifierChoicesBack() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("key_int_is_vip", 1).putInt("SoundSettingChooseActivity_key_int_sound", 3).commit();
        NotifierChooseDialog.saveNotifier(app, 2);
        // With VIP on, the chosen sound 3 is kept.
        assertEquals(3, prefs.getInt("SoundSettingChooseActivity_key_int_sound", 0));

        // Writing only the VIP flag as 0 is enough for both the sound and the notifier choice to
        // read back 0.
        prefs.edit().putInt("key_int_is_vip", 0).commit();
        assertEquals(0, prefs.getInt("SoundSettingChooseActivity_key_int_sound", -1));
        assertEquals(0, prefs.getInt(NotifierChooseDialog.PREF_NOTIFIER, -1));
    }

    @Test
    public void splashMergesEachUnfinishedOldSectionIntoItsNightBeforeGoingOn() throws Exception {
        SectionDao sections = SectionDao.getInstance();
        // A night with mark 1, start 1000 and sample id 10, followed by an unfinished section with
        // mark -1, start 5000 and sample id 20.
        SectionModel night = new SectionModel();
        night.setSectionMark(1);
        night.setStartTime(1000L);
        night.setSampleId(10L);
        SectionModel unfinished = new SectionModel();
        unfinished.setSectionMark(-1);
        unfinished.setStartTime(5000L);
        unfinished.setSampleId(20L);
        sections.save2(night);
        sections.save2(unfinished);
        // As an older version left them: no end date yet, and the sync flags in their own table.
        sections.getDatabase2().execSQL("UPDATE section_table SET section_end_date = NULL WHERE section_mark = -1");
        SyncModel sync = new SyncModel();
        // The sync row points at the unfinished section's id with pushed 1.
        sync.setSectionId(sections.selector2().where("section_mark", "=", -1).findFirst().getId());
        sync.setPushed(1);
        SyncDao.getInstance().save2(sync);

        SplashActivity splash = startSplash();
        // The progress view shows while the merge runs.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progress_view).getVisibility());
        awaitMerge(splash);

        assertTrue(splash.isFinishing());
        assertTrue(MmkvUtils.decodeBool("key_sync_old_section", false));
        List<SectionModel> kept = sections.findAll2();
        // The two rows become one: start 1000 and sample id 10 from the night, end 5000 taken from
        // the unfinished section's start, sample end id 20, mark -1, and pushed 1 from the sync
        // table.
        assertEquals(1, kept.size());
        SectionModel merged = kept.get(0);
        assertEquals(-1, merged.getSectionMark());
        assertEquals(1000L, merged.getStartTime());
        assertEquals(5000L, merged.getEndTime());
        assertEquals(10L, merged.getSampleId());
        assertEquals(20L, merged.getSampleEndId());
        assertEquals(1, merged.getPushed());
    }

    @Test
    public void splashKeepsANightThatAlreadyHasItsEndBesideTheOldSections() throws Exception {
        SectionDao sections = SectionDao.getInstance();
        SectionModel complete = new SectionModel();
        complete.setSectionMark(-1);
        complete.setStartTime(1000L);
        complete.setEndTime(5000L);
        SectionModel unfinished = new SectionModel();
        unfinished.setSectionMark(-1);
        unfinished.setStartTime(9000L);
        sections.save2(complete);
        sections.save2(unfinished);
        // Only the row that starts at 9000 loses its end date; the row ending at 5000 keeps its
        // end.
        sections.getDatabase2().execSQL("UPDATE section_table SET section_end_date = NULL WHERE section_date = 9000");

        SplashActivity splash = startSplash();
        awaitMerge(splash);

        assertTrue(MmkvUtils.decodeBool("key_sync_old_section", false));
        List<SectionModel> kept = sections.findAll2();
        // One row remains, and its end is still 5000 rather than 9000, the unfinished row's start.
        assertEquals(1, kept.size());
        assertEquals(5000L, kept.get(0).getEndTime());
    }
}

package com.evdavan.aio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.base.init.XUtilsInitializer;
import app.sleep.data.SleepRepositoryFactory;
import app.threadpool.ThreadPoolUtil;

import com.evdavan.aio.factor.FactorDbHelper;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.control.AccelerometerHelper;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.model.SampleDbHelper;
import com.garsatix.snore.common.utils.AppUtils;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.LullabyTestSupport;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xutils.db.DbManagerImpl;
import org.xutils.x;

/**
 * The sleep tab in MainActivity, and a fresh process for each test: the app keeps its database
 * helpers, EventBus and sensor helpers in statics, and xUtils keeps the first Application it is
 * given.
 */
public final class SleepTestSupport {

    private SleepTestSupport() {
    }

    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        awaitBackgroundWork();
        try {
            Object[][] statics = {{SampleDbHelper.class, "instance"}, {Mp3DbHelper.class, "sInstance"},
                    {NoteDbHelper.class, "instance"}, {FactorDbHelper.class, "instance"},
                    {AccelerometerHelper.class, "instance"}, {AlarmPlayer.class, "instance"},
                    {SleepRepositoryFactory.class, "instance"}, {EventBus.class, "defaultInstance"},
                    {x.Ext.class, "app"}};
            for (Object[] s : statics) {
                Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field daos = DbManagerImpl.class.getDeclaredField("DAO_MAP");
            daos.setAccessible(true);
            ((Map<?, ?>) daos.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SleepSamplingService.sRunning = false;
        SleepSamplingService.sectionId = -1;
        // Robolectric's clock starts at 1970; the app's dates and night lengths count from now.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        AppUtils.init(app);
        XUtilsInitializer.initXUtils(app, false);
        MmkvUtils.initialize(app);
        // Made now, so that no late thread of a previous test makes them on its own context.
        SampleDbHelper.getInstance(app);
        Mp3DbHelper.get(app);
        NoteDbHelper.getInstance(app);
        FactorDbHelper.getInstance(app);
        return app;
    }

    /**
     * Waits, in real time, for a MainActivity that an earlier test opened: it may still be asking
     * for its token, and then syncs into whichever test runs by then.
     */
    public static void awaitMainActivityWork() {
        ThreadPoolExecutor main = ThreadPoolUtil.getSingleThreadPool("MainActivity");
        for (int i = 0; i < 1000 && (main.getActiveCount() > 0 || !main.getQueue().isEmpty()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Waits for the app's thread pools to run out of the work a previous test left them.
     */
    private static void awaitBackgroundWork() {
        awaitMainActivityWork();
        for (int i = 0; i < 500; i++) {
            boolean idle = true;
            for (ThreadPoolExecutor pool : new ArrayList<>(ThreadPoolUtil.executors.values())) {
                idle &= pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
            if (idle) {
                return;
            }
            SystemClock.sleep(10);
        }
    }

    /**
     * Grants or denies the microphone. Robolectric grants the app every permission its manifest
     * asks for, so a denied one is taken off the package's requested list.
     */
    public static void setMicrophone(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            return;
        }
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(Manifest.permission.RECORD_AUDIO);
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[requested.size()];
    }

    /**
     * MainActivity as the splash opens it, on its first tab, the sleep tab.
     */
    public static FragmentActivity startSleepTab() {
        return LullabyTestSupport.openMain();
    }

    /**
     * Taps "start sleep" on the tab and returns the SleepingActivity it opens.
     */
    public static SleepingActivity startNight(FragmentActivity host) {
        host.findViewById(R.id.button_container).performClick();
        Intent sleeping = nextStarted(host, SleepingActivity.class);
        SleepingActivity activity = Robolectric.buildActivity(SleepingActivity.class, sleeping).setup().get();
        View tipOk = activity.findViewById(R.id.btn_text);
        if (tipOk.isShown()) {
            tipOk.performClick();
        }
        // The dashboard's pager lays its pages out once the tip is gone.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The next activity that {@code from} (or, when null, the application) started of the given
     * class; other screens started meanwhile, such as offers, are skipped.
     */
    public static Intent nextStarted(android.app.Activity from, Class<?> target) {
        while (true) {
            Intent intent = from != null ? shadowOf(from).getNextStartedActivity()
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                return null;
            }
            if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
    }

    /**
     * Clicks the first view under root that shows the given text.
     */
    public static boolean clickText(View root, CharSequence text) {
        View view = findText(root, text);
        return view != null && view.performClick();
    }

    /**
     * The first view under root that shows the given text, or null.
     */
    public static View findText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the sampling service that SleepingActivity started, until its loop has written the
     * night's first sample row (its first pass writes one at once).
     */
    public static void startSampling() throws InterruptedException {
        int rows = sampleCount(sectionId());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SleepSamplingService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 500 && sampleCount(sectionId()) == rows; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the sampling loop has ended (after something cleared its flag).
     */
    public static void awaitSamplingEnd() throws InterruptedException {
        for (int i = 0; i < 500 && ThreadPoolUtil.getThreadPool("SamplingService_ThreadPool", 1).getActiveCount() > 0; i++) {
            Thread.sleep(10);
        }
    }

    public static int sampleCount(long sectionId) {
        SampleDbHelper helper = SampleDbHelper.getInstance(RuntimeEnvironment.getApplication());
        Cursor cursor = helper.openDatabase().rawQuery("SELECT _id FROM sample_table WHERE _section_id = ?",
                new String[]{String.valueOf(sectionId)});
        int count = cursor.getCount();
        cursor.close();
        helper.closeDatabase();
        return count;
    }

    public static long sectionId() {
        return SleepingActivity.getSectionStartId(RuntimeEnvironment.getApplication(), -1L);
    }
}

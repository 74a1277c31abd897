/*
 * Sets up process-wide services at application start: multidex and split install in
 * attachBaseContext, then Firebase, ads, a preference listener, a time-change receiver, a default
 * alarm time, reminders, storage and sound assets in onCreate, with a few steps reserved for the
 * main process. It also owns a lazily built HTTP caching proxy for media, shared through getProxy
 * and torn down by releaseProxy. A once-a-second handler derives SoundPlayerService.playOnStart
 * from the audio manager's position and duration. Static fields such as use24HourFormat hold
 * app-wide state, which the time receiver keeps current.
 */
package com.evdavan.aio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.analytics.FirebaseUtil;
import app.process.ProcessUtils;
import app.log.LogUtil;
import app.context.PackageUtils;
import app.util.device.id.AidUtil;
import app.threadpool.ThreadPoolUtil;

import androidx.multidex.MultiDex;

import app.base.BaseApplication;
import app.base.init.XUtilsInitializer;
import app.activity.ActivityStackHolder;
import app.ads.AdsInitializer;
import app.audio.AudioPlayManager;
import app.sleep.util.UserCache;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.garsatix.snore.common.utils.AppUtils;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.alarm.NotifierChooseDialog;
import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.control.ad.admob.AppOpenManager;
import com.evdavan.control.boot.BootEventReceiver;
import com.evdavan.control.play.SoundPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import util.android.text.format.TimeFormat;
import util.android.widget.ToastUtils2;

public class App extends BaseApplication {

    private HttpProxyCacheServer proxyServer;
    public static List<Long> timestamps = new ArrayList<>();
    public static boolean isDebug;
    public static boolean use24HourFormat;
    /**
     * Elapsed realtime recorded in attachBaseContext, the earliest callback this class handles.
     */
    public static long startTime;
    public static boolean isVip;
    public static boolean isFirstRun = true;
    public static AppOpenManager appOpenManager;

    /**
     * Created once by getPlayerHandler and shared by every caller.
     */
    private static Handler progressHandler;
    /**
     * Creates the handler on the first call; the no-argument Handler constructor binds it to the
     * calling thread's looper, so that first call must come from a looper thread. Nothing ticks
     * until a caller sends a first message; each handled message then schedules message 0 again
     * 1000 ms later, so the loop runs until that message is removed.
     */
    public static Handler getPlayerHandler() {
        try {
            if(progressHandler == null) {
                progressHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // Rescheduled before the work, so an exception below does not stop the
                            // once-a-second loop.
                            sendEmptyMessageDelayed(0, 1000);

                            int position = AudioPlayManager.getInstance().getPosition();
                            int duration = AudioPlayManager.getInstance().getDuration();

                            LogUtil.logVerbose("App", "AVC::handleMessage, position , duration = " +
                                    position + ", " +
                                    duration);

                            // Together the branches set playOnStart to true when the service is
                            // Playing and either position has passed duration or duration is 122
                            // or less, and to false otherwise; the 117 case already falls under
                            // the 122 bound. For example, Playing with duration 60 gives true,
                            // Playing with position 100 and duration 300 gives false, and any
                            // other status gives false. A ToggleEvent is posted only when the flag
                            // actually changes.
                            if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing
                                    && position > duration) {
                                if (!SoundPlayerService.playOnStart) {
                                    SoundPlayerService.playOnStart = true;
                                    EventBus.getDefault().post(new SoundPlayerService.ToggleEvent(SoundPlayerService.playOnStart));
                                }
                            } else if ((SoundPlayerService.status != SoundPlayerService.PlayerStatus.Playing
                                    || duration > 0)
                                    && (SoundPlayerService.status != SoundPlayerService.PlayerStatus.Playing
                                    || duration != 117)
                                    && (SoundPlayerService.status != SoundPlayerService.PlayerStatus.Playing
                                    || duration > 122)) {
                                    if (SoundPlayerService.playOnStart) {
                                        SoundPlayerService.playOnStart = false;
                                        EventBus.getDefault().post(new SoundPlayerService.ToggleEvent(SoundPlayerService.playOnStart));
                                    }
                            }
                            else if(SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing
                                && duration == 117) {
                                if (!SoundPlayerService.playOnStart) {
                                    SoundPlayerService.playOnStart = true;
                                    EventBus.getDefault().post(new SoundPlayerService.ToggleEvent(SoundPlayerService.playOnStart));
                                }
                            }
                            else if(SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing
                                && duration <= 122) {
                                if (!SoundPlayerService.playOnStart) {
                                    SoundPlayerService.playOnStart = true;
                                    EventBus.getDefault().post(new SoundPlayerService.ToggleEvent(SoundPlayerService.playOnStart));
                                }
                            }
                        } catch (Throwable e) {
                            FirebaseUtil.recordException2(e);
                        }
                    }
                };
            }
        }
        catch (Throwable e) {
            FirebaseUtil.recordException2(e);
        }

         return progressHandler;
    }

    /**
     * MultiDex is installed here, before classes from secondary dex files are needed; a
     * SplitCompat failure is recorded in Crashlytics instead of stopping startup.
     */
    @Override
    protected void attachBaseContext(Context b) {
        super.attachBaseContext(b);

        startTime = SystemClock.elapsedRealtime();
        MultiDex.install(this);

        try {
            SplitCompat.install(this);
        }
        catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Log.i("App", "attachBaseContext");
    }

    private Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("App", "onCreate");

        AppUtils.init(this);

        initFirebase();
        initComponents();
        initPrefListener();
        // Read once here; mTimeReceiver refreshes it when the clock or time zone changes.
        use24HourFormat = TimeFormat.is24Hour(this);
        IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mTimeReceiver, timeFilter);
        initAlarm();
        initRemindWork();

        MmkvUtils.initialize(this);
        UserCache.registerUserObserver();
        SoundUtils.initAssetsSound(getApplicationContext());

        // Turns off both console and file output of LogUtils.
        LogUtils.getConfig()
                .setLogSwitch(false)
                .setLog2FileSwitch(false);

        initAppOpenManager();

        // Only the main process gets the activity stack, xUtils setup and a second initAlarm call;
        // the steps above run in every process that starts the application.
        if (ProcessUtils.isMainProcess(this)) {
            ActivityStackHolder.getInstance().init(this);

            XUtilsInitializer.initXUtils(this, false);

            initAlarm();

            initPlaceholder();
        }
    }

    private void initPlaceholder() {
    }

    private void initAppOpenManager() {
        appOpenManager = new AppOpenManager(this);
    }

    private void initAlarm() {
        try {
            Log.i("App", "initAlarm");

            long readTime = AlarmTimeStore.loadTimeMillis(getContext());
            Log.i("App", "ALARM::KEY::writeTime, readTime = " + readTime);

            // -1 means no time has been stored, so an existing alarm time is never overwritten and
            // repeated calls only repeat the boot-up handling below.
            if (readTime == -1) {
                AlarmTimeStore.saveTime(getContext(), 7, 0, 0);
            }

            BootEventReceiver.handleBootUp(getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initComponents() {
        AdsInitializer.initialize(this);
    }


    private void initFirebase() {
        try {
            Log.i("App", "initFirebase");
            // The user id lookup and user-type report run on a single background thread so they
            // stay off the startup path.
            ThreadPoolUtil.executeSingleThread("App", new Runnable() {
                @Override
                public void run() {
                    initFirebaseUser();
                }
            });

            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
            // Remote config is fetched at most once every 3600 seconds, and its defaults come from
            // the bundled XML resource.
            builder.setMinimumFetchIntervalInSeconds(3600);

            config.setConfigSettingsAsync(builder.build());
            config.setDefaultsAsync(R.xml.remote_config_defaults);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initPrefListener() {
        Log.i("App", "initPrefListener");

        try {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .registerOnSharedPreferenceChangeListener(mPrefListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initRemindWork() {
        Log.i("App", "initRemindWork");

        try {
            RemindSettingActivity.activateRemind(getApplicationContext());
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void unregisterPrefListener() {
        try {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .unregisterOnSharedPreferenceChangeListener(mPrefListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an inline
     * lambda could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (prefs, key) -> onPrefChanged(prefs, key);

    /**
     * Called after preference writes. A change to the VIP key re-checks billing, and when billing
     * is unavailable the saved sound choice key and the notifier are reset to 0; the user type is
     * then reported again on a background thread in either case. The create-count key is only read
     * and logged.
     */
    private void onPrefChanged(SharedPreferences prefs, String key) {
        Log.i("App", "OnSharedPreferenceChangeListener, key = " + key);

        if ("key_int_is_vip".equals(key)) {
            Log.i("App", "PROP::OnSharedPreferenceChangeListener, key = " + key);
            boolean billingAvailable = VipActivity.isBillingAvailable(getApplicationContext());
            if (!billingAvailable) {
                prefs.edit().putInt("SoundSettingChooseActivity_key_int_sound", 0).apply();
                NotifierChooseDialog.saveNotifier(getApplicationContext(), 0);
            }

            ThreadPoolUtil.executeSingleThread("key_int_is_vip", () -> reportUserType());
        } else if ("SleepingActivity_create_count".equals(key)) {
            try {
                int count = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("SleepingActivity_create_count", 0);
                Log.i("App", "mPrefListener, KEY_SLEEPING_ACTIVITY_CREATE_COUNT = " + count);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One proxy per application object: the first call builds it with the given headers, and later
     * calls return it unchanged, ignoring their headers, until releaseProxy clears it.
     */
    public static HttpProxyCacheServer getProxy(Context context, HashMap<String, String> headers) {
        Log.i("CommonApp", "AVC::getProxy");
        App app = (App) context.getApplicationContext();
        HttpProxyCacheServer res = app.proxyServer;
        if (res == null) {
            res = app.createProxyServer(headers);
            app.proxyServer = res;
        }

        Log.i("CommonApp", "AVC::getProxy, res = " + res);
        return res;
    }

    /**
     * 释放
     */
    public static void releaseProxy(Context context) {
        // Shuts the server down and nulls the field, so the next getProxy builds a new one with
        // that call's headers; it does nothing when no proxy exists.
        App app = (App) context.getApplicationContext();
        HttpProxyCacheServer res = app.proxyServer;
        if (res != null) {
            res.shutdown();
            app.proxyServer = null;
        }
    }

    /**
     * The cache lives in android-video-cache under the app cache directory, and the builder is
     * given a size limit of 1024*1024*1024 bytes and a count limit of 10 files.
     */
    private HttpProxyCacheServer createProxyServer(HashMap<String, String> headers) {
        String rootPath = getContext().getCacheDir().toString() + "/android-video-cache";
        File rootFile = new File(rootPath);
        rootFile.mkdirs();
        HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(this);
        builder.cacheDirectory(rootFile);
        builder.maxCacheSize(1024 * 1024 * 1024);
        builder.maxCacheFilesCount(10);
        builder.headerInjector(new UserAgentHeadersInjector(headers));
        builder.fileNameGenerator(new UrlFileNameGenerator());
        return builder.build();
    }

    /**
     * Names each cached file after the URL's last path segment, so a/b/song.mp3 caches as song.mp3
     * and two URLs ending in the same segment share one cache file; a null or empty URL gets a
     * random UUID name.
     */
    public class UrlFileNameGenerator implements FileNameGenerator {

        @Override
        public String generate(String url) {
            if (!TextUtils.isEmpty(url)) {
                String[] urlArray = url.split("/");
                String fileName = urlArray[urlArray.length - 1];

                return fileName;
            } else {
                return UUID.randomUUID().toString();
            }
        }
    }

    /**
     * Runs on the background thread started by initFirebase: tags Crashlytics reports with the id
     * from AidUtil, logs a breadcrumb, then reports the user type; each step has its own catch, so
     * one failure does not skip the rest.
     */
    private void initFirebaseUser() {
        try {
            String user = AidUtil.getAid(getApplicationContext());
            FirebaseCrashlytics.getInstance().setUserId(user);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            FirebaseUtil.logMessage("App", "initFirebase");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        reportUserType();
    }

    /**
     * Sets the Firebase user property user to free when billing is unavailable, and otherwise to
     * one of two values chosen by whether the app signature's MD5 ends with a fixed suffix.
     * Failures are printed and logged to Firebase with the exception message.
     */
    private void reportUserType() {
        try {
            boolean isVip = VipActivity.isBillingAvailable(getApplicationContext());

            String token = PackageUtils.getSignatureMd5(getApplicationContext());
            boolean match = token.endsWith("957da66e");
            Log.i("App", "PROP::initFirebase, sign = " + token);

            String type = isVip ? (match ? "vip" : "crk") : "free";
            FirebaseUtil.setUserProperty(getApplicationContext(), "user", type);
        } catch (Throwable e) {
            e.printStackTrace();
            FirebaseUtil.logMessage("App", e.getMessage());
        }
    }

    private void unregisterTimeReceiver() {
        try {
            unregisterReceiver(mTimeReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the string form of msg.obj as a toast; the catch also covers a message whose obj is
     * null.
     */
    private android.os.Handler handler = new android.os.Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                ToastUtils2.showToast(getContext(), msg.obj.toString(), 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered in onCreate for time and time-zone changes; it re-reads the 24-hour setting and
     * rebuilds SleepFragment's date formats so displayed times follow the new clock.
     */
    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {
                String action = intent.getAction();
                LogUtil.logVerbose("App", "mTimeReceiver, action = " + action);

                if (Intent.ACTION_TIME_CHANGED.equals(action)
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {

                    App.use24HourFormat = TimeFormat
                            .is24Hour(arg0);
                    SleepFragment.initDateFormats();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Removes the registrations made in onCreate, first the preference listener and then the time
     * receiver, and each removal catches its own failure.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        unregisterPrefListener();
        unregisterTimeReceiver();

        Log.i("App", "onTerminate");
    }
}

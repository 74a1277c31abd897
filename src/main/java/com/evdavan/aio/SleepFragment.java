/*
 * Runs the sleep tab: a live clock, the alarm text, a three-column grid of quick sleep factors, a
 * start-sleep button, a VIP entry and a five-minute countdown banner. Two Handlers drive the
 * timers: clockHandler ticks the clock once a second while the fragment is visible and clears
 * factor selections shortly after a sleep start, and countdownHandler ticks the banner while the
 * fragment is resumed. initContentView binds the views and registers with EventBus and
 * SharedPreferences, and onDestroyView undoes both. After the first layout, showStartupDialogs
 * stores view bounds in static fields and decides which paywall or promotional screen to open.
 */
package com.evdavan.aio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.ActivityStackHolder;
import app.bus.EventMessage;
import app.sleep.data.SleepRepositoryFactory;
import app.sleep.util.UserCache;
import app.sleep.util.VipPrefs;
import app.log.LogUtil;
import app.fragment.base.BaseFragment;
import app.context.IntentUtils;
import app.context.PackageUtils;
import app.analytics.FirebaseUtil;
import app.threadpool.ThreadPoolUtil;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.breath.BreathActivity;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.factor.FactorDbHelper;
import com.evdavan.aio.record.RecordActivity;
import com.evdavan.aio.sleep.FactorDialogActivity;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.sleeping.SleepingFragment;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.aio.vip.ExpVipActivity;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.aio.vip.VipActivityBetaTest;
import com.evdavan.aio.vip.VipActivityBetaTest4;
import com.evdavan.aio.vip.VipActivityV2;
import com.evdavan.aio.vip.VipHalfActivity;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.ad.admob.InterstitialAdManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.android.view.LayoutUtils;
import util.android.view.ScreenUtil;
import util.android.view.ViewClicks;

public class SleepFragment extends BaseFragment {

    /**
     * Public static formats are built once, when the class loads, by the static block that calls
     * initDateFormats. They are read without an instance.
     */
    public static SimpleDateFormat monthDayFormat; // MM/dd
    public static SimpleDateFormat dayMonthFormat; // dd/MM
    public static SimpleDateFormat timeWithSecondsFormat; // HH:mm:ss


    /**
     * Bounds of three layout areas, written by showStartupDialogs after the first layout pass.
     * They stay null until that method has run once, and each later run overwrites them.
     */
    public static Rect timeContainerRect;
    public static Rect factorContainerRect;
    public static Rect buttonContainerRect;


    public static SimpleDateFormat fullDateTimeFormat; // yyyy/MM/dd HH:mm:ss
    public static SimpleDateFormat shortDateTimeFormat; // yy/MM/dd HH:mm:ss
    public static SimpleDateFormat shortDateMinuteFormat; // yy/MM/dd HH:mm
    public static SimpleDateFormat hourMinuteFormat; // HH:mm
    public static SimpleDateFormat twelveHourAmPmFormat; // hh:mm aa
    public static SimpleDateFormat twelveHourFormat; // hh:mm
    public static SimpleDateFormat amPmFormat; // aa

    static {
        // Runs when the class loads, so every format field is set before any instance exists.
        // initDateFormats is public, so calling it again rebuilds the formats with the Locale that
        // is default at that moment.
        initDateFormats();
    }


    private TextView alarmText;
    private View startButtonContainer;
    private View vipContainer;

    private TextView clockText;

    private View alarmContainer;
    private View timeContainer;
    private View factorContainer;
    private RecyclerView recyclerView;
    private FactorAdapter factorAdapter;
    /**
     * Handles two message codes. Code 1 is a clock tick that reschedules itself one second ahead,
     * so one send starts a loop that lasts until removeMessages(1). Code 2 clears factor
     * selections and is queued by clickSleepButton. The no-argument Handler binds to the Looper of
     * the thread that builds the fragment.
     */
    private Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (clockHandler != null) {
                        // The next tick is queued before the text is updated, so the loop keeps
                        // running even when clockText is null.
                        clockHandler.sendEmptyMessageDelayed(1, 1000);
                    }

                    if (clockText != null) {
                        clockText.setText(SleepingFragment.getCurrentTimeText(getContext()));
                    }
                    break;
                }

                case 2: {
                    clearFactorSelections();
                    break;
                }

                default:
                    break;
            }
        }
    };


    /**
     * Guards the pay2_pgshow event in onResume. It is an instance field, so a new fragment
     * instance can log the event once more.
     */
    boolean hasLoggedPayPage = false;
    /**
     * One listener serves four views and picks its branch by comparing references with the fields
     * set in initContentView. Those fields are assigned before the subscriptions are made, so the
     * comparisons match.
     */
    private ViewClicks.Consumer<View> viewClickListener = new ViewClicks.Consumer<View>() {
        @Override
        public void accept(View view) {
            if (view == startButtonContainer) {
                // When isAllPushed is true, SleepingActivity opens directly and the repository is
                // not reset. Otherwise clickSleepButton resets it and goes through the permission
                // check. The start event is logged to both analytics loggers either way.
                if (SleepRepositoryFactory.getInstance().isAllPushed()) {
                    IntentUtils.startActivity(getContext(), SleepingActivity.class);
                } else {
                    clickSleepButton();
                }

                FirebaseUtil.logEvent(getContext(), "v1_sleep_startsleep");
                AppEventsLogger.newLogger(getContext()).logEvent("v1_sleep_startsleep");
            } else if (view == alarmText) {
                FirebaseUtil.logEvent(getContext(), "v1_sleep_alarm");
                // onActivityResult in this class acts only on request code 3, so code 2 triggers
                // nothing here.
                IntentUtils.startActivityForResult(getActivity(), AlarmSettingActivity.class, 2);
                FirebaseUtil.logEvent(getContext(), "Sleep_btnAlarm");
            } else if (view == vipContainer) {
                // When a VIP dialog is needed, the click does nothing at all, and the pro events
                // below are not logged.
                if (MainActivity.isVipDialogNeeded(getActivity())) {
                    return;
                }
                FirebaseUtil.logEvent(getContext(), "v1_sleep_pro");
                Intent intent = new Intent(getContext(), MainMenuVipActivity.class);
                intent.putExtra("page_from", "v1_sleep_pro_buy");
                intent.putExtra("purchase_from", "suc_icon");
                if (getActivity() != null) {
                    // The paywall result comes back to getActivity() under request code 1002. Nothing starts
                    // when getActivity() is null.
                    getActivity().startActivityForResult(intent, 1002);
                }
                FirebaseUtil.logEvent(getContext(), "Records_btnPurchasePro");
            } else if (view == countdownViews.rootView) {
                // This branch logs pay2_click before the VIP-dialog check, so the click is counted
                // even when the check returns early.
                FirebaseUtil.logEvent(getContext(), "pay2_click");
                if (MainActivity.isVipDialogNeeded(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getContext(), VipHalfActivity.class);
                intent.putExtra("page_from", "CountdownViews");
                IntentUtils.startActivitySafely(getActivity(), intent);
            }
        }
    };


    /**
     * Starts a fresh sleep session. It resets the repository, queues the factor clear, and then
     * opens either the permission guide or SleepingActivity. The whole body sits in a catch of
     * Throwable, so a failure at any step is printed and the steps after it are skipped.
     */
    private void clickSleepButton() {
        try {
            SleepRepositoryFactory.getInstance().reset();
            // The delayed clear is queued before the permission check, so it runs in both branches
            // about 500 ms later. If onDestroy runs first, removeCallbacksAndMessages drops it.
            Message msg = clockHandler.obtainMessage(2);
            clockHandler.sendMessageDelayed(msg, 500);
            final PackageManager pm = getContext().getPackageManager();
            // The check asks PackageManager whether this app's own package holds RECORD_AUDIO.
            // When it does, a tip flag is set and SleepingActivity starts under request code 1.
            boolean permission = (pm.checkPermission(Manifest.permission.RECORD_AUDIO, getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
            Log.i("SleepFragment", "clickSleepButton, onRequestPermissionsResult, granted=" + permission);
            if (permission == false) {
                getFragment();
                // Request code 3 is matched in onActivityResult. For that request, it opens SleepingActivity
                // whatever result code comes back.
                IntentUtils.startFragmentActivityForResult(this, GuidePermissionActivity.class, 3);
            } else {
                SleepingActivity.setNeedTip(getContext(), true);
                IntentUtils.startActivityForResult(getActivity(), SleepingActivity.class, 1);
            }

            FirebaseUtil.logEvent(getContext(), "Sleep_btnStartSleep");
            VipActivity.isBillingAvailable(getContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the sleeping screen when a session is already in progress. It returns early when
     * there is no context or SleepingActivity is already running, so a second copy is not stacked.
     * It opens the screen only when isAllPushed is true. showStartupDialogs calls it on launches
     * after the first.
     */
    private void openSleepingIfActive() {
        if (getContext() == null)
            return;

        if (ActivityStackHolder.getInstance().isRunning(SleepingActivity.class))
            return;

        if (SleepRepositoryFactory.getInstance().isAllPushed())
            IntentUtils.startActivity(getContext(), SleepingActivity.class);
    }

    /**
     * Wraps the countdown banner. It is created in initContentView, and onResume and
     * countdownHandler dereference it, so they need the view to exist.
     */
    private TimeDisplayHolder countdownViews;

    /**
     * Each message reschedules itself one second later while time remains, and stops rescheduling
     * once the deadline passes. onPause and onDestroyView remove pending messages, so the countdown stops while
     * paused and onResume has to restart it.
     */
    public Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("SleepFragment", "handleMessage");
            // The deadline is the stored start plus 300000 ms, which is five minutes. With start =
            // 1,000,000 and now = 1,120,000, remaining = 180,000 ms: it is shown and the next tick
            // is queued one second later. At now ≥ 1,300,000 the remaining time is ≤ 0 and the
            // banner expires. With the default start of 0, the deadline lies long in the past, so
            // it expires at once.
            long startTime = MmkvUtils.decodeLong("sp_key_half_vip_time", 0);
            long j = 300000 + startTime;
            long currentTimeMillis = j - System.currentTimeMillis();
            if (currentTimeMillis <= 0) {
                Log.i("SleepFragment", "mCountdownHandler, set isExpired =");
                // The persisted expired flag is read back by showStartupDialogs to choose between
                // the countdown screen and the returning-user paywall.
                MmkvUtils.encode("sp_key_half_vip_expired", true);
                if (countdownViews.rootView != null) {
                    countdownViews.rootView.setVisibility(View.GONE);
                }
                // The VIP entry comes back only when isBillingAvailable is false, the same
                // condition onResume uses to hide it.
                if (!VipActivity.isBillingAvailable(getContext())) {
                    if (vipContainer != null) {
                        vipContainer.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                countdownViews.showTime(currentTimeMillis);
                // Each tick queues the next one. The chain ends only on expiry or when onPause or
                // onDestroyView removes pending messages.
                Message message = countdownHandler.obtainMessage(0);
                countdownHandler.sendMessageDelayed(message, 1000L);
            }
        }
    };

    private View vipImageView;


    private void onBreathClick(View view) {
        FirebaseUtil.logEvent(getContext(), "breath_click");
        IntentUtils.startActivity(getContext(), BreathActivity.class);
    }


    /**
     * Called once, after the content view's first layout. On the first launch ever, it sets the
     * MainMaskActivity_is_showed flag and posts ShowVipTypeDialogEvent only when MainActivity is
     * not running. On later launches it reopens an active session and always posts the event.
     * Non-VIP users with vipType -1 or 0 then go through the screen-selection rules below.
     */
    private void showStartupDialogs() {
        Log.i("SleepFragment", "CLK::LD::addOnGlobalLayoutListener");

        final SharedPreferences prefs_na = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (!prefs_na.getBoolean("MainMaskActivity_is_showed", false)) {
            // The flag is written before anything is posted, so the first-launch branch runs only
            // once even if a later step throws. apply writes it asynchronously.
            prefs_na.edit().putBoolean("MainMaskActivity_is_showed", true).apply();
            final boolean mainActivityInStack = ActivityStackHolder.getInstance().isRunning(MainActivity.class);
            if (!mainActivityInStack)
                EventBus.getDefault().post(new MainActivity.ShowVipTypeDialogEvent());
        } else {
            openSleepingIfActive();
            EventBus.getDefault().post(new MainActivity.ShowVipTypeDialogEvent());
        }

        // Measured after layout so the three views already have their final sizes.
        timeContainerRect = ScreenUtil.getViewRect(timeContainer);
        factorContainerRect = ScreenUtil.getViewRect(factorContainer);
        buttonContainerRect = ScreenUtil.getViewRect(startButtonContainer);

        if (!UserCache.isVip(getContext())) {
            int vipType = VipActivity.getVipType(getContext(), -1);
            Log.i("SleepFragment", "createView, vipType = " + vipType);
            // -1 is the default passed to getVipType, so both "no stored type" and type 0 take
            // this path.
            if (vipType == -1 || vipType == 0) {
                boolean has = ActivityStackHolder.getInstance().isRunning(SleepingActivity.class);
                Log.i("SleepFragment", "EXP::createView, contains = " + has);
                boolean labHasShow = false;
                if (!has) {
                    // ExpVipActivity opens at most once. Four conditions must all hold:
                    // SleepingActivity is not running, a first-created time is stored, daysBetween
                    // returns 2 or more, and ExpVipActivity.isCreated is false. When it opens,
                    // labHasShow stops the recommended paywall below from stacking on top.
                    long createdTime = MmkvUtils.decodeLong("KEY_SPLASH_FIRST_CREATED_TIME_V128", -1);
                    if (createdTime != -1) {
                        long i = PackageUtils.daysBetween(createdTime, System.currentTimeMillis());
                        Log.i("SleepFragment", "EXP::createView, gapDays = " + i);
                        if (i >= 2) {
                            boolean isCreated = ExpVipActivity.isCreated();
                            Log.i("SleepFragment", "EXP::createView, isCreated = " + isCreated);
                            if (!isCreated) {
                                labHasShow = true;
                                ExpVipActivity.setCreated(true);
                                IntentUtils.startActivity(getContext(), ExpVipActivity.class);
                            }
                        }
                    }
                }

                boolean isExpired = MmkvUtils.decodeBool("sp_key_half_vip_expired", false);
                long startTime = MmkvUtils.decodeLong("sp_key_half_vip_time", 0);
                Log.i("SleepFragment", "createView, isExpired, startTime = , " + isExpired + ", " + startTime);
                Log.i("SleepFragment", "createView, isExpired = " + isExpired);
                // A start time of 0 with no expiry means the countdown has never begun, so
                // VipHalfActivity is opened to begin it, with the start_bg_thread extra set to 1.
                if (!isExpired && startTime == 0) {
                    Intent intent = new Intent(getContext(), VipHalfActivity.class);
                    intent.putExtra("page_from", "SleepFragment");
                    intent.putExtra("start_bg_thread", 1);
                    startActivity(intent);
                }

                if (!labHasShow) {
                    // The paywall comes from the remote vip_sku value. 1 to 3 open
                    // VipActivityBetaTest. 4 opens VipActivityBetaTest4. 5, 6 and 7 open
                    // VipActivity with that sku. 200 to 203, 206 and 207 open VipActivityV2
                    // without purchase_from. Any other value opens VipActivity with sku 0.
                    boolean showVipActivity = VipPrefs.isVipRecommendShown();
                    Log.i("SleepFragment", "createView, showVipActivity = " + showVipActivity);
                    if (showVipActivity) {
                        // Clearing isFirstRun keeps the else-if branch below from firing on a
                        // later call in the same process.
                        App.isFirstRun = false;
                        FirebaseUtil.logEvent(getContext(), "v1_pay_1");

                        int mVipSku = (int) FirebaseRemoteConfig.getInstance().getLong("vip_sku");
                        LogUtil.logVerbose("SleepFragment", "onPrepare, mVipSku = " + mVipSku);

                        if (mVipSku == 1 || mVipSku == 2 || mVipSku == 3) {
                            Intent intent = new Intent(getContext(), VipActivityBetaTest.class);
                            intent.putExtra("purchase_from", "suc_pay1");
                            startActivity(intent);
                        } else if (mVipSku == 4) {
                            Intent intent = new Intent(getContext(), VipActivityBetaTest4.class);
                            intent.putExtra("purchase_from", "suc_pay1");
                            startActivity(intent);
                        } else if (mVipSku == 5) {
                            Intent intent = new Intent(getContext(), VipActivity.class);
                            intent.putExtra("purchase_from", "suc_pay1");
                            intent.putExtra("vip_sku", mVipSku);
                            startActivity(intent);
                        } else if (mVipSku == 200 || mVipSku == 201 || mVipSku == 202 || mVipSku == 203
                                || mVipSku == 206 || mVipSku == 207) {
                            Intent intent = new Intent(getContext(), VipActivityV2.class);
                            intent.putExtra("vip_sku", mVipSku);
                            startActivity(intent);
                        } else if (mVipSku == 6  || mVipSku == 7){
                            Intent intent = new Intent(getContext(), VipActivity.class);
                            intent.putExtra("purchase_from", "suc_pay1");
                            intent.putExtra("vip_sku", mVipSku);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getContext(), VipActivity.class);
                            intent.putExtra("purchase_from", "suc_pay1");
                            intent.putExtra("vip_sku", 0);
                            startActivity(intent);
                        }
                    } else if (App.isFirstRun) {
                        if (isExpired) {
                            if (!SleepRepositoryFactory.getInstance().isAllPushed()) {
                                App.isFirstRun = false;
                                Intent intent = new Intent(getContext(), VipActivity.class);
                                intent.putExtra("purchase_from", "pro_suc_old");
                                intent.putExtra("page_from", "pro_suc_old");
                                startActivity(intent);
                            }
                        } else if (!SleepRepositoryFactory.getInstance().isAllPushed()) {
                            App.isFirstRun = false;
                        }
                    }
                }
            }

        }
    }

    /**
     * Forwards the sampled range's start, end and duration to ApiHelper. The TimeRange subscriber
     * below calls it through ThreadPoolUtil rather than inline.
     */
    private void reportSamplingEvent(SleepSamplingService.TimeRange event) {
        ApiHelper.pushSectionStart(getContext(), event.startMillis, event.endMillis, event.durationMillis);
    }

    /**
     * Resets every selected flag in memory and redraws the whole grid. Unlike toggleFactor, it
     * writes nothing to FactorDbHelper. It runs from clockHandler message 2.
     */
    private void clearFactorSelections() {
        for (int i = 0; i < getFactorAdapter().getItemCount(); ++i) {
            FactorItem item = getFactorAdapter().getItems().get(i);
            item.selected = false;
        }
        getFactorAdapter().notifyDataSetChanged();
    }

    /**
     * Every format uses the default Locale at the time of the call. Changing the locale later does
     * not affect them until this method runs again.
     */
    public static void initDateFormats() {
        fullDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        shortDateTimeFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.getDefault());
        shortDateMinuteFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault());
        new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
        new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
        new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        twelveHourAmPmFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        twelveHourFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
        amPmFormat = new SimpleDateFormat("aa", Locale.getDefault());
        monthDayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
        dayMonthFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
        timeWithSecondsFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }


    /**
     * Does nothing for a null view or View.NO_ID. Any exception from setImageResource is printed
     * instead of thrown. The adapter's bind calls it for each item icon.
     */
    public static void setImageResourceSafely(ImageView view, int resId) {
        if (view == null) {
            return;
        }

        if (resId == View.NO_ID) {
            return;
        }

        try {
            view.setImageResource(resId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps indexes 0 to 11 to one analytics event each, and any other index logs nothing.
     * toggleFactor sends position 5 to the factor dialog, so index 5 never reaches this method
     * from that path.
     */
    public static void trackFactorClick(Context context, int idx) {
        if (idx == 0) {
            FirebaseUtil.logEvent(context, "Sleep_btnAlcohol");
        } else if (idx == 1) {
            FirebaseUtil.logEvent(context, "Sleep_btnCaffeine");
        } else if (idx == 2) {
            FirebaseUtil.logEvent(context, "Sleep_btnSmoke");
        } else if (idx == 3) {
            FirebaseUtil.logEvent(context, "Sleep_btnAteLate");
        } else if (idx == 4) {
            FirebaseUtil.logEvent(context, "Sleep_btnWorkedOut");
        } else if (idx == 5) {
            FirebaseUtil.logEvent(context, "Sleep_btnBlockedNose");
        } else if (idx == 6) {
            FirebaseUtil.logEvent(context, "Sleep_btnPain");
        } else if (idx == 7) {
            FirebaseUtil.logEvent(context, "Sleep_btnSick");
        } else if (idx == 8) {
            FirebaseUtil.logEvent(context, "Sleep_btnSleepAids");
        } else if (idx == 9) {
            FirebaseUtil.logEvent(context, "Sleep_btnShower");
        } else if (idx == 10) {
            FirebaseUtil.logEvent(context, "Sleep_btnNotmybed");
        } else if (idx == 11) {
            FirebaseUtil.logEvent(context, "Sleep_btnStressful");
        }
    }

    private void openFactorDialog() {
        IntentUtils.startActivity(getContext(), FactorDialogActivity.class);
        FirebaseUtil.logEvent(getContext(), "Sleep_btnMore");
    }

    /**
     * Shows the sleep_alarm_off text when the alarm is not activated, and the formatted stored
     * time when it is. onResume calls it, so the text is current after returning from
     * AlarmSettingActivity.
     */
    private void updateAlarmText() {
        long alarmTime = AlarmTimeStore.loadTimeMillis(getContext());

        final String time = RecordActivity.formatClock(alarmTime);
        final String turnOff = getContext().getResources().getString(com.garsatix.snore.insomnia.R.string.sleep_alarm_off);
        boolean activated = AlarmSettingActivity.isAlarmActivated(getContext());
        alarmText.setText(!activated ? turnOff : time);
    }

    /**
     * The entry shows only for non-VIP users. initContentView calls this, as does EventMessage
     * code 100, and onResume may overrule it afterward based on billing and the countdown.
     */
    private void updateVipContainerVisibility() {
        boolean vip = UserCache.isVip(getContext());
        if (vipContainer != null) {
            vipContainer.setVisibility(!vip ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the countdown should show, the banner appears, ticking starts, and the VIP entry turns
     * INVISIBLE, keeping its layout space, if billing is unavailable. Otherwise the banner is GONE
     * and the VIP entry is made VISIBLE under that same billing condition.
     */
    @Override
    public void onResume() {
        LogUtil.logVerbose("SleepFragment", "SLD::onResume");
        super.onResume();
        updateAlarmText();
        if (VipHalfActivity.isNeedShow(getContext())) {
            countdownViews.rootView.setVisibility(View.VISIBLE);
            Message message = countdownHandler.obtainMessage(0);
            // sendToTarget queues the first tick without delay. onPause removed any older chain,
            // so only one chain runs.
            message.sendToTarget();
            if (!VipActivity.isBillingAvailable(getContext()))
                vipContainer.setVisibility(View.INVISIBLE);
            // pay2_pgshow is logged at most once per fragment instance from this path. setUserVisibleHint logs the
            // same event on every visible transition while the countdown shows.
            if (!hasLoggedPayPage) {
                hasLoggedPayPage = true;
                FirebaseUtil.logEvent(getContext(), "pay2_pgshow");
            }
        } else {
            countdownViews.rootView.setVisibility(View.GONE);
            if (!VipActivity.isBillingAvailable(getContext())) {
                vipContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The order matters: countdownViews must exist before onResume uses it. The EventBus
     * registration here is paired with the unregister in onDestroyView. The quick-factor list
     * comes from FactorDialogActivity.getQuickFactors, and the adapter works on that list.
     */
    @Override
    protected void initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) findView(getRecyclerViewId());
        LinearLayoutManager mgr = createLayoutManager();
        recyclerView.setLayoutManager(mgr);
        factorAdapter = new FactorAdapter(FactorDialogActivity.getQuickFactors(getContext()));
        recyclerView.setAdapter(factorAdapter);

        View statusLayout = findView(com.garsatix.snore.insomnia.R.id.status_view);
        StatusBarUtils.setStatusHeight(statusLayout);

        vipContainer = findView(com.garsatix.snore.insomnia.R.id.vip_container);
        ViewClicks.clicks(vipContainer).subscribe(viewClickListener);
        vipImageView = findView(com.garsatix.snore.insomnia.R.id.vip_img_view);

        startButtonContainer = findView(com.garsatix.snore.insomnia.R.id.button_container);
        ViewClicks.clicks(startButtonContainer).subscribe(viewClickListener);

        alarmContainer = findView(com.garsatix.snore.insomnia.R.id.alarm_container);
        timeContainer = findView(com.garsatix.snore.insomnia.R.id.time_container);

        alarmText = (TextView) findView(com.garsatix.snore.insomnia.R.id.alarm_text);
        ViewClicks.clicks(alarmText).subscribe(viewClickListener);
        clockText = (TextView) findView(com.garsatix.snore.insomnia.R.id.clock_text);

        factorContainer = findView(com.garsatix.snore.insomnia.R.id.factor_container);

        countdownViews = new TimeDisplayHolder(findView(com.garsatix.snore.insomnia.R.id.countdown_container));
        ViewClicks.clicks(countdownViews.rootView).subscribe(viewClickListener);

        // init event bus
        EventBus.getDefault().register(this);
        updateVipContainerVisibility();

        // add breath button click listener
        View breathContainer = findView(com.garsatix.snore.insomnia.R.id.breath_container);
        breathContainer.setOnClickListener(this::onBreathClick);

        // add global layout listener
        LayoutUtils.runAfterLayout(getContentView(), () -> showStartupDialogs());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly. onDestroyView unregisters it.
        sp.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Interstitials start loading as soon as the view exists.
        InterstitialAdManager.getInstance().loadInterstitials(getContext());
    }

    @Override
    public void onHandleVisible(boolean visible) {
        Log.i("SleepFragment", "SLD::onHandleVisible, visible = " + visible);
        super.onHandleVisible(visible);
    }

    @Override
    public void onFirstUserVisible() {
        super.onFirstUserVisible();
        Log.i("SleepFragment", "onUserFirstVisible");
    }

    @Override
    public void onUserVisible(boolean isVisibleToUser) {
        super.onUserVisible(isVisibleToUser);
        Log.i("SleepFragment", "SLD::onUserVisible, isVisibleToUser = " + isVisibleToUser);
        // Two page-show events are logged on each transition to visible.
        if (isVisibleToUser) {
            FirebaseUtil.logEvent(getContext(), "v1_sleep_pgshow");
            FirebaseUtil.logEvent(getContext(), "Sleep_Show");
        }
    }

    /**
     * Override this method to choose the list layout style.
     */
    protected LinearLayoutManager createLayoutManager() {
        // Three columns, so the quick factors fill rows of three. GridLayoutManager extends
        // LinearLayoutManager, so it fits the return type.
        return new GridLayoutManager(getContext(), 3);
    }


    @Override
    protected int getLayoutResId() {
        return com.garsatix.snore.insomnia.R.layout.sleep_fragment;
    }

    protected int getRecyclerViewId() {
        return com.garsatix.snore.insomnia.R.id.recycler_view;
    }

    protected FactorAdapter getFactorAdapter() {
        return factorAdapter;
    }

    /**
     * Only request code 3, from the permission guide, is acted on. Any other code, including 1 and
     * 2 used elsewhere in this class, reaches only the log line.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("SleepFragment", "FactorSet::onActivityResult, request=" + requestCode + ", result=" + resultCode);
        if (3 == requestCode) {
            SleepingActivity.setNeedTip(getContext(), true);
            IntentUtils.startActivityForResult(getActivity(), SleepingActivity.class, 1);
        }
    }

    protected void toggleFactor(int idx) {
        // position 5 is the "more" entry that opens the full factor dialog
        if (idx == 5) {
            openFactorDialog();
        } else {
            // The index is the adapter position read from the item's tag, so it lies within the
            // list from the last bind. The new state is redrawn, persisted through FactorDbHelper,
            // and then logged.
            FactorItem item = getFactorAdapter().getItems().get(idx);
            item.selected = !item.selected;
            getFactorAdapter().notifyDataSetChanged();
            FactorDbHelper.getInstance(getContext()).updateFactorSelected(item);
            trackFactorClick(getContext(), idx);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops both pending clock ticks and any pending factor clear from clickSleepButton.
        if (clockHandler != null) {
            clockHandler.removeCallbacksAndMessages(null);
        }
    }


    @Subscribe
    public void onEventMainThread(FactorDialogActivity.FactorEvent event) {
        try {
            LogUtil.logVerbose("SleepFragment", "FactorDialog.ClickEvent");
            FactorItem item = getFactorAdapter().getItems().get(event.factorId);
            item.selected = event.checked;
            getFactorAdapter().notifyItemChanged(event.factorId);
        } catch (Throwable e) {
            LogUtil.logError("SleepFragment", "FactorDialog.ClickEvent", e);
        }
    }

    /**
     * The body is empty, so preference changes trigger nothing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations from initContentView and stops the countdown, so no tick
        // reaches views that are gone.
        EventBus.getDefault().unregister(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        LogUtil.logVerbose("SleepFragment", "SLD::onPause");
        super.onPause();

        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);

        // Becoming visible starts the clock loop, and the banner page-show event is logged each
        // time the banner is visible. Becoming hidden removes only message 1, so a pending factor
        // clear still runs. The countdownViews null check covers calls made before
        // initContentView.
        if (isFragmentVisible) {
            Message msg = clockHandler.obtainMessage(1);
            msg.sendToTarget();

            if (countdownViews != null && countdownViews.rootView.getVisibility() == View.VISIBLE) {
                FirebaseUtil.logEvent(getContext(), "pay2_pgshow");
            }
        } else {
            clockHandler.removeMessages(1);
        }
    }


    @Subscribe
    public void onEventMainThread(SleepSamplingService.TimeRange event) {
        // The report is handed to ThreadPoolUtil rather than run inside the event callback.
        ThreadPoolUtil.executeSingleThread("http://reports.example/event/report", () -> {
            reportSamplingEvent(event);
        });
    }


    @Subscribe
    public void onEventMainThread(EventMessage event) {
        // code 100 refreshes the VIP entry
        if (event.code == 100) {
            updateVipContainerVisibility();
        }
    }


    public static class EventMarker {
    }

    @Subscribe
    public void onEventMainThread(EmptyStub event) {
    }


    /**
     * Mutable data for one factor cell. The fragment toggles selected in place. This class reads
     * only iconRes, name and selected; the other fields are not read here.
     */
    public static class FactorItem {
        public int value;
        public boolean hidden;
        public boolean recorded;
        public boolean pending;

        public int group;
        // the icon of factor
        public int iconRes;
        // the name of factor
        public String name;
        // checked or not when the factor is clicked
        public boolean selected;
        public boolean defaultSelected;
    }


    class FactorViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;

        public FactorViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(com.garsatix.snore.insomnia.R.id.image);
            label = itemView.findViewById(com.garsatix.snore.insomnia.R.id.text);
        }
    }


    /**
     * Works directly on the list it receives. getItems returns the list of the adapter held in the
     * outer factorAdapter field, not this instance's own, and all selection changes go through it.
     */
    private class FactorAdapter extends RecyclerView.Adapter {
        List<FactorItem> items = new ArrayList<>();

        public FactorAdapter(List<FactorItem> factors) {
            this.items = factors;
        }

        public List<FactorItem> getItems() {
            return factorAdapter.items;
        }

        public RecyclerView.ViewHolder createHolder(View view) {
            return new FactorViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            FactorItem item = items.get(position);

            if (holder instanceof FactorViewHolder) {
                // The tag stores the bound position for factorClickListener. The listener instance
                // is shared and set again on every bind.
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(factorClickListener);
                FactorViewHolder vh = (FactorViewHolder) holder;
                setImageResourceSafely(vh.icon, item.iconRes);
                vh.icon.setSelected(item.selected);
                vh.label.setText(item.name);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the item root's layout_ attributes are not turned
            // into layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(com.garsatix.snore.insomnia.R.layout.sleep_factor_item, null);
            return createHolder(view);
        }
    }


    private View.OnClickListener factorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views without an Integer tag are ignored. The tag holds the position from the most
            // recent bind.
            if (view.getTag() instanceof Integer) {
                Integer position = (Integer) view.getTag();
                toggleFactor(position);
            }
        }
    };

}

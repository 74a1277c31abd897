/*
 * Runs the sleep-tracking screen: a two-page vertical pager (the live sleep page and the records
 * history), with a placement tip that covers the pager while it is shown. The launching intent's
 * "extra_int_event" sets the mode: 0 starts SleepSamplingService in the foreground and may show
 * the tip, while 1 is an alarm ring that hides the tip, locks paging and reports the alarm. A
 * WakeUpEvent from EventBus measures the time since the stored start time and chooses one of three
 * paths: the result screen, the too-short dialog or the over-24-hour dialog. Each path ends by
 * stopping the service and finishing. Static helpers keep the tip flag, section start id and start
 * time in default SharedPreferences, so the service and other screens read the same values.
 */
package com.evdavan.aio.sleeping;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.annotations.ComponentMarker;
import app.common.DialogUtil;
import app.context.IntentUtils;
import app.analytics.FirebaseUtil;
import app.device.VersionUtils;
import app.event.ValueBroadcaster;
import app.sleep.data.SleepRepositoryFactory;
import app.threadpool.ThreadPoolUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.RecordsHistoryFragment;
import com.evdavan.aio.df_sound.SoundSettingActivity;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.record.VipResultActivity;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmHelper;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.model.SampleDbHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import util.android.support.v4.view.NoScrollVerticalViewPager;
import util.android.widget.ToastUtils2;

@ComponentMarker
public class SleepingActivity extends BaseActivity<BasePresenter> {

    private static final String TAG = "SleepingActivity";
    /**
     * Static, so it is shared by every instance; initIntent overwrites it from the intent extra
     * each time, and this class only logs it.
     */
    public static int source;

    private NoScrollVerticalViewPager viewPager;
    private SleepingPagerAdapter pagerAdapter;
    private View tipContainer;
    private View tipButton;
    private View neverButton;

    private TextView tipText;
    private ImageView tipImage;

    /**
     * Incremented in initViews and decremented in onDestroy, so it tracks how many instances are
     * alive across the process.
     */
    public static int instanceCount;

    // Android Handler机制消息处理类
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 is only sent by samplingStateListener, when the service reports a state other
            // than 3 and the microphone permission is granted.
            if (msg.what == 1) {
                // 显示toast提示框
                ToastUtils2.showResToast(getAppContext(), R.string.sleeping_record_perm_token, 1);
                FirebaseUtil.logEvent(getAppContext(), "Sleep_btnStart_Toast_Microbusy");
            }
        }
    };

    // 显示或隐藏向上翻转View条目的监听器
    private View.OnClickListener tipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both tip buttons share this listener, so the clicked view is compared by identity
            // with the references stored in initContentViews.
            if (v == tipButton) { // 点击了确认按钮
                // 隐藏Tip
                // 更新向上翻转View条目的可见性且true表示显示false表示隐藏 发送埋点事件
                updateTipVisibility(false, true);
                // 是否有音频录制权限
                if (hasRecordPermission(getAppContext())) {
                    // 麦克风引导埋点
                    FirebaseUtil.logEvent(getAppContext(), "Sleep_MicroGuide_btnOK");
                } else {
                    // 加速感应器引导埋点
                    FirebaseUtil.logEvent(getAppContext(), "Sleep_AccelGuide_btnOK");
                }
            } else if (v == neverButton) { // 点击了不再显示向上翻转View条目按钮
                // 写入配置文件 “显示向上翻转View条目” 关闭提醒
                PreferenceManager.getDefaultSharedPreferences(getAppContext())
                                 .edit()
                                 .putBoolean("key_sleeping_show_tip", false)
                                 .apply();
                // 隐藏向上翻转View条目
                updateTipVisibility(false, true);
                // 是否有音频录制权限
                if (hasRecordPermission(getAppContext())) {
                    // 麦克风引导埋点
                    FirebaseUtil.logEvent(getAppContext(), "Sleep_MicroGuide_btnNever");
                } else {
                    // 加速感应器引导埋点
                    FirebaseUtil.logEvent(getAppContext(), "Sleep_AccelGuide_btnNever");
                }
            }
        }
    };

    // 空白回调
    private MaterialDialog.ButtonCallback emptyDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onNegative(MaterialDialog dialog) {
            super.onNegative(dialog);
        }

        @Override
        public void onPositive(MaterialDialog dialog) {
            super.onPositive(dialog);
        }
    };
    //禁止左右滑动
    private ValueBroadcaster.ValueListener scrollLockListener = t -> onPagerStateChanged(t);
    /**
     * Negative (Restore) keeps the session running and returns to the dashboard page. Positive
     * (Quit) ends the session with mark -3, cancels the result, stops the service and posts a
     * TimeRange whose end is -1. handleDurationResult also calls onPositive directly with a null
     * dialog, so neither branch may touch the dialog argument.
     */
    private MaterialDialog.ButtonCallback minDurationDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onNegative(MaterialDialog dialog) {
            //Retore/恢复
            // 发送埋点事件 Sleeping_30min_btnRestore
            FirebaseUtil.logEvent(getAppContext(), "Sleeping_30min_btnRestore");
            if (viewPager != null) {
                // 睡眠管控画面 仪表盘
                viewPager.setCurrentItem(0);
            }
        }

        @Override
        public void onPositive(MaterialDialog dialog) {
            //Quit/退出
            // 发送埋点事件 Sleeping_30min_btnQuit
            FirebaseUtil.logEvent(getAppContext(), "Sleeping_30min_btnQuit");
            // 添加睡眠时间区间结束标识 -3
            addSectionEndMark(-3);
            // Set before stopSleeping, because stopSleeping calls finish() and the result must
            // already be in place when the activity closes.
            setResult(RESULT_CANCELED);
            // 停止睡眠监测
            stopSleeping();
            // The repository query runs only when the service holds a positive section id; zero or
            // negative ids skip it.
            if (SleepSamplingService.sectionId > 0L) {
                Log.i(TAG, "MP3::mMinDurationDialogCallback, clear = " + SleepRepositoryFactory.getInstance().hasMp3s(SleepSamplingService.sectionId));
            }
            // 记录睡眠时间范围
            EventBus.getDefault().post(new SleepSamplingService.TimeRange(SleepSamplingService.sectionId,
                // 获取SharedPreferences配置信息 记录人睡开始时间 单位毫秒 默认返回传入的参数值 传入的值为当前时间
                getSleepStartTime(getAppContext(), System.currentTimeMillis()),
                // 结束标记 定义为-1
                -1L));
        }
    };
    /**
     * onAny handles whichever button is pressed. handleDurationResult also calls it with a null
     * dialog when there is no user to ask, so the dialog argument is never used.
     */
    private MaterialDialog.ButtonCallback maxDurationDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onAny(MaterialDialog dialog) {
            // 记录日志
            Log.i(TAG, "UNF::mMaxDurationDialogCallback, onAny");
            // 添加睡眠时间区间结束标识 Max Sleep Time Reached/超过最大睡眠时间 -2
            addSectionEndMark(-2);
            // 停止睡眠监测
            stopSleeping();
            // Same guard as the minimum-duration path: the repository is queried only for a
            // positive section id.
            if (SleepSamplingService.sectionId > 0L) {
                Log.i(TAG, "MP3::mMaxDurationDialogCallback, clear = " + SleepRepositoryFactory.getInstance().hasMp3s(SleepSamplingService.sectionId));
            }
            // 记录睡眠时间范围
            // 结束标记 -2 超过最大睡眠时间
            EventBus.getDefault().post(new SleepSamplingService.TimeRange(SleepSamplingService.sectionId,
                // 获取SharedPreferences配置信息 记录人睡开始时间 单位毫秒 默认返回传入的参数值 传入的值为当前时间
                getSleepStartTime(getAppContext(), System.currentTimeMillis()),
                -2L));
        }
    };

    // 取消对话框时回到仪表盘
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Null-checked because a cancel can arrive after the activity has been torn down,
            // before initContentViews has assigned the pager.
            if (viewPager != null) {
                // 睡眠管控画面 仪表盘
                viewPager.setCurrentItem(0);
            }
        }
    };

    // 处理录制状态的监听器回调接口
    private SleepSamplingService.RecordingStateListener samplingStateListener = new SleepSamplingService.RecordingStateListener() {

        @Override
        public void onRecordingState(int state) {
            // State 3 is ignored and the listener stays registered. Any other state unregisters it
            // first, so the toast can fire at most once per registration made in initIntent.
            if (state != 3) { // 状态不等于3时
                // 重置处理录制状态的监听器
                SleepSamplingService.recordingStateListener = null;
                // 是否有音频录制权限
                boolean audioPermission = hasRecordPermission(getAppContext());
                Log.i(TAG, "onRecordingStateChange, audioPermission=" + audioPermission);
                if (audioPermission) { // 有音频录制权限时
                    // Android Handler机制消息
                    messageHandler.obtainMessage(1).sendToTarget();
                }
            }
        }
    };
    /**
     * Every interceptor in this list sees each touch in dispatchTouchEvent before normal dispatch.
     */
    private ArrayList<TouchInterceptor> touchListeners = new ArrayList<>();

    // 移除录制Record
    private void removeRecord(long sectionId) {
        // Does nothing when querySection finds no record for the id. Otherwise it marks the
        // section's start row with -5 and queries the section and its audio by the record's start
        // id and start time.
        SampleDbHelper sampleDbHelper = SampleDbHelper.getInstance(getAppContext());
        // Record录制
        RecordFragment.RecordData recordData = sampleDbHelper.querySection(sectionId);
        if (recordData != null) {
            // 标记该区间 -5
            sampleDbHelper.updateSectionMark(recordData.sectionStartId, -5);
            sampleDbHelper.hasSection(recordData.sectionStartId);
            SleepRepositoryFactory.getInstance().hasMp3s(recordData.startTime);
        }
    }

    // 添加区间结束标记
    private long addSectionEndMark(int mark) {
        //睡眠时间区间
        long sectionId = SleepRepositoryFactory.getInstance().getSectionIdByIndex(mark);
        // The id comes from the repository's lookup for the given mark; the callers in this class
        // discard the returned value.
        Log.d(TAG, "addSectionDbEndMark sectionId = " + sectionId);
        return sectionId;
    }

    // 设置section上限/睡眠时间区间
    private void setSectionLimit(long sectionId) {
        try {
            // VIP时上限为30 否则为8
            int limit = !VipActivity.isBillingAvailable(getAppContext()) ? 8 : 30;
            SleepRepositoryFactory.getInstance().hasMark(limit);
        } catch (Throwable throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    /**
     * Classifies the session by elapsed time since the stored start. Example: start 23:00, wake
     * 06:30 gives delta 27,000,000 ms, which takes the result path; a 20-minute session gives
     * 1,200,000 ms, which takes the too-short path. wakeUp true asks the user through a dialog;
     * false applies the dialog's default action directly and shows a toast instead.
     */
    private void handleDurationResult(boolean wakeUp) {
        Log.i(TAG, "setDurationResult, mSource=" + source);
        // 获取SharedPreferences配置信息 记录人睡开始时间 单位毫秒 默认返回传入的参数值 传入的值为当前时间
        long sleepStartTime = getSleepStartTime(getAppContext(), System.currentTimeMillis());
        // 计算当前时间差
        long delta = System.currentTimeMillis() - sleepStartTime;
        Log.i(TAG, "UNF::setDurationResult, delta = " + delta + " >= 1800000");
        // Bounds are 30 minutes inclusive and 24 hours exclusive: exactly 1,800,000 ms counts as
        // long enough, and exactly 86,400,000 ms goes to the over-24-hour branch. A negative
        // delta, from a start time later than now, falls into the too-short branch.
        if (delta >= 1800000L && delta < 86400000L) { // 时长在30分钟到24小时之间
            setResult(RESULT_OK);
            // SharedPreference存取方式
            long sectionId = getSectionStartId(getAppContext(), -1L);
            // 写入结束标记 -1
            SleepRepositoryFactory.getInstance().getSectionIdByIndex(-1);
            // 获取该区间的百分比
            if (SampleDbHelper.getInstance(getAppContext()).querySectionSamplePercent(sectionId) < 30.0F) {
                if (wakeUp) {
                    FirebaseUtil.logEvent(getAppContext(), "Sleeping_30percent_DialogShow");
                    getActivity();
                    DialogUtil.showDefaultDialog(this,
                        -1,
                        R.string.sleeping_activity_keep_record_content,
                        R.string.sleeping_activity_keep_record_pos,
                        R.string.menu_item_exit,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                FirebaseUtil.logEvent(getAppContext(), "Sleeping_30percent_BtnExit");
                                // 清除 退出
                                removeRecord(sectionId);
                                // 停止睡眠监测
                                stopSleeping();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                FirebaseUtil.logEvent(getAppContext(), "Sleeping_30percent_BtnShow");
                                // 停止睡眠监测并打开结果
                                openResult(sectionId);
                            }
                        });
                } else {
                    // Without a user to ask, the result is opened anyway and a toast explains the
                    // low sample rate.
                    openResult(sectionId);
                    ToastUtils2.showResToast(getAppContext(), R.string.sleeping_activity_30_percent_toast, 1);
                }
                return;
            }
            // 打开结果页面
            openResult(sectionId);
            VipActivity.isBillingAvailable(getAppContext());
        } else if (delta < 1800000L) { // 不足30分钟
            // Local copy so the null check and the call act on the same reference.
            NoScrollVerticalViewPager viewPager = this.viewPager;
            if (viewPager != null) {
                // 睡眠监测时间不足的处理
                viewPager.setCurrentItem(0);
            }
            if (wakeUp) {
                getActivity();
                // Quit and Cancel map to minDurationDialogCallback's positive and negative
                // buttons. cancelListener returns to the dashboard when the dialog is dismissed
                // without a button.
                DialogUtil.showDialogWithResIdsNoExtra(this,
                    -1,
                    R.string.sleeping_time_not_enough,
                    R.string.sleeping_time_dlg_quit,
                    R.string.sleeping_time_dlg_cancel,
                    R.color.white_transparent_50,
                    R.color.status_light, true,
                    minDurationDialogCallback,
                    cancelListener);
                FirebaseUtil.logEvent(getAppContext(), "Sleeping_30min_DialogShow");
            } else {
                // Non-interactive path: applies Quit directly with a null dialog, which ends the
                // session and finishes the activity.
                MaterialDialog.ButtonCallback callback = minDurationDialogCallback;
                if (callback != null) {
                    callback.onPositive(null);
                }
                ToastUtils2.showResToast(getAppContext(), R.string.sleeping_activity_30_min_toast, 1);
            }
        } else if (delta >= 86400000L) { // 超过24小时
            if (wakeUp) {
                getActivity();
                // Shows only a positive button (the negative id is -1) and no cancel listener.
                // Pressing it runs maxDurationDialogCallback.onAny, which ends the session.
                DialogUtil.showDialogWithResIdsNoExtra(this,
                    -1,
                    R.string.sleeping_dlg_max_content,
                    R.string.sleeping_dlg_max_positive,
                    -1,
                    R.color.white_transparent_50,
                    R.color.status_light, false,
                    maxDurationDialogCallback,
                    null);
                FirebaseUtil.logEvent(getAppContext(), "Sleeping_over24hr_Popup");
            } else {
                MaterialDialog.ButtonCallback callback = maxDurationDialogCallback;
                if (callback != null) {
                    callback.onAny(null);
                }
                ToastUtils2.showResToast(getAppContext(), R.string.sleeping_dlg_max_content, 1);
            }
        }
    }

    /**
     * Must run before initIntent, since initIntent and updateTipVisibility dereference viewPager
     * and tipContainer. An offscreen limit of 2 keeps both pages instantiated.
     */
    private void initContentViews() {
        viewPager = (NoScrollVerticalViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new SleepingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        tipContainer = findViewById(R.id.tip_container);
        tipButton = findViewById(R.id.btn_text);
        tipButton.setOnClickListener(tipClickListener);
        neverButton = findViewById(R.id.never_text);
        neverButton.setOnClickListener(tipClickListener);
        tipText = (TextView) findViewById(R.id.tip_text);
        tipImage = (ImageView) findViewById(R.id.tip_image);
        // The two branches differ only in the text resource; both set the same image.
        if (hasRecordPermission(getAppContext())) { // 有音频录制权限时
            // 设置提示文字摆放在口袋
            tipText.setText(R.string.sleeping_tip_text);
            // 设置提示放到口袋图片
            tipImage.setImageResource(R.drawable.sleeping_tip_img);
        } else { // 没有音频录制权限时
            // 设置提示文字摆放在床头
            tipText.setText(R.string.sleeping_tip_text_near_body);
            // 设置提示放到床头图片
            tipImage.setImageResource(R.drawable.sleeping_tip_img);
        }
    }

    // 请求忽略电池优化
    public static void requestBatteryExemption(Context context) {
        // Static and context-agnostic, so it can be called from any component.
        // FLAG_ACTIVITY_NEW_TASK is added for the settings launch so a non-activity context can
        // start it. Any exception from the power manager lookup or the launch is logged and
        // swallowed.
        Log.i(TAG, "initBatteryPermission");
        try {
            // 获取包名
            String packageName = context.getPackageName();
            // 获取电源管理器
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName); // 是否对指定的应用程序禁用了任何电池优化
            Log.d(TAG, "initBatteryPermission, isIgnoring = " + isIgnoring);
            // 意图
            Intent intent = new Intent();
            if (!isIgnoring) { // 没有给予忽略电池优化
                // 打开忽略电池优化的设置页面
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "initBatteryPermission, Exception = " + e);
            e.printStackTrace();
        }
    }

    // 处理跳转到Sleep Recorder Activity 页面意图
    private void initIntent(Intent intent) {
        // A null intent leaves the mode, the source and the service untouched.
        if (intent == null) return;
        // 跳转来源
        source = intent.getIntExtra("extra_int_event", 0);
        // 获取打开时所带的参数
        // 睡眠监测->跳转到睡眠监测监测页面 或者 闹铃提醒页面
        int event = intent.getIntExtra("extra_int_event", 0);
        // 广播事件值
        ValueBroadcaster.setValue(event);
        Log.i(TAG, "initIntent, event = " + event);
        // Event 0 starts a new sleep session, and the service is started as a foreground service
        // through the compatibility helper.
        if (event == 0) {
            // 处理录制状态的监听器回调接口
            SleepSamplingService.recordingStateListener = samplingStateListener;
            //启动睡眠监测Service睡眠监测服务
            Intent serviceIntent = new Intent(getAppContext(), SleepSamplingService.class);
            IntentUtils.startForegroundServiceCompat(getAppContext(), serviceIntent, "initIntent");
            // 显示Tip
            // 睡眠监测默认展示提示框
            updateTipVisibility(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("key_sleeping_show_tip", true), true);
        } else if (event == 1) { // 闹铃提醒
            // 隐藏Tip 闹铃提醒时 隐藏Tip
            updateTipVisibility(false, false);
            // 禁止滑动
            viewPager.setScrollEnabled(false);
            // 上报闹钟事件
            reportClockEvent();
            // 发送“闹铃提醒显示”的埋点事件
            FirebaseUtil.logEvent(getAppContext(), "Alarm_Ring_Show");
            // Extra "extra_alarm_notifier" is -1 when absent. Only the value 1 logs a notification
            // click, with a separate event name on Android 10.
            int type = intent.getIntExtra("extra_alarm_notifier", -1);
            if (type == 1) { // 从闹铃通知打开
                if (VersionUtils.isAndroid10()) {
                    FirebaseUtil.logEvent(getAppContext(), "AlarmNotification_click_10");
                } else {
                    FirebaseUtil.logEvent(getAppContext(), "AlarmNotification_click");
                }
            }
        }
    }

    /**
     * Asks the PackageManager whether this package holds RECORD_AUDIO, without prompting the user.
     * Any throwable, such as one from a null context, yields false.
     */
    public static boolean hasRecordPermission(Context context) {
        boolean permissionGranted = false;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // 判断是否有录制音频权限
            int permission = pm.checkPermission(Manifest.permission.RECORD_AUDIO, packageName);
            permissionGranted = permission == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            permissionGranted = false;
        }
        return permissionGranted;
    }

    // 停止睡眠打开结果
    private void openResult(long sectionId) {
        // Posted before stopSleeping, so subscribers learn the alarm should stop while the
        // activity still exists.
        EventBus.getDefault().post(new AlarmStopEvent());
        // 停止睡眠监测
        stopSleeping();
        // -1 is the default from getSectionStartId, meaning no section was recorded, so the
        // background save is skipped.
        if (sectionId != -1L) {
            // 单独开启一个线程
            ThreadPoolUtil.executeSingleThread(TAG, () -> saveSectionEnd(sectionId));
        }
        FirebaseUtil.logEvent(getAppContext(), "Sleeping_btnStopSleep");
        Intent intent = new Intent(getAppContext(), VipResultActivity.class);
        intent.putExtra("extra_section_end_id", sectionId);
        // Required because the launch uses the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    // 在后台线程设置区间上限
    private void saveSectionEnd(long sectionId) {
        // Runs on the single-thread pool queued by openResult, so repository work stays off the
        // main thread.
        setSectionLimit(sectionId);
    }

    //禁止左右滑动
    private void onPagerStateChanged(int state) {
        // States 0 and 1 both disable paging; any other value leaves the current scroll setting
        // unchanged.
        if (state == 0) {
            viewPager.setScrollEnabled(false);
        } else if (state == 1) {
            viewPager.setScrollEnabled(false);
        }
    }

    // 上报闹钟事件
    private void reportClockEvent() {
        // 开启线程池
        ThreadPoolUtil.executeSingleThread("http://events.example/event/clock",
            new Runnable() {
                // The timestamp is read when the task runs on the pool thread, not when it was
                // queued.
                @Override
                public void run() {
                    // pushTrigAlarmEvent 推送触发闹钟事件
                    ApiHelper.pushTrigAlarmEvent(getAppContext(), System.currentTimeMillis());
                }
            });
    }

    // 读取配置文件“显示向上翻转View条目” 标志
    public static boolean getNeedTip(Context context, boolean defaultValue) {
        // updateTipVisibility passes false as the default, so the tip stays hidden until
        // setNeedTip(true) has been stored. onPostCreate clears this flag once the tip has been
        // displayed.
        boolean needTip = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_sleeping_need_tip", defaultValue);
        Log.i(TAG, "TIP::writeNeedTip, value = " + needTip);
        return needTip;
    }

    // SharedPreference存取方式
    public static long getSectionStartId(Context context, long defaultValue) {
        // Returns the caller's default if the preference cannot be read, for example when it holds
        // a non-long value.
        long sectionId = defaultValue;
        try {
            sectionId = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_section_start_id", defaultValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return sectionId;
    }

    // SharedPreference
    public static long getSleepStartTime(Context context, long defaultValue) {
        // Callers pass the current time as the default, so a missing start time gives a delta near
        // 0 and the session is treated as too short.
        long startTime = defaultValue;
        try {
            startTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_sleeping_start_time", defaultValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return startTime;
    }

    // 在锁屏上显示并解除键盘锁
    private void keepScreenOn() {
        Window window = getWindow();
        if (window != null) {
            // Lets the window appear over the lock screen and dismiss a non-secure keyguard, so an
            // alarm ring is visible on a locked device.
            final int flags = (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(flags);
        }
    }

    // 更新Tip的显示状态false表示隐藏true表示显示
    private void updateTipVisibility(boolean visibility, boolean fromUser) {
        // 获取配置文件“显示向上翻转View条目” 标志
        boolean showTip = getNeedTip(getAppContext(), false);
        // The tip shows only when the caller asks for it and the need flag is set. The tip and the
        // pager are mutually exclusive: exactly one of them is visible.
        boolean bShowTip = visibility && showTip;
        tipContainer.setVisibility(bShowTip ? View.VISIBLE : View.GONE);
        // 显示Tip时隐藏ViewPager
        viewPager.setVisibility(!bShowTip ? View.VISIBLE : View.GONE);
        if (bShowTip) { // 显示向上翻转View条目
            // 是否有音频录制权限
            if (hasRecordPermission(getAppContext())) {
                // 麦克风引导显示埋点
                FirebaseUtil.logEvent(getAppContext(), "Sleep_MicroGuide_Show");
            } else {
                // 加速感应器引导显示埋点
                FirebaseUtil.logEvent(getAppContext(), "Sleep_AccelGuide_Show");
            }
        } else { // 关闭向上翻转View条目
            // Only user-driven closes log Sleeping_Show. The "killed" value is the stored
            // "SleepingActivity_create_count", or 0 if none is stored.
            if (fromUser) { // 消息来源用户
                int dontKillMe = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getInt("SleepingActivity_create_count", 0);
                Bundle extraData = new Bundle();
                extraData.putString("killed", String.valueOf(dontKillMe));
                //记录睡眠监测显示事件
                FirebaseUtil.sendEvent(getAppContext(), "Sleeping_Show", extraData);
            }
            // 音乐播放器已开启时
            if (SoundSettingActivity.isActivated(getAppContext())) {
                // 音乐播放器显示埋点
                FirebaseUtil.logEvent(getAppContext(), "Sleeping_Player_Show");
            }
        }
    }

    /**
     * sRunning is cleared before stopService so the service sees the stop flag. The finish() call
     * then also stops the alarm player through the override below.
     */
    private void stopSleeping() {
        Log.i(TAG, "vol::stopSleeping");
        //停止睡眠监测Service睡眠监测服务
        SleepSamplingService.sRunning = false;
        Intent intent = new Intent(getAppContext(), SleepSamplingService.class);
        getAppContext().stopService(intent);
        finish();
    }

    // SharedPreference存取方式
    public static void setNeedTip(Context context, boolean value) {
        // Counterpart of getNeedTip; apply() updates the in-memory preferences at once and writes
        // to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_sleeping_need_tip", value).apply();
        Log.i(TAG, "TIP::writeNeedTip, value = " + value);
    }

    // SharedPreference存取方式
    public static void setSectionStartId(Context context, long value) {
        try {
            // Failures are printed and ignored, so callers cannot tell whether the id was stored.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("key_section_start_id", value).apply();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    // 保存开始录制时间
    public static boolean saveStartTime(Context context, long value) {
        // apply() updates the in-memory map at once, so the read-back sees the new value. The
        // method returns true when the read-back matches the written value and false if an
        // exception occurs.
        Log.i(TAG, "writeStartTime, putLong = " + value);
        boolean result = false;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putLong("key_sleeping_start_time", value).apply();
            long dest = sp.getLong("key_sleeping_start_time", -1L);
            if (dest == value) {
                result = true;
            }
            Log.i(TAG, "writeStartTime, getLong = " + dest);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sleeping_activity;
    }

    @Override
    protected BasePresenter createPresenter() {
        // This screen uses no presenter.
        return null;
    }

    @Override
    protected void initViews() {
        // Order matters: the scroll listener is registered, then the views are bound, and only
        // then is the intent handled, because initIntent uses viewPager and tipContainer.
        ++instanceCount;
        Log.i("AlarmRouterActivity", "initView, mCount = " + instanceCount);
        // 禁止左右滑动
        ValueBroadcaster.addListener(scrollLockListener);
        // 初始化显示选项卡内容 睡眠管控画面 仪表盘
        initContentViews();
        // 跳转到Sleep Recorder Activity 页面意图
        initIntent(getIntent());
    }

    // 拦截TouchEvent
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Interceptor results are ignored; the event always continues to normal dispatch
        // afterwards.
        for (TouchInterceptor listener : touchListeners) {
            listener.interceptTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    // 结束时停止闹铃播放
    @Override
    public void finish() {
        // After finishing, the alarm player is stopped, set idle and released, in that order, and
        // the service's player flag is reset. Every exit path, including stopSleeping, therefore
        // silences the alarm.
        super.finish();
        AlarmPlayer.getInstance(getAppContext()).stop();
        AlarmPlayer.getInstance(getAppContext()).onIdle();
        AlarmPlayer.getInstance(getAppContext()).release();
        AlarmForegroundService.isPlayerStarted = false;
    }

    // 根据已设置的闹钟同步或关闭闹铃
    public void openAlarmSettings() {
        // With at least one alarm weekday configured the alarm time is resynchronised; with none,
        // the alarm is switched off.
        if (AlarmHelper.getWeekDays(getAppContext()).size() > 0) {
            // 同步闹钟时间
            AlarmSettingActivity.syncAlarmTime(getAppContext());
        } else {
            // 停止闹铃提醒
            AlarmSettingActivity.setAlarmActivated(getAppContext(), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult, request / result " + requestCode + " / " + resultCode);
    }

    // 生命周期的onCreate方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set right after super.onCreate, so the screen can show over the lock
        // screen during an alarm.
        keepScreenOn();
        // 同步或停止闹铃提醒
        openAlarmSettings();
    }

    // 生命周期的onDestroy方法
    @Override
    protected void onDestroy() {
        // Removes the static hooks (the broadcaster listener and the service's state listener) so
        // they no longer reach this destroyed activity. Pending handler messages are dropped so no
        // toast fires afterwards.
        super.onDestroy();
        // 移除滑动控制监听器
        ValueBroadcaster.removeListener(scrollLockListener);
        // 处理录制状态的监听器回调接口
        SleepSamplingService.recordingStateListener = null;
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (cancelListener != null) {
            cancelListener = null;
        }
        --instanceCount;
        Log.i("AlarmRouterActivity", "onPostDestroy, mCount = " + instanceCount);
    }

    /**
     * On a wake-up from SleepingFragment, the service notification is cancelled first, and then
     * handleDurationResult decides, based on event.wakeUp, whether to ask the user or act
     * directly.
     */
    @Subscribe
    public void onEventMainThread(SleepingFragment.WakeUpEvent event) {
        FirebaseUtil.logMessage("SleepingActivity", "onEventMainThread");
        // 发送埋点事件 结束睡眠模式
        FirebaseUtil.logEvent(getAppContext(), "v1_sleep_endsleep");
        // 取消服务通知
        SleepSamplingService.cancelNotification(getAppContext());
        handleDurationResult(event.wakeUp);
    }

    // 按下键盘物理按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FirebaseUtil.logMessage("SleepingActivity", "onKeyDown keyCode=" + keyCode);
        // Back always posts BackPressEvent. While the tip is hidden the key is consumed and the
        // session continues; while the tip is visible, back stops the session, finishes and then
        // falls through to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            EventBus.getDefault().post(new BackPressEvent());
            if (tipContainer.getVisibility() != View.VISIBLE) {
                return true;
            }
            //停止睡眠监测
            stopSleeping();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 在启动模式为SingleTop或SingleTask时才使用，因为在这两个启动模式中才会执行onNewIntent()方法
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 跳转到Sleep Recorder Activity 页面意图
        setIntent(intent);
        // A new intent republishes the event value, but it neither restarts the service nor
        // changes the tip. Only event 1 triggers the alarm report and analytics.
        if (getIntent() != null) {
            // 启动类型
            int event = getIntent().getIntExtra("extra_int_event", 0);
            ValueBroadcaster.setValue(event);
            Log.i("ScreenEventReceiver", "onNewIntent, event = " + event);
            if (event == 1) { // 闹铃提醒触发时间事件
                // 上报闹钟事件
                reportClockEvent();
                // 发送“闹铃提醒显示”的埋点事件
                FirebaseUtil.logEvent(getAppContext(), "Alarm_Ring_Show");
            }
        }
    }

    // 生命周期的onPause方法
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    // 生命周期的onPostCreate方法
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Once the tip has been displayed, the need flag is cleared so later launches do not show
        // it again.
        if (tipContainer != null && tipContainer.getVisibility() == View.VISIBLE) {
            // Tip已展示 不再需要
            setNeedTip(getAppContext(), false);
        }
    }

    // 生命周期的onResume方法
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    // PagerAdapter 为每一个View创建一个fragment对象
    private class SleepingPagerAdapter extends FragmentPagerAdapter {

        SleepingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the fragment that FragmentPagerAdapter reattaches or creates through
            // getItem; nothing else is added here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            return fragment;
        }

        @Override
        //根据 position 返回生成的fragment对象
        public Fragment getItem(int position) {
            // Position 0 is the live sleep page and 1 is the history page. Any other position
            // yields null, which getCount of 2 keeps from being requested.
            Fragment fragment = null;
            switch (position) {
                case 0: // 睡眠监测/睡眠管控画面 仪表盘
                    fragment = new SleepingFragment();
                    break;
                case 1:
                    fragment = new RecordsHistoryFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are icon placeholders; positions beyond 1 get a third placeholder that the
            // two-page adapter never requests.
            if (position == 0)
                return "{AIO_ICON_HOME}";
            else if (position == 1)
                return "{AIO_ICON_TOOLBOX}";
            else
                return "{AIO_ICON_MORE}";
        }

    }

    /**
     * Posted through EventBus in openResult. As a non-static inner class, each instance holds a
     * reference to this activity.
     */
    public class AlarmStopEvent {
    }

    /**
     * Posted on every back key press, before the activity decides whether to consume it.
     */
    public static class BackPressEvent {
    }

}

/*
 * Runs one guided breathing session. The pattern and length chosen on the settings screen are read
 * from default SharedPreferences, turned into a cycle period and handed to CircleViews, whose
 * phase callbacks update the labels, play the pattern's audio and restart a per-second countdown
 * for each phase. The countdown handler shares remainingSeconds and elapsedMillis with those
 * callbacks and drives the overall progress bar. Pausing from the main button, the title back
 * arrow or the back key stops the circle, the countdown and the sound together and shows the end
 * dialog, whose cancel button restarts all three. When the session stops, the over dialog offers
 * leaving or starting again.
 */
package com.garsatix.snore.insomnia.breath;

import android.animation.Animator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.breath.pattern.BreathPattern;
import com.garsatix.snore.insomnia.breath.sound.SoundPlayer;
import com.garsatix.snore.insomnia.breath.view.AnimationEndListener;
import com.garsatix.snore.insomnia.breath.view.BreathPhase;
import com.garsatix.snore.insomnia.breath.view.CircleListener;
import com.garsatix.snore.insomnia.breath.view.CircleViews;
import com.garsatix.snore.insomnia.breath.view.ControlsDimmer;
import com.garsatix.snore.insomnia.breath.view.PhaseListener;
import com.evdavan.aio.binding.BreathActivityBinding;
import com.evdavan.control.play.SoundPlayerService;

import app.common.DialogUtil;
import app.context.IntentUtils;
import app.activity.base.BaseActivity;
import app.analytics.FirebaseUtil;
import util.android.view.ViewClicks;

public class BreathActivity extends BaseActivity implements ActivityCallback {
    private CircleViews circleViews;
    /**
     * Seconds left in the current phase; decremented by countDownHandler and reset by
     * startCountDownFor.
     */
    private long remainingSeconds;
    /**
     * Milliseconds elapsed across the whole session, reset to 0 on PREPARE and raised by 1000 per
     * tick; drives the progress bar.
     */
    private long elapsedMillis;
    private BreathActivityBinding binding;
    private ControlsDimmer buttonController;
    /**
     * Indexed by the stored pattern index, in the same box, deep, calm order as the option views
     * on the settings screen.
     */
    private int[] patternNames = { R.string.breath_activity_pattern_box,
            R.string.breath_activity_pattern_deep, R.string.breath_activity_pattern_calm };
    /**
     * Created without a Looper, so it runs on the looper of the thread that builds the activity.
     * Each message shows the remaining seconds, counts one second and reschedules itself while
     * time remains: starting from 4 it shows 4, 3, 2, 1 and stops at 0, while starting from 0 it
     * shows nothing but still adds 1000 to elapsedMillis.
     */
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("CommonActivity", "8810::CD::mCountDownHandler, mCurrentActionCount = " + remainingSeconds);
            if (remainingSeconds > 0) {
                updateCountDownView(); // 更新剩余时间和进度条
            }
            elapsedMillis += 1000;
            remainingSeconds -= 1;
            if (remainingSeconds > 0) {
                Message message = obtainMessage(0);
                countDownHandler.sendMessageDelayed(message,1000);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The info panel opens settings. The title back arrow either pauses a running session
            // and asks for confirmation, or closes the screen when nothing is running.
            if (v == binding.infoContainer) {
                IntentUtils.startActivity(getAppContext(), BreathSettingActivity.class);
            } else if (v == binding.titleBar.backImage){
                if (circleViews.isRunning()) {
                    pauseBreath(); // 暂停Breath
                    stopCountDown(); // 暂停倒计数
                    SoundPlayer.getInstance().pause2(); // 暂停声音
                    getActivity();
                    showEndDialog(BreathActivity.this);
                } else {
                    finish();
                }
            }
        }
    };

    private void pauseBreath() {
        Log.i("CommonActivity", "8810::handleBtnPause");
        if (circleViews != null) {
            circleViews.pause();
        }
    }

    private void resumeBreath() {
        Log.i("CommonActivity", "8810::handleBtnResume");
        if (circleViews != null) {
            circleViews.resume();
        }
    }

    private void startBreath() {
        Log.i("CommonActivity", "8810::handleBtnStart");
        int index = BreathSettingActivity.getPatternIndex(getAppContext());
        BreathPattern pattern = BreathPattern.values()[index];
        long numPerMin = pattern.duration;
        // Stored index 0..4 stands for 1..5 minutes.
        long periods = (BreathSettingActivity.getDurationIndex(getAppContext()) + 1);
        // Integer division of the chosen minutes in milliseconds by the pattern's duration:
        // duration index 2 (three minutes) with a pattern duration of 10 gives 180000 / 10 =
        // 18000.
        long period = periods * DateUtils.MINUTE_IN_MILLIS / numPerMin;
        circleViews.startLoop(pattern, period);
        showRunningState();
    }

    private PhaseListener phaseListener2 = new PhaseListener() {
        @Override
        public void onPhaseChanged(BreathPhase phase) {
            try {
                binding.animateStateText.setVisibility(View.VISIBLE);
                binding.animateTimeText.setVisibility(View.VISIBLE);
                // Each branch shows the phase label and its length in whole seconds, so 4500 ms
                // shows 4. PREPARE also zeroes session progress, IN starts the pattern's audio
                // from assets on every inhale, and STOPPED hides the labels, returns to idle,
                // shows the over dialog and stops the sound.
                if (phase == BreathPhase.PREPARE) {
                    binding.animateStateText.setText(R.string.breath_activity_action_prepare);
                    binding.animateTimeText.setText(String.valueOf(phase.getDuration() / 1000L));
                    elapsedMillis = 0L;
                    circleViews.pauseInitAnimator();
                } else if (phase == BreathPhase.IN) {
                    binding.animateStateText.setText(R.string.breath_activity_action_in);
                    binding.animateTimeText.setText(String.valueOf(phase.getDuration() / 1000L));
                    int patternIndex = BreathSettingActivity.getPatternIndex(getAppContext());
                    BreathPattern pattern = BreathPattern.values()[patternIndex];
                    SoundPlayer.getInstance().playFromAssets(getAppContext(), pattern.audioName);
                } else if (phase == BreathPhase.OUT) {
                    binding.animateStateText.setText(R.string.breath_activity_action_out);
                    binding.animateTimeText.setText(String.valueOf(phase.getDuration() / 1000L));
                } else if (phase == BreathPhase.IN_HOLD || phase == BreathPhase.OUT_HOLD) {
                    binding.animateStateText.setText(R.string.breath_activity_action_hold);
                    binding.animateTimeText.setText(String.valueOf(phase.getDuration() / 1000L));
                } else if (phase == BreathPhase.STOPPED) {
                    binding.animateStateText.setVisibility(View.INVISIBLE);
                    binding.animateTimeText.setVisibility(View.INVISIBLE);
                    showIdleState();
                    getActivity();
                    showOverDialog(BreathActivity.this);
                    SoundPlayer.getInstance().stop2();
                }
                // 每个阶段按其时长重新倒计数
                int seconds = (int) (phase.getDuration() / 1000L);
                // Runs for every phase, STOPPED included, and replaces any countdown already
                // queued.
                startCountDownFor(seconds);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy; SharedPreferences holds listeners only
     * weakly, so this field keeps it alive. Choices made on the settings screen update the labels
     * here without recreating the activity.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(BreathSettingActivity.KEY_PATTERN)) {
                int patternIndex = BreathSettingActivity.getPatternIndex(getAppContext());
                binding.infoPatternText.setText(patternNames[patternIndex]);
            } else if (key.equals(BreathSettingActivity.KEY_DURATION)) {
                int durIndex = BreathSettingActivity.getDurationIndex(getAppContext());
                binding.infoPeriodText.setText(getString(R.string.breath_setting_activity_dur_x_min, "" + (durIndex + 1)));
            }
        }
    };

    private AnimationEndListener animationListener = new AnimationEndListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            showIdleState();
        }
    };

    /**
     * Drops every pending tick but keeps remainingSeconds, so postCountDownTick can resume from
     * the same value.
     */
    private void stopCountDown() {
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * One immediate tick shows the current remainingSeconds and restarts the once-per-second
     * chain.
     */
    private void postCountDownTick() {
        if (countDownHandler != null) {
            countDownHandler.sendEmptyMessage(0);
        }
    }

    private void updateCountDownView() {
        try {
            binding.animateTimeText.setText(String.valueOf(remainingSeconds));
            Log.i("CommonActivity", "8810::startCountDown, setText = " + remainingSeconds);
            if (circleViews != null) {
                long durIndex = BreathSettingActivity.getDurationIndex(getAppContext()) + 1;
                long duration = durIndex * DateUtils.MINUTE_IN_MILLIS; // m分钟
                duration += DateUtils.SECOND_IN_MILLIS; // 加多一秒
                // Measured against the chosen minutes plus one second: with one minute and 30000
                // ms elapsed, 30000 * 100 / 61000 gives about 49.2 percent.
                float percent = elapsedMillis * 100f / duration;
                binding.infoProgressbar.setProgressPercent(percent);
                Log.i("CommonActivity", "8810::startCountDown, percent = " + percent);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private CircleListener stateListener = new CircleListener() {
    };

    /**
     * Running and idle states mirror each other in button text and selected state, phase label
     * visibility and a progress reset, with buttonController's controls turned off while running
     * and back on when idle.
     */
    private void showRunningState() {
        binding.buttonRender.setText(R.string.breath_activity_tap_to_stop);
        binding.buttonRender.setSelected(true);
        binding.animateStateText.setVisibility(View.VISIBLE);
        binding.animateTimeText.setVisibility(View.VISIBLE);
        binding.infoProgressbar.setProgressPercent(0);
        buttonController.setControlsEnabled(false);
    }

    private void showIdleState() {
        binding.buttonRender.setText(R.string.breath_activity_tap_to_start);
        binding.buttonRender.setSelected(false);
        binding.animateStateText.setVisibility(View.INVISIBLE);
        binding.animateTimeText.setVisibility(View.INVISIBLE);
        binding.infoProgressbar.setProgressPercent(0);
        buttonController.setControlsEnabled(true);
    }

    private ViewClicks.Consumer<View> startButtonClickHandler = new ViewClicks.Consumer<View>() {
        @Override
        public void accept(View view) throws Exception {
            // isPaused is only checked once isRunning is true, so a paused session still counts as
            // running here.
            if (view == binding.buttonRender) {
                // 这是开始/暂停按钮，每次按下要么开始，要么暂停Breath。
                if (!circleViews.isRunning()) {
                    // 开始Breath
                    startBreath();
                    if (SoundPlayerService.isPlaying()) {
                        // 停止外播
                        SoundPlayerService.pause(getAppContext());
                    }
                } else if (circleViews.isPaused()) {
                    // 继续Breath
                    resumeBreath();
                } else {
                    // 暂停Breath
                    pauseBreath();
                    // 暂停倒计数
                    stopCountDown();
                    // 暂停声音
                    SoundPlayer.getInstance().pause2();
                    getActivity();
                    showEndDialog(BreathActivity.this);
                    // FB: Breath暂停点击弹窗监测 (breath_end_click)
                    FirebaseUtil.logEvent(getAppContext(), "breath_end_click");
                }
            }
        }
    };

    private void showEndDialog(final Activity activity) {
        // FB: 结束弹窗展示监测 (breath_end_dialog)
        FirebaseUtil.logEvent(getAppContext(), "breath_end_dialog");
        // The dialog event is logged before this check, so it is counted even when the activity is
        // finishing and no dialog appears.
        if (activity != null && !activity.isFinishing()) {
            String title = null;
            String content = activity.getString(R.string.breath_activity_quit_dialog_context);
            String positive = activity.getResources().getString(R.string.record_fragment_delete_dlg_yes);
            String negative = activity.getResources().getString(R.string.record_fragment_delete_dlg_no);
            // With autoDismiss false, closing is left to the callbacks, which is why both buttons
            // dismiss the dialog themselves.
            boolean autoDismiss = false;
            boolean shouldExecute = false;
            MaterialDialog.ButtonCallback listener = new MaterialDialog.ButtonCallback() {
                // Continuing undoes the three pauses made before the dialog opened: the circle
                // resumes, the countdown restarts from its saved remainingSeconds and the sound
                // plays again.
                @Override
                public void onNegative(MaterialDialog dialog) {
                    if (dialog != null)
                        dialog.dismiss();

                    // 继续Breath
                    resumeBreath();
                    // 重启倒计数
                    postCountDownTick();
                    // 重启声音
                    SoundPlayer.getInstance().play();

                    // FB: 继续结束点击监测
                    FirebaseUtil.logEvent(getAppContext(), "breath_end_cancel");
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    if (dialog != null)
                        dialog.dismiss();

                    // FB: 最终结束点击监测
                    FirebaseUtil.logEvent(getAppContext(), "breath_end_ok");

                    finish();
                }
            };
            DialogUtil.showDialogWithStrings(activity, title, content, positive, negative, autoDismiss, shouldExecute, listener);
        }
    }

    private void showOverDialog(final Activity activity) {
        // FB:resting弹窗展示监测 (breath_over_dialog_show)
        FirebaseUtil.logEvent(getAppContext(), "breath_over_dialog_show");
        if (activity != null && !activity.isFinishing()) {
            View view = LayoutInflater.from(getAppContext()).inflate(R.layout.breath_activity_stopped_dialog, null);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.customView(view, false);
            // Not cancelable, so its two buttons are the only way out.
            builder.cancelable(false);
            final MaterialDialog stoppedDialog = builder.build();
            // A fully transparent window background leaves only the custom layout visible.
            stoppedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            stoppedDialog.show();
            view.findViewById(R.id.start_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stoppedDialog != null)
                        stoppedDialog.dismiss();
                    finish();

                    // FB: breath_over_sleep
                    FirebaseUtil.logEvent(getAppContext(), "breath_over_sleep");
                }
            });
            view.findViewById(R.id.again_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stoppedDialog != null)
                        stoppedDialog.dismiss();
                    // Starts the circle's intro animation again without leaving the screen.
                    circleViews.startInitAnimator();

                    // FB：breath_over_again
                    FirebaseUtil.logEvent(getAppContext(), "breath_over_again");
                }
            });
        }
    }

    /**
     * Clearing pending ticks first keeps a single tick chain running; the first tick is sent at
     * once, so the new value shows without a one-second wait.
     */
    private void startCountDownFor(long remains) {
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
        }
        remainingSeconds = remains;
        Log.i("CommonActivity", "8810::startCountDown, mCurrentActionCount, mRunningDur = "
                + remainingSeconds + ", " + elapsedMillis);
        countDownHandler.sendEmptyMessage(0);
    }

    @Override
    public void setContentObject(Object content) {
        // onCreate uses binding right after super.onCreate returns, so this inflation must have
        // happened by then.
        binding = BreathActivityBinding.inflate(getLayoutInflater());
        super.setContentObject(binding.getRoot());
    }

    @Override
    protected int getLayoutResId() { return R.layout.breath_activity; }

    @Override
    protected String getLogTag() { return null; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FB: breath_pgshow，监测界面展示
        FirebaseUtil.logEvent(getAppContext(), "breath_pgshow");
        // The circle helper is built and its three listeners attached before any click handler is
        // registered, since those handlers call into circleViews.
        buttonController = new ControlsDimmer(binding);
        circleViews = new CircleViews(binding);
        circleViews.onAttach(getAppContext(), this);
        circleViews.phaseListener = phaseListener2;
        circleViews.animationEndListener = animationListener;
        circleViews.callback = stateListener;
        binding.titleBar.titleText.setText(R.string.breath_activity_title);
        binding.titleBar.backImage.setOnClickListener(clickListener);
        binding.infoProgressbar.animating = false;
        binding.infoProgressbar.setProgressPercent(0);

        // 点击事件注册
        ViewClicks.clicks(binding.buttonRender).subscribe(startButtonClickHandler);

        binding.infoContainer.setOnClickListener(clickListener);
        // Labels are filled from the stored indexes once here; later changes arrive through
        // prefsListener.
        int index = BreathSettingActivity.getPatternIndex(getAppContext());
        binding.infoPatternText.setText(patternNames[index]);
        int durIndex = BreathSettingActivity.getDurationIndex(getAppContext());
        binding.infoPeriodText.setText(getString(R.string.breath_setting_activity_dur_x_min, "" + (durIndex + 1)));
        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountDown();
        // Clearing the listeners keeps later circle callbacks from updating this destroyed screen
        // or opening its dialogs.
        if (circleViews != null) {
            circleViews.phaseListener = null;
            circleViews.animationEndListener = null;
            circleViews.callback = null;
        }

        SoundPlayer.getInstance().stop2();

        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    //监听手机返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only while a session runs: it pauses like the pause button, shows
        // the end dialog and consumes the key. Otherwise the default handling applies.
        if (KeyEvent.KEYCODE_BACK == keyCode && circleViews.isRunning()) {
            pauseBreath(); // 暂停Breath
            stopCountDown(); // 暂停倒计数
            SoundPlayer.getInstance().pause2(); // 暂停声音
            getActivity();
            showEndDialog(BreathActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

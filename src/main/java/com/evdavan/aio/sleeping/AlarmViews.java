/*
 * Runs the snooze countdown shown in snoozeText and restarts the alarm when it runs out. A click
 * on the selected text works out a snooze length, stops sound and vibration, and starts a handler
 * loop. Each second the loop subtracts the elapsed wall-clock time from remainingMillis, and at
 * zero or below it starts the foreground service, plays the alarm and puts the snooze label back.
 * onAttach stores the context and, when the callback is a LifecycleOwner, registers this object
 * for lifecycle events. onResume syncs the text's visibility and selection, and onDestroy clears
 * pending ticks.
 */
package com.evdavan.aio.sleeping;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.AlarmPhaseActivity;
import com.evdavan.aio.AlarmSnoozeActivity;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.play.AlarmPlayer;

import app.common.NotificationUtils;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.math.MathUtil;

import util.android.widget.RoundProgressLayout;

public class AlarmViews implements SleepingLifecycleObserver {

    Context context;
    View rootView;
    TextView snoozeText;
    RoundProgressLayout progressView;

    /**
     * Snooze time left; at zero or below the alarm counts as ringing, which is also the state
     * onResume shows before any snooze.
     */
    long remainingMillis;
    /**
     * Holds the wall-clock time of the last tick, and briefly the elapsed time inside
     * handleMessage.
     */
    long lastTickMillis;
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                long time = System.currentTimeMillis();
                long alarmTime = AlarmTimeStore.loadTimeMillis(context);
                long phase = AlarmPhaseActivity.getPhaseDurationMillis(context);
                if(remainingMillis > 0) {
                    // Elapsed time since the last tick, clamped so a backward clock change
                    // subtracts nothing; e.g. 600,000 ms left and a tick 1,003 ms later leaves
                    // 598,997 ms.
                    lastTickMillis = MathUtil.clampLong(System.currentTimeMillis()
                            - lastTickMillis, 0L, Integer.MAX_VALUE);

                    remainingMillis -= lastTickMillis;
                    lastTickMillis = System.currentTimeMillis();
                    snoozeText.setText(NotificationUtils.formatClockDuration(remainingMillis));
                    // Re-posts itself, so the loop runs until remainingMillis reaches zero or
                    // onDestroy removes the message.
                    sendMessageDelayed(obtainMessage(0), 1000);
                } else {
                    if(AlarmPhaseActivity.getPhaseDurationMillis(context) > 0) {
                        AlarmPlayer.getInstance(context).setVolumePercent(0);
                    }
                    AlarmForegroundService.start(context);

                    AlarmPlayer.getInstance(context).play(2147483647L);
                    snoozeText.setSelected(true);
                    snoozeText.setText(R.string.sleeping_fragment_snooze_text);
                    Log.i("AlarmViews", "handleMessage, phase = " + phase);
                    // The snooze label is offered only while a phase duration is set and the
                    // stored alarm time is still ahead.
                    if(phase > 0 && time < alarmTime) {
                        snoozeText.setVisibility(View.VISIBLE);
                    } else {
                        snoozeText.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    public <T extends ActivityCallback> void onAttach(Context context, T callback) {
        LogUtil.logVerbose("AlarmViews", "onAttach");

        this.context = context;
        if(callback instanceof LifecycleOwner) {
            ((LifecycleOwner)callback).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onLifecycleChanged(LifecycleOwner source, Lifecycle.Event event) {
        LogUtil.logVerbose("AlarmViews", "onLifecycleChanged");
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        LogUtil.logVerbose("AlarmViews", "onCreate");
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        LogUtil.logVerbose("AlarmViews", "onStart");
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        long phase = AlarmPhaseActivity.getPhaseDurationMillis(context);
        long time = System.currentTimeMillis();
        long alarmTime = AlarmTimeStore.loadTimeMillis(context);
        if(phase > 0 && time < alarmTime) {
            snoozeText.setVisibility(View.VISIBLE);
        } else {
            snoozeText.setVisibility(View.GONE);
        }

        // Selected means snoozing is allowed, so the label returns only when no countdown is
        // running.
        if(remainingMillis <= 0) {
            snoozeText.setSelected(true);
            snoozeText.setText(R.string.sleeping_fragment_snooze_text);
        } else {
            snoozeText.setSelected(false);
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        LogUtil.logVerbose("AlarmViews", "onPause");
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        LogUtil.logVerbose("AlarmViews", "onStop");
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        LogUtil.logVerbose("AlarmViews", "onDestroy");

        // Drops any queued tick so the loop stops touching views after the owner is destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
    }

    public void onClick(View v) {
        LogUtil.logVerbose("AlarmViews", "onClick");

        if(v == snoozeText) {
            FirebaseUtil.logEvent(context, "alarm_wakeup_snooze");
            // A second click during a countdown does nothing, because the text was deselected when
            // the countdown started.
            if(snoozeText.isSelected()) {
                snoozeText.setSelected(false);

                long time = System.currentTimeMillis();
                long alarmTime = AlarmTimeStore.loadTimeMillis(context);
                // Time left until the stored alarm, used as the upper bound for any snooze.
                long max = alarmTime - time;

                long snoozeMillis;
                if(AlarmSnoozeActivity.isSmartMode(context)) {
                    // a third of the time left, or all of it when that is under a minute
                    snoozeMillis = max / 3;
                    if(snoozeMillis < 60000) {
                        snoozeMillis = max;
                    }
                } else {
                    snoozeMillis = AlarmSnoozeActivity.getSnoozeMillis(context);
                }
                // A fixed snooze is cut to the time left, so a 5-minute snooze with 3 minutes to
                // go becomes 3 minutes.
                remainingMillis = MathUtil.clampLong(snoozeMillis, 0L, max);
                AlarmPlayer.getInstance(context).stop();
                AlarmPlayer.getInstance(context).stopVibrate();

                lastTickMillis = System.currentTimeMillis();
                // Clearing queued ticks first keeps a single countdown chain, and the new message
                // runs the first tick without delay.
                countdownHandler.removeCallbacksAndMessages(null);
                countdownHandler.obtainMessage(0).sendToTarget();
            }
        }
    }
}

/*
 * Drives the screen shown while a sleep section is being recorded. It shows a live clock, the
 * alarm summary, a sleep-sound player strip, a sleep-duration goal and a side drawer where
 * night-time notes are tallied. initViews wires the views once. Two main-thread Handlers then keep
 * them current: one ticks every second for the clocks and snooze visibility, the other polls
 * SoundPlayerService for playback progress while sound plays. EventBus events, a ValueBroadcaster
 * mode value (0 for the sleeping layout, anything else for the alarm layout) and SharedPreferences
 * changes push updates in from elsewhere. onDestroyView undoes every registration made in
 * initContentView.
 */
package com.evdavan.aio.sleeping;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dinuscxj.progressbar.CircleProgressBarWithIndicator;
import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.evdavan.aio.AlarmPhaseActivity;
import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.App;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.df_sound.SoundSettingActivity;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.result.ArticleActivity;
import com.evdavan.aio.result.SleepScoreCalculator;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.ad.admob.InterstitialAdManager;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.control.play.SoundPlayerService;
import com.evdavan.model.Placeholder;
import com.evdavan.model.PreferenceHelper;
import com.evdavan.model.SampleDbHelper;

import app.common.DialogUtil;
import app.common.SpanUtils;
import app.analytics.FirebaseUtil;
import app.context.IntentUtils;
import app.log.LogUtil;
import app.fragment.base.BaseFragment;
import app.event.ValueBroadcaster;
import app.sleep.data.store.SectionDao;
import app.sleep.util.SleepTimeFormatter;
import app.sleep.util.UserCache;
import app.sleep.util.VipNavigator;
import androidx.core.math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.android.view.LayoutUtils;
import util.android.view.MarqueeTextView;
import util.android.view.ScreenUtil;
import util.android.view.ViewClicks;
import util.android.widget.RoundProgressLayout;
import util.com.squareup.picasso.wrapper.ImageLoader;

/**
 * The constructor and field initializers build the listener fields before any view exists. Those
 * listeners reach views only through the views holder, which initViews fills when the content view
 * is created.
 */
public class SleepingFragment extends BaseFragment implements ActivityCallback {
    public static boolean isVisible;

    /**
     * Runs view setup before registering for EventBus, ValueBroadcaster and preference callbacks,
     * so no callback that touches views can arrive while the views holder is still null.
     * updateLoading then syncs the loading spinner with the player state at creation.
     */
    @Override
    protected void initContentView(LayoutInflater inflator, ViewGroup view, Bundle b) {
        Log.i(TAG, "DRAWER::createView");
        initViews();
        EventBus.getDefault().register(this);
        ValueBroadcaster.addListener(modeListener);
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(prefsListener);
        updateLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "DRAWER::onResume");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.sleeping_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showModeViews(ValueBroadcaster.getValue());
        // The low-battery warning is offered only in sleeping mode (0), not while the alarm layout
        // is shown.
        if (ValueBroadcaster.getValue() == 0) {
            checkBatteryLow();
        }
        // Starts the once-per-second clock loop. handleMessage re-posts HANDLER_REFRESH_TIME
        // itself, so this single send keeps it running until onDestroy clears the handler.
        timerHandler.obtainMessage(HANDLER_REFRESH_TIME).sendToTarget();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        prefs.edit().putLong("AccelerometerHelper_onSensorChanged", 0L).apply();

        // Counts view creations. On the first one the stored value is absent and reads as 0, so 1
        // is written.
        int count = prefs.getInt("SleepingActivity_create_count", 0) + 1;

        prefs.edit().putInt("SleepingActivity_create_count", count).apply();

        // Sound may already be playing when the view is created, so the progress loop is started
        // here for that case. Removing pending HANDLER_REFRESH_LENGTH messages first keeps only
        // one loop cycling.
        if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing) {
            if (timerHandler != null) {
                timerHandler.removeMessages(HANDLER_REFRESH_LENGTH);
                timerHandler.obtainMessage(HANDLER_REFRESH_LENGTH).sendToTarget();
            }
        }
        updateMusicTitle();
        updateBackground();
        updateAlarm();

        InterstitialAdManager adManager = InterstitialAdManager.getInstance();
        // Routes ad clicks to adListener for analytics. onDestroyView sets the singleton's
        // callback back to null, so the manager stops holding the anonymous listener and, through
        // it, this fragment.
        adManager.callback = adListener;

        int allSectionsSize = SectionDao.getInstance().findAll2().size();
        LogUtil.logDebug(TAG, "onViewCreated, allSectionsSize = " + allSectionsSize);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = "DurGoalTimeDialog_showed";
        boolean showed = preferences.getBoolean(key, false);
        // The goal dialog opens on its own only when exactly one section is stored and the flag is
        // still unset. The flag is written before showing, so a dismissed dialog is not offered
        // automatically again. Tapping the header view still opens it at any time.
        if (allSectionsSize == 1 && !showed) {
            preferences.edit().putBoolean(key, true).apply();
            goalDialog = new DurGoalTimeDialog(getActivity());
            goalDialog.dismissListener = goalKeyListener;
            goalDialog.show();
        }
    }

    /**
     * Most recent goal dialog. goalKeyListener dismisses it through this field, and each header
     * tap replaces it.
     */
    private DurGoalTimeDialog goalDialog;

    /**
     * Each request code has one follow-up. Sound settings restart playback whatever the result,
     * and startSoundPlayer decides whether anything actually starts. Alarm settings clear the
     * past-alarm mark and redraw the alarm text. The VIP flow launched from the note drawer is
     * handled below.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Log.i("SleepingFragment", "onActivityResult, request / result " + request + " / " + result);
        if (request == REQUEST_OPEN_SOUND_SETTING) {
            startSoundPlayer(getContext());
            if (result == Activity.RESULT_OK && SoundSettingActivity.isActivated(getContext())) {
                FirebaseUtil.logEvent(getContext(), "Sleeping_Player_Show");
            }
        } else if (request == REQUEST_TURN_ALARM_ACTIVATED) {
            PreferenceHelper.setShowPastMark(getContext(), false);
            updateAlarm();
        } else if (request == REQUEST_VIP_FOR_NOTE) {
            // The drawer is closed when the purchase page returns anything but RESULT_OK; a
            // successful result leaves it open.
            if (result != Activity.RESULT_OK) {
                if (views.drawerLayout != null) {
                    views.drawerLayout.closeDrawer(Gravity.END);
                }
            }
        }
    }

    /**
     * Reacts to preference writes made anywhere in the app while the view exists. An alarm toggle
     * redraws the alarm text. The sound-activation flag shows or hides the player strip. A VIP
     * change updates the lock overlay.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            Log.i(TAG, "onSharedPreferenceChanged, key=" + key);
            if ("key_alarm_activated".equals(key)) {
                updateAlarm();
            } else if ("CommonActivity_key_activated".equals(key)) {
                if (SoundSettingActivity.isActivated(getContext())) {
                    views.itemHolder.rootView.setVisibility(View.VISIBLE);
                } else {
                    views.itemHolder.rootView.setVisibility(View.GONE);
                }
            } else if ("key_int_is_vip".equals(key)) {
                if (views.alarmContainer != null) {
                    ScreenUtil.setVisible(views.alarmContainer, !UserCache.isVip(getContext()));
                }
                // On losing VIP, the chosen sound index is reset to 0 and the default sound is
                // created. If playback is running, startSoundPlayer is called; it starts the
                // service again unless SoundUtils reports the same sound.
                if (!UserCache.isVip(getContext())) {
                    sharedPreferences.edit().putInt("SoundSettingChooseActivity_key_int_sound", 0).apply();
                    SoundUtils.createDefaultSound();
                    if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing) {
                        startSoundPlayer(getContext());
                    }
                }
            }
        }
    };

    /**
     * Builds the Handlers and every listener object that initViews later attaches. The no-argument
     * Handler constructor binds each Handler to the looper of the thread constructing the
     * fragment, so their messages are handled on that thread.
     */
    public SleepingFragment() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        createStatusHandler();
        // roundProgressListener goes on the round progress container and posts a wake-up event.
        // alarmStopProgressListener goes on the alarm-stop container and posts the non-wake-up
        // event.
        roundProgressListener = progress -> onAlarmStopProgress(progress);
        alarmStopProgressListener = progress -> onAlarmWakeEndProgress(progress);
        drawerListener = new DrawerLayout.SimpleDrawerListener() {

            // Opening the drawer starts the auto-close loop. AUTO_CLOSE_CHECK_LOOP and
            // CHECK_DRAWER_AUTO_CLOSE are both 0, so this message reaches checkDrawerAutoClose,
            // which then re-posts itself every PERIOD.
            @Override
            public void onDrawerOpened(View drawerView) {
                LogUtil.logDebug(TAG, "DRAWER::onDrawerOpened");
                if (drawerAutoCloseHandler != null) {
                    Message message = drawerAutoCloseHandler.obtainMessage(AUTO_CLOSE_CHECK_LOOP);
                    message.sendToTarget();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                LogUtil.logDebug(TAG, "DRAWER::onDrawerClosed");
                if (drawerAutoCloseHandler != null) {
                    drawerAutoCloseHandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            // Every drag or settle counts as interaction and pushes the 10 s auto-close deadline
            // back. While the drawer is still closed, a starting drag slides the indicator out by
            // its own width and a return to idle slides it back. An open drawer leaves the
            // indicator alone.
            @Override
            public void onDrawerStateChanged(int newState) {
                lastInteractionTime = System.currentTimeMillis();
                if (newState == ViewDragHelper.STATE_DRAGGING) {
                    if (!views.drawerLayout.isDrawerOpen(Gravity.END)) {
                        int offset = views.shadowView.getWidth();
                        // Each animator is built once, with the width measured at that moment, and
                        // then reused. cancel before start restarts it from its first value.
                        if (views.fadeAnimator == null) {
                            views.fadeAnimator = createIndicatorHideAnimator(offset);
                        }
                        views.fadeAnimator.cancel();
                        views.fadeAnimator.start();
                        LogUtil.logDebug(TAG, "DRAWER::onDrawerStateChanged, mDrawerIndicatorHideAnimator");
                    }
                } else if (newState == ViewDragHelper.STATE_IDLE) {
                    if (!views.drawerLayout.isDrawerOpen(Gravity.END)) {
                        int offset = views.shadowView.getWidth();
                        if (views.slideAnimator == null) {
                            views.slideAnimator = createIndicatorShowAnimator(offset);
                        }
                        views.slideAnimator.cancel();
                        views.slideAnimator.start();
                        LogUtil.logDebug(TAG, "DRAWER::onDrawerStateChanged, mDrawerIndicatorShowAnimator");
                    }
                }
            }
        };
        // Handles a tap on a note tile. The VIP dialog check and the billing check come first.
        // Without billing, the VIP page opens with request code 1012, which equals
        // REQUEST_VIP_FOR_NOTE, so onActivityResult closes the drawer if the purchase does not
        // return RESULT_OK.
        noteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastInteractionTime = System.currentTimeMillis();
                if (MainActivity.isVipDialogNeeded(getActivity())) {
                    return;
                }
                if (!VipActivity.isBillingAvailable(getContext())) {
                    Bundle args = new Bundle();
                    args.putCharSequence("page_from", SleepingFragment.class.getSimpleName());
                    args.putCharSequence("purchase_from", "suc_note");
                    getFragment();
                    VipNavigator.startVipFromFragment(SleepingFragment.this, getContext(), args, 1012);
                    return;
                }
                // The tag is the adapter position written by NoteViewHolder.bind, and it indexes
                // the sorted notes list.
                if (view.getTag() instanceof Integer) {
                    int i = (int) view.getTag();
                    BaseNoteItem baseNoteItem = views.stateCallback.notes.get(i);
                    if (baseNoteItem instanceof NoteItem) {
                        NoteItem noteItem = (NoteItem) baseNoteItem;
                        LogUtil.logDebug(TAG, "onClick, noteItem.id = " + noteItem.id);
                        if (noteItem.id >= 0) {
                            int oldCount = noteItem.count;
                            // The clamp keeps counts in 0..9: a tap on 4 gives 5, while a tap on 9
                            // leaves 9.
                            noteItem.count = MathUtils.clamp(oldCount + 1, 0, 9);
                            // Saved under the current section id and the note id before the tile
                            // redraws.
                            NoteDbHelper.getInstance(getContext()).saveActionCount(sectionStartId, noteItem.id, noteItem.count);
                            views.stateCallback.notifyItemChanged(i);
                            LogUtil.logDebug(TAG, "mOnNoteItemClick, mLastSectionStartId = " + sectionStartId);
                            // Logged only when the count moved, so taps at the cap of 9 send
                            // nothing.
                            if (oldCount != noteItem.count) {
                                SleepScoreCalculator.logSectionDuration(getContext(), "Sleeping_Notes_", noteItem.id, 0L);
                            }
                        } else if (noteItem.id == -1) {
                            // The "other" item opens the free-text note dialog.
                            showNoteDialog();
                        }
                    }
                }
            }
        };
        // A long press resets a counter tile to 0 and saves it. Unlike a tap, it skips the VIP
        // dialog check and puts no purchase_from argument in the VIP bundle. Returning true
        // consumes the press, so no click follows. The "other" tile and untagged views return
        // false.
        noteLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                lastInteractionTime = System.currentTimeMillis();
                if (!VipActivity.isBillingAvailable(getContext())) {
                    Bundle args = new Bundle();
                    args.putCharSequence("page_from", SleepingFragment.class.getSimpleName());
                    getFragment();
                    VipNavigator.startVipFromFragment(SleepingFragment.this, getContext(), args, 1012);
                    return true;
                }
                if (view.getTag() instanceof Integer) {
                    int i = (int) view.getTag();
                    BaseNoteItem baseNoteItem = views.stateCallback.notes.get(i);
                    if (baseNoteItem instanceof NoteItem) {
                        NoteItem noteItem = (NoteItem) baseNoteItem;
                        if (noteItem.id >= 0) {
                            noteItem.count = 0;
                            views.stateCallback.notifyItemChanged(i);
                            NoteDbHelper.getInstance(getContext()).saveActionCount(sectionStartId, noteItem.id, noteItem.count);
                            FirebaseUtil.logEvent(getContext(), "Sleeping_Notes_LongPress");
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Called on each progress update of the round progress container; only a full 100 posts
     * WakeUpEvent with wakeUp true. The float is compared exactly, so the layout has to report
     * exactly 100 and not a value just below it.
     */
    private void onAlarmStopProgress(float progress) {
        if (progress == 100) {
            WakeUpEvent event = new WakeUpEvent();
            event.wakeUp = true;
            EventBus.getDefault().post(event);
            FirebaseUtil.logEvent(getContext(), "Sleeping_btnStop");
        }
    }

    /**
     * Works like onAlarmStopProgress but for the alarm-stop container, and posts wakeUp false.
     */
    private void onAlarmWakeEndProgress(float progress) {
        if (progress == 100) {
            WakeUpEvent event = new WakeUpEvent();
            event.wakeUp = false;
            EventBus.getDefault().post(event);
            FirebaseUtil.logEvent(getContext(), "alarm_wakeup_end");
        }
    }

    /**
     * Serves as the goal dialog's dismiss listener, with keyCode carrying the button result. -1
     * and -2 match DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. On save the goal text is
     * rebuilt (7 and 45 give "7h45min") and the stored goal is written to the current section.
     * Every path, other codes included, dismisses the dialog. Exceptions are printed and
     * swallowed, and the listener always returns false.
     */
    private DialogInterface.OnKeyListener goalKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            try {
                int positiveResult = -1;
                int negativeResult = -2;
                if (keyCode == positiveResult) {
                    int[] durations = DurGoalTimeDialog.readDefaultDuration(getContext());
                    String durationText = durations[0] + "h" + durations[1] + "min";
                    String warning = getString(R.string.sleeping_fragment_dur_goal, durationText);
                    views.statusText.setText(warning);
                    long duration = DurGoalTimeDialog.readDurationGoal(getContext());
                    SampleDbHelper helper = SampleDbHelper.getInstance(getContext());
                    helper.updateSectionDurGoal(sectionStartId, duration);
                    FirebaseUtil.logEvent(getContext(), "goal_save_click");
                } else if (keyCode == negativeResult) {
                    FirebaseUtil.logEvent(getContext(), "goal_cancel");
                }
                if (goalDialog != null) {
                    goalDialog.dialog.dismiss();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Posted when a hold-to-stop progress completes. wakeUp tells subscribers which of the two
     * round controls finished.
     */
    public static class WakeUpEvent {
        public boolean wakeUp = false;
    }

    /**
     * Carries no data; receiving it calls startSoundPlayer.
     */
    public static class StartSoundEvent {
    }

    /**
     * Stops both timer loops for good. Each loop re-posts its own message, so without this they
     * would keep firing after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes initContentView's three registrations and resets shared static state. The broadcaster
     * mode returns to 0 and SleepingActivity.source returns to 0. Leaving the view also clears the
     * past-alarm mark and stops the sound service.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        ValueBroadcaster.removeListener(modeListener);
        PreferenceHelper.setShowPastMark(getContext(), false);
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(prefsListener);
        ValueBroadcaster.setValue(0);
        SleepingActivity.source = 0;

        SoundPlayerService.stopService(getContext());

        // Animators and the drawer loop are cancelled because their callbacks write to views that
        // are being torn down.
        if (views.fadeAnimator != null) {
            views.fadeAnimator.cancel();
        }
        if (views.slideAnimator != null) {
            views.slideAnimator.cancel();
        }
        if (views.setAnimator != null) {
            views.setAnimator.cancel();
        }
        if (drawerAutoCloseHandler != null) {
            drawerAutoCloseHandler.removeCallbacksAndMessages(null);
        }
        InterstitialAdManager adManager = InterstitialAdManager.getInstance();
        adManager.callback = null;

    }

    @Subscribe
    public void onEventMainThread(Placeholder e) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StartSoundEvent event) {
        startSoundPlayer(getContext());
    }

    /**
     * Holds the alarm-ring controls: the stop progress view, the snooze container and the snooze
     * text. initViews creates it and attaches it to this fragment.
     */
    private AlarmViews alarmViews;

    /**
     * A long press on the alarm summary calls SleepingActivity.requestBatteryExemption, but only
     * on API 23 and up. Returning false leaves the press unconsumed, so the normal click still
     * follows on release.
     */
    private View.OnLongClickListener alarmLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v == views.topContainer || v == alarmText) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SleepingActivity.requestBatteryExemption(getContext());
                }
            }
            return false;
        }

    };

    /**
     * One consumer serves every clickable view and dispatches on view identity. alarmViews must
     * already exist, because its progressView is compared first.
     */
    private ViewClicks.Consumer<View> clickListener = new ViewClicks.Consumer<View>() {

        @Override
        public void accept(View v) throws Exception {
            Log.i("SleepingFragment", "onClick, view = " + v);
            // Stopping a ringing alarm silences sound and vibration. It then either switches back
            // to sleeping mode (source 0) or finishes the activity for any other source. Finally
            // it stops the alarm service and redraws the alarm text through updateAlarmSummary.
            if (v == alarmViews.progressView) {
                AlarmPlayer.getInstance(getContext()).stop();
                AlarmPlayer.getInstance(getContext()).stopVibrate();
                if (SleepingActivity.source == 0) {
                    ValueBroadcaster.setValue(0);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
                FirebaseUtil.logEvent(getContext(), "Alarm_Ring_btnStop");
                AlarmForegroundService.stopAlarmAndService(getContext());
                updateAlarmSummary();
            } else if (v == views.topContainer || v == alarmText) {
                getFragment();
                IntentUtils.startFragmentActivityForResult(SleepingFragment.this, AlarmSettingActivity.class, REQUEST_TURN_ALARM_ACTIVATED);
                FirebaseUtil.logEvent(getContext(), "Sleeping_btnAlarm");
            } else if (v == views.sleepContainer) {
                VipNavigator.openHomeTab(getActivity());
                FirebaseUtil.logEvent(getContext(), "v1_sleep_music");
            } else if (v == views.itemHolder.iconView) {
                if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing) {
                    Log.i(TAG, "STATUS::onClick, pause ================= ");
                    SoundPlayerService.pause(getContext());
                    FirebaseUtil.logEvent(getContext(), "Sleeping_Player_btnPause");
                } else {
                    Log.i(TAG, "STATUS::onClick, play  ================= ");
                    startSoundPlayer(getContext());
                    FirebaseUtil.logEvent(getContext(), "Sleeping_Player_btnPlay");
                }
            } else if (v == views.itemHolder.titleText) {
                VipNavigator.openHomeTab(getActivity());
                FirebaseUtil.logEvent(getContext(), "v1_sleep_music");
            } else if (v == views.wakeContainer) {
                onNotesClick();
            } else if (v == views.emptyView) {
                openSleepTips();
            } else if (v == views.shadowView) {
                Log.i(TAG, "onClick, mNoteDrawerIndicator = " );
                if (views != null && views.drawerLayout != null) {
                    views.drawerLayout.openDrawer(Gravity.END);
                }
                if (views != null && views.contentLayout != null) {
                    int offset = views.contentLayout.getWidth();
                    if (views.fadeAnimator == null) {
                        views.fadeAnimator = createIndicatorHideAnimator(offset);
                    }
                    views.fadeAnimator.cancel();
                    views.fadeAnimator.start();
                }
            } else if (v == getContentView()) {
                if (views != null && views.drawerLayout != null) {
                    views.drawerLayout.closeDrawer(Gravity.END);
                }
            } else if (v == views.headerView) {
                goalDialog = new DurGoalTimeDialog(getActivity());
                goalDialog.dismissListener = goalKeyListener;
                goalDialog.show();
                FirebaseUtil.logEvent(getContext(), "goal_click");
            } else if (v == alarmViews.snoozeText) {
                alarmViews.onClick(v);
            }
        }
    };

    /**
     * Common type for drawer list entries; NoteItem is the only subtype built here.
     */
    private class BaseNoteItem {
    }

    /**
     * One tile in the note drawer. An id of 0 or more is a countable note stored per section, and
     * -1 marks the free-text "other" tile. order is the sort key used in initViews. count is shown
     * on the tile and kept in 0..9 by the tap handler.
     */
    private class NoteItem extends BaseNoteItem {
        int id;
        int order;
        public String text;
        public int iconRes;
        public int count;

        NoteItem(int id, int order, int iconRes, String text, int count) {
            super();
            this.id = id;
            this.order = order;
            this.text = text;
            this.iconRes = iconRes;
            this.count = count;
        }
    }

    /**
     * The list is filled and sorted once in initViews. The tap handlers then change items in place
     * and call notifyItemChanged with the tapped position.
     */
    public class NoteAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return notes.size();
        }

        private List<NoteItem> notes = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NoteViewHolder) {
                if (notes.get(position) instanceof NoteItem) {
                    ((NoteViewHolder) holder).bind((NoteItem) notes.get(position), position);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the inflater applies no layout parameters from the
            // item root.
            View view = getActivityLayoutInflater().inflate(R.layout.sleeping_fragment_note_container_list_item, null);
            NoteViewHolder holder = new NoteViewHolder(view);
            holder.contentText = (TextView) view.findViewById(R.id.note_item_text);
            holder.iconImage = (ImageView) view.findViewById(R.id.note_item_image);
            holder.countText = (TextView) view.findViewById(R.id.count_text);
            return holder;
        }
    }

    private class NoteViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImage;
        public TextView contentText;
        public TextView countText;
        public View contentContainer;
        public View countContainer;

        public NoteViewHolder(View view) {
            super(view);
            contentContainer = view.findViewById(R.id.content_container);
            countContainer = view.findViewById(R.id.count_container);
        }

        /**
         * Stores the position as the tag the click listeners read back. Both listeners are
         * re-attached on every bind because holders are recycled across positions.
         */
        public void bind(NoteItem noteItem, int pos) {
            contentContainer.setTag(pos);
            contentContainer.setOnClickListener(noteClickListener);
            contentContainer.setOnLongClickListener(noteLongClickListener);
            contentText.setText(noteItem.text);
            iconImage.setImageResource(noteItem.iconRes);
            countText.setText(String.valueOf(noteItem.count));

            // For the "other" tile (id below 0) the label is hidden but keeps its space, while the
            // count and its container leave the layout. Counter tiles show all three.
            contentText.setVisibility(noteItem.id >= 0 ? View.VISIBLE : View.INVISIBLE);
            countText.setVisibility(noteItem.id >= 0 ? View.VISIBLE : View.GONE);
            countContainer.setVisibility(noteItem.id < 0 ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * A back press starts an auto-close check. If the drawer is already closed, the check still
     * repeats every PERIOD until 10 s pass without interaction, then clears itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SleepingActivity.BackPressEvent event) {
        Handler handler = drawerAutoCloseHandler;
        if (handler != null) {
            handler.obtainMessage(AUTO_CLOSE_CHECK_LOOP).sendToTarget();
        }
    }

    /**
     * A player on/off toggle only changes the loading spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(SoundPlayerService.ToggleEvent toggle) {
        LogUtils.d(toggle.enabled);
        updateLoading();
    }

    /**
     * Mirrors the player status in the strip. Stopped hides the progress ring and Paused keeps it
     * visible; both halt the progress loop and the marquee. Playing selects the button, restarts
     * the progress loop (dropping any pending one first), refreshes title and background and
     * starts the marquee. Every status ends with updateLoading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SoundPlayerService.StatusEvent e) {
        Log.i("SleepingFragment", "STATUS::StatusEvent, e = " + e.status);
        if (e.status == SoundPlayerService.PlayerStatus.Stopped) {
            views.itemHolder.iconView.setSelected(false);
            views.itemHolder.progressBar.setVisibility(View.GONE);
            if (timerHandler != null) {
                timerHandler.removeMessages(HANDLER_REFRESH_LENGTH);
            }
            if (views.itemHolder.titleText != null) {
                views.itemHolder.titleText.stopMarquee();
            }
        } else if (e.status == SoundPlayerService.PlayerStatus.Paused) {
            views.itemHolder.iconView.setSelected(false);
            views.itemHolder.progressBar.setVisibility(View.VISIBLE);
            if (timerHandler != null) {
                timerHandler.removeMessages(HANDLER_REFRESH_LENGTH);
            }
            if (views.itemHolder.titleText != null) {
                views.itemHolder.titleText.stopMarquee();
            }
        } else if (e.status == SoundPlayerService.PlayerStatus.Playing) {
            views.itemHolder.iconView.setSelected(true);
            views.itemHolder.progressBar.setVisibility(View.VISIBLE);
            if (timerHandler != null) {
                timerHandler.removeMessages(HANDLER_REFRESH_LENGTH);
                timerHandler.obtainMessage(HANDLER_REFRESH_LENGTH).sendToTarget();
            }
            updateMusicTitle();
            updateBackground();
            if (views.itemHolder.titleText != null) {
                views.itemHolder.titleText.startMarquee();
            }
        }
        updateLoading();
    }

    /**
     * Finds every view and wires it into the views holder. It also loads the note counts for the
     * current section and writes the duration goal into that section. initContentView calls it
     * first, so everything that reads views runs after it.
     */
    private void initViews() {
        // The section id keys the note counts, the free text and the goal; -1 is the default
        // passed when none is stored.
        sectionStartId = SleepingActivity.getSectionStartId(getContext(), -1L);
        timeText = (TextView) findView(R.id.sleeping_text);
        timeText.setText(getCurrentTimeText(getContext()));
        views = new SleepingFragmentViews();
        views.topContainer = findView(R.id.alarm_container);
        ViewClicks.clicks(views.topContainer).subscribe(clickListener);
        views.topContainer.setOnLongClickListener(alarmLongClickListener);
        alarmText = (TextView) findView(R.id.alarm_text);
        ViewClicks.clicks(alarmText).subscribe(clickListener);
        alarmText.setOnLongClickListener(alarmLongClickListener);

        alarmViews = new AlarmViews();
        alarmViews.onAttach(this.getContext(), this);

        alarmViews.progressView = (RoundProgressLayout) findView(R.id.alarm_stop_container);
        ViewClicks.clicks(alarmViews.progressView).subscribe(clickListener);
        alarmViews.rootView = findView(R.id.snooze_container);
        alarmViews.snoozeText = (TextView) findView(R.id.snooze_text);
        ViewClicks.clicks(alarmViews.snoozeText).subscribe(clickListener);
        debugText = (TextView) findView(R.id.debug_text);
        ViewClicks.clicks(debugText).subscribe(clickListener);
        views.footerView = findView(R.id.alarm_layout);

        views.indicatorView = findView(R.id.sleeping_layout);

        views.overlayView = findView(R.id.title_bar);
        views.hintText = (TextView) findView(R.id.alarm_time_tv);
        views.hintText.setText(getCurrentTimeText(getContext()));
        StatusBarUtils.setStatusMargin(views.overlayView);
        views.sleepContainer = findView(R.id.sound_layout);
        ViewClicks.clicks(views.sleepContainer).subscribe(clickListener);
        views.wakeContainer = findView(R.id.sleeping_note_layout);
        views.wakeContainer.setVisibility(View.GONE);
        ViewClicks.clicks(views.wakeContainer).subscribe(clickListener);
        views.alarmContainer = findView(R.id.sleeping_note_lock_layout);
        // The lock overlay shows only to non-VIP users; prefsListener updates it when VIP status
        // changes.
        ScreenUtil.setVisible(views.alarmContainer, !UserCache.isVip(getContext()));
        views.itemHolder = new SleepItemHolder();
        views.itemHolder.rootView = findView(R.id.player_container);
        // The player strip shows only when sound is activated. prefsListener and showModeViews
        // also change this later.
        if (SoundSettingActivity.isActivated(getContext())) {
            views.itemHolder.rootView.setVisibility(View.VISIBLE);
        } else {
            views.itemHolder.rootView.setVisibility(View.GONE);
        }
        views.itemHolder.progressBar = (CircleProgressBarWithIndicator) findView(R.id.progress_view);
        views.itemHolder.progressBar.setProgress(0);
        views.itemHolder.titleText = (MarqueeTextView) findView(R.id.player_title_text);
        ViewClicks.clicks(views.itemHolder.titleText).subscribe(clickListener);
        views.itemHolder.iconView = (ImageView) findView(R.id.player_btn_image);
        // The button's selected state mirrors the playing status at creation; StatusEvent keeps it
        // in step afterwards.
        views.itemHolder.iconView.setSelected(SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing);
        ViewClicks.clicks(views.itemHolder.iconView).subscribeWithin(clickListener, 200, TimeUnit.MILLISECONDS);
        views.emptyView = findView(R.id.kill_image);
        ViewClicks.clicks(views.emptyView).subscribe(clickListener);
        views.progressLayout = (RoundProgressLayout) findView(R.id.round_progress_container);
        // Both round controls start at 0 percent with their completion listeners attached.
        views.progressLayout.progressListener = roundProgressListener;
        views.progressLayout.setProgressPercent(0);
        alarmViews.progressView = (RoundProgressLayout) findView(R.id.alarm_stop_container);
        alarmViews.progressView.progressListener = alarmStopProgressListener;
        alarmViews.progressView = (RoundProgressLayout) findView(R.id.alarm_stop_container);
        alarmViews.progressView.setProgressPercent(0);

        views.contentLayout = (RelativeLayout) findView(R.id.note_container);
        views.drawerLayout = (MyDrawerLayout) findView(R.id.note_drawer);
        views.drawerLayout.addDrawerListener(drawerListener);
        views.menuView = findView(R.id.note_drawee);

        views.shadowView = findView(R.id.note_drawer_indicator);
        ViewClicks.clicks(views.shadowView).subscribe(clickListener);

        views.bottomShadow = findView(R.id.note_drawer_indicator_mask_hand_image);
        views.bottomView = findView(R.id.test_view);

        views.recordList = (RecyclerView) findView(R.id.note_recycler);
        views.recordList.setLayoutManager(new LinearLayoutManager(getContext()));
        views.stateCallback = new SleepingFragment.NoteAdapter();
        views.recordList.setAdapter(views.stateCallback);

        ViewClicks.clicks(getContentView()).subscribe(clickListener);

        // names is indexed like NoteActivity.noteIds. Entries 2 and 1 also label the two hint
        // texts on the drawer mask.
        String[] names = getResources().getStringArray(R.array.note_activity_names);
        views.timeText = (TextView) findView(R.id.note_drawer_mask_click_icon_text);
        views.timeText.setText(names[2]);
        views.dateText = (TextView) findView(R.id.note_drawer_mask_long_click_icon_text);
        views.dateText.setText(names[1]);

        // Load note data.
        for (int i = 0; i < 5; i++) {
            // Only the first five note ids are loaded, each with its saved count for this section.
            // Labels come from names at the same index, so the array needs at least five entries.
            int id = NoteActivity.noteIds[i];
            int count = NoteDbHelper.getInstance(getContext()).getActionCount(sectionStartId, id);
            NoteItem noteItem = new NoteItem(id, NoteActivity.noteSortOrders[i], NoteActivity.noteIconResIds[i], names[i], count);
            views.stateCallback.notes.add(noteItem);
        }
        // Add other button.
        views.stateCallback.notes.add(new NoteItem(-1, 5, R.drawable.sleeping_fragment_note_other, "", 0));
        // Sorts by ascending order. The "other" tile has order 5, so it lands after every note
        // whose order is below 5.
        Collections.sort(views.stateCallback.notes, new Comparator<NoteItem>() {
            @Override
            public int compare(NoteItem o1, NoteItem o2) {
                return o1.order - o2.order;
            }
        });
        views.stateCallback.notifyDataSetChanged();

        // Deferred until the drawer is laid out and its widths are known. setOutSideWidth gets the
        // display width minus 1.5 times the drawer panel width: a 1080 px display and a 400 px
        // panel give 1080 - 600 = 480. Errors are printed and ignored.
        LayoutUtils.runAfterLayout(views.drawerLayout, new Runnable() {
            @Override
            public void run() {
                try {
                    int displayWidth = (int) ScreenUtil.getDisplayWidth(getContext());
                    int draweeWidth = views.menuView.getWidth();
                    views.drawerLayout.setOutSideWidth((int) (displayWidth - draweeWidth * 1.5));
                    LogUtil.logDebug(TAG, "addOnGlobalLayoutListener, displayWidth - draweeWidth = " + displayWidth + " - " + draweeWidth);
                    Rect noteRecyclerLocation = ScreenUtil.getViewRect(views.recordList);
                    LogUtil.logDebug(TAG, "addOnGlobalLayoutListener, noteRecyclerLocation = " + noteRecyclerLocation);
                    LogUtil.logDebug(TAG, "addOnGlobalLayoutListener, noteRecyclerLocation.top = " + noteRecyclerLocation.top);
                    LogUtil.logDebug(TAG, "addOnGlobalLayoutListener, mTestView = " + ScreenUtil.getViewRect(views.bottomView));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        views.headerView = findView(R.id.goal_click);
        ViewClicks.clicks(views.headerView).subscribe(clickListener);
        views.statusText = (TextView) findView(R.id.goal_text);
        ViewClicks.clicks(views.statusText).subscribe(clickListener);
        // The goal text uses the stored default hours and minutes, so 8 and 0 give "8h0min". The
        // goal length is written to this section on every view creation, not only when the dialog
        // is saved.
        int[] durations = DurGoalTimeDialog.readDefaultDuration(getContext());

        String durationText = durations[0] + "h" + durations[1] + "min";
        String warning = getString(R.string.sleeping_fragment_dur_goal, durationText);
        views.statusText.setText(warning);
        long duration = DurGoalTimeDialog.readDurationGoal(getContext());
        SampleDbHelper helper = SampleDbHelper.getInstance(getContext());
        helper.updateSectionDurGoal(sectionStartId, duration);

        // Marks the drawer mask as shown; this method only ever sets the flag.
        String showKey = "SleepingFragment_mask_showed";
        boolean showed = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(showKey, false);
        if (!showed) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(showKey, true).apply();
        }
    }

    /**
     * Receives mode values broadcast by other components and redraws the layout to match.
     */
    private ValueBroadcaster.ValueListener modeListener = new ValueBroadcaster.ValueListener() {
        @Override
        public void onValueChanged(int value) {
            onModeChanged(value);
        }
    };

    private void onModeChanged(int value) {
        Log.i(TAG, "showModeViews, mStatusListener");
        showModeViews(value);
    }

    /**
     * Mode 0 is the sleeping layout: clock indicator, title bar and note drawer visible, alarm
     * footer hidden, and the player strip shown when sound is activated. Any other value swaps in
     * the alarm footer and hides the rest. The goal text stays hidden in both modes.
     */
    private void showModeViews(int value) {
        Log.i(TAG, "showModeViews, event = " + value);
        if (value == 0) {
            debugText.setText("");

            views.indicatorView.setVisibility(View.VISIBLE);
            views.overlayView.setVisibility(View.VISIBLE);
            views.footerView.setVisibility(View.INVISIBLE);
            views.statusText.setVisibility(View.INVISIBLE);
            views.contentLayout.setVisibility(View.VISIBLE);
            if (SoundSettingActivity.isActivated(getContext())) {
                views.itemHolder.rootView.setVisibility(View.VISIBLE);
            }
        } else {
            debugText.setText("");
            views.indicatorView.setVisibility(View.INVISIBLE);
            views.overlayView.setVisibility(View.INVISIBLE);
            views.footerView.setVisibility(View.VISIBLE);
            views.statusText.setVisibility(View.INVISIBLE);
            views.contentLayout.setVisibility(View.INVISIBLE);
            // alarmTextPast starts true and is set again on each non-zero mode. The first time it
            // meets ALARM_PAST, "Sleeping_Alarm_timeout" is logged once and the flag is cleared.
            alarmTextPast = true;
            if (SoundSettingActivity.isActivated(getContext())) {
                views.itemHolder.rootView.setVisibility(View.GONE);
            }
        }
        Log.i(TAG, "showModeViews, showAlarmPastText, mAlarmTextStatus = " + alarmTextPast + ", " + alarmStatus);
        if (alarmTextPast && alarmStatus == ALARM_PAST) {
            alarmTextPast = false;
            FirebaseUtil.logEvent(getContext(), "Sleeping_Alarm_timeout");
        }
    }

    /**
     * Acts only when sound is activated and SleepingActivity.source is 0. If the same sound is
     * already playing, no new start is made; the UI is refreshed and the progress loop restarted
     * instead. Otherwise the service is started with the duration picked by the stored length
     * index.
     */
    private void startSoundPlayer(Context context) {
        Log.i(TAG, "AVC::startSoundPlayerService ");
        boolean activated = SoundSettingActivity.isActivated(getContext());
        Log.i("SoundPlayerService", "startSoundPlayerService, activated = " + activated);
        Log.i("SoundPlayerService", "startSoundPlayerService, sCurrentStatus = " + SoundPlayerService.status);
        if (activated && SleepingActivity.source == 0) {
            if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing && SoundUtils.isSameSound(getContext())) {
                boolean playing = SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing;
                if (playing) {
                    if (timerHandler != null) {
                        timerHandler.removeMessages(HANDLER_REFRESH_LENGTH);
                        timerHandler.obtainMessage(HANDLER_REFRESH_LENGTH).sendToTarget();
                    }
                    updateMusicTitle();
                    updateBackground();
                    if (views.itemHolder.titleText != null) {
                        views.itemHolder.titleText.startMarquee();
                    }
                    Log.i("SoundUtils", "AVC::startSoundPlayerService, Playing");
                }
            } else {
                int lengthIndex = SoundUtils.getLengthIndex(context);
                // The stored length index selects the duration; an index of 2 passes
                // durationOptions[2].
                SoundPlayerService.startService(context, SoundUtils.durationOptions[lengthIndex]);
                Log.i("SoundUtils", "AVC::startSoundPlayerService, startService ");
            }
        }
    }

    /**
     * Snooze shows only while a wake phase is set (phase above 0) and the alarm time is still
     * ahead. With a 30-minute phase and a 07:00 alarm, it shows at 06:50 and hides from 07:00 on.
     * The clock loop calls this every second; a failure is printed and leaves visibility as it
     * was.
     */
    private void updateSnoozeVisibility() {
        try {
            long phase = AlarmPhaseActivity.getPhaseDurationMillis(getContext());
            long now = System.currentTimeMillis();
            long alarmTime = AlarmTimeStore.loadTimeMillis(getContext());
            Log.i(TAG, "setViewAlarmSnooze, phase = " + phase);
            if (phase > 0 && now < alarmTime) {
                alarmViews.snoozeText.setVisibility(View.VISIBLE);
            } else {
                alarmViews.snoozeText.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of four texts for the alarm summary. FUTURE is tested before PAST here, while
     * updateAlarmSummary tests them the other way round. Returns quietly when detached, and prints
     * and swallows any error.
     */
    private void updateAlarm() {
        try {
            if (getContext() != null) {
                long triggerTime = AlarmTimeStore.loadTimeMillis(getContext());
                long delta = triggerTime - System.currentTimeMillis();
                // Future means the trigger lies within the next 24 hours. At 23:00, an alarm at
                // 07:00 the next day gives a delta of 8 h and counts. One 30 h away does not
                // count, and neither does any negative delta.
                boolean futurTime = delta >= 0 && delta < TimeUnit.DAYS.toMillis(1);
                // Expiry reads PreferenceHelper's trigger time, not the AlarmTimeStore value used
                // for future. PAST also needs the show-past mark to be set.
                boolean expired = PreferenceHelper.getAlarmTriggerTime(getContext()) - System.currentTimeMillis() < 0;
                boolean showPast = PreferenceHelper.isShowPastMark(getContext());
                Log.i("SleepingFragment", "updateAlarm, deltaTime = " + delta + ", futrure2 = " + SleepFragment.fullDateTimeFormat.format(triggerTime));
                SpannableStringBuilder message = SpanUtils.createColorSpans(AlarmPhaseActivity.getPhaseTimeRange(getContext()), Color.WHITE, "");
                String unavail = getContext().getResources().getString(R.string.sleep_alarm_unavailable);
                String alarmOff = getContext().getResources().getString(R.string.sleep_alarm_off);
                String alarmOver = getContext().getResources().getString(R.string.sleeping_fragment_alarm_over, message);
                boolean alarmActivated = AlarmSettingActivity.isAlarmActivated(getContext());
                Log.i("SleepingFragment", "updateAlarm, alarmActivated/recentTime/pastTime/showPast = "
                        + alarmActivated + "/" + futurTime + "/" + expired + "/" + showPast);
                alarmStatus = ALARM_OFF;
                if (alarmActivated) {
                    if (futurTime) {
                        alarmStatus = ALARM_FUTURE;
                    } else if (expired && showPast) {
                        alarmStatus = ALARM_PAST;
                    } else {
                        alarmStatus = ALARM_NONE;
                    }
                }
                SpannableStringBuilder[] texts = {new SpannableStringBuilder(alarmOff), message, new SpannableStringBuilder(unavail), new SpannableStringBuilder(alarmOver)};
                // Status values index texts directly: OFF 0 the off string, FUTURE 1 the phase
                // range, NONE 2 unavailable, PAST 3 the over message. NONE therefore shows the
                // unavailable string.
                SpannableStringBuilder spans = texts[alarmStatus];
                // Underlines the whole chosen text; updateAlarmSummary adds no such span.
                spans.setSpan(new UnderlineSpan(), 0, spans.toString().length(), 0);
                alarmText.setText(spans);
                // alarmUpdateCount is shared with updateAlarmSummary, so only the first alarm
                // redraw in the fragment's life logs OFF or unavailable.
                if (alarmUpdateCount++ == 0) {
                    if (alarmStatus == ALARM_OFF) {
                        FirebaseUtil.logEvent(getContext(), "Sleeping_Alarm_OFF");
                    } else if (alarmStatus == ALARM_NONE) {
                        FirebaseUtil.logEvent(getContext(), "Sleeping_Alarm_Unavailable");
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Used after stopping a ringing alarm. PAST is tested before FUTURE. The future text is a
     * duration built by SleepTimeFormatter in light gray at size 12 rather than the phase range,
     * and no underline is added. There is no try/catch, so exceptions reach the click consumer.
     */
    private void updateAlarmSummary() {
        if (getContext() != null) {
            long alarmTime = AlarmTimeStore.loadTimeMillis(getContext());
            long deltaTime = alarmTime - System.currentTimeMillis();
            boolean futureTime = deltaTime >= 0 && deltaTime < TimeUnit.DAYS.toMillis(1);
            boolean pastTime = PreferenceHelper.getAlarmTriggerTime(getContext()) - System.currentTimeMillis() < 0;
            boolean showPast = PreferenceHelper.isShowPastMark(getContext());
            Log.i("SleepingFragment", "updateAlarm2, deltaTime = " + deltaTime + ", futrure2 = " + SleepFragment.fullDateTimeFormat.format(alarmTime));
            SpannableStringBuilder message = SleepTimeFormatter.buildDurationText(getContext(), AlarmTimeStore.loadTimeMillis(getContext()), R.color.light_gray_color, 12);
            String unavail = getContext().getResources().getString(R.string.sleep_alarm_unavailable);
            String alarmOff = getContext().getResources().getString(R.string.sleep_alarm_off);
            String alarmOver = getContext().getResources().getString(R.string.sleeping_fragment_alarm_over, message);
            boolean alarmActivated = AlarmSettingActivity.isAlarmActivated(getContext());
            Log.i("SleepingFragment", "updateAlarm2, alarmActivated/recentTime/pastTime/showPast = "
                    + alarmActivated + "/" + futureTime + "/" + pastTime + "/" + showPast);
            alarmStatus = ALARM_OFF;
            if (alarmActivated) {
                if (pastTime && showPast) {
                    alarmStatus = ALARM_PAST;
                } else if (futureTime) {
                    alarmStatus = ALARM_FUTURE;
                } else {
                    alarmStatus = ALARM_NONE;
                }

            }
            SpannableStringBuilder[] texts = {new SpannableStringBuilder(alarmOff), message, new SpannableStringBuilder(unavail), new SpannableStringBuilder(alarmOver)};
            SpannableStringBuilder spans = texts[alarmStatus];
            alarmText.setText(spans);
            if (alarmUpdateCount++ == 0) {
                if (alarmStatus == ALARM_OFF) {
                    FirebaseUtil.logEvent(getContext(), "Sleeping_Alarm_OFF");
                } else if (alarmStatus == ALARM_NONE) {
                    FirebaseUtil.logEvent(getContext(), "Sleeping_Alarm_Unavailable");
                }
            }
        }
    }

    private static final String TAG = "SleepingFragment";
    /**
     * Alarm status codes. They must stay 0..3 because they index the texts arrays in both alarm
     * methods.
     */
    private static final int ALARM_OFF = 0;
    private static final int ALARM_FUTURE = 1;
    private static final int ALARM_NONE = 2;
    private static final int ALARM_PAST = 3;
    /**
     * Request codes checked in onActivityResult. The note listeners pass 1012 as a literal rather
     * than through REQUEST_VIP_FOR_NOTE.
     */
    public static final int REQUEST_OPEN_SOUND_SETTING = 1011;
    private static final int REQUEST_TURN_ALARM_ACTIVATED = 2;
    private static final int REQUEST_VIP_FOR_NOTE = 1012;
    private boolean alarmTextPast = true;
    private SleepingFragmentViews views;
    private TextView timeText;
    private TextView alarmText;
    private TextView debugText;
    /**
     * Status from the latest alarm redraw; showModeViews reads it to decide the timeout log.
     */
    private int alarmStatus;
    private int alarmUpdateCount;

    /**
     * Wall-clock time of the last drawer drag, note tap, long press or note edit;
     * checkDrawerAutoClose closes the drawer 10 s after it. It starts at 0, so a loop started
     * before any interaction closes on its first check.
     */
    private long lastInteractionTime;

    private DrawerLayout.DrawerListener drawerListener;
    private Handler drawerAutoCloseHandler;
    private Handler timerHandler;
    private long sectionStartId;

    private View.OnClickListener noteClickListener;
    private View.OnLongClickListener noteLongClickListener;

    /**
     * Message codes for timerHandler; each loop re-posts its own code every 1000 ms.
     */
    private static final int HANDLER_REFRESH_LENGTH = 2;
    private static final int HANDLER_REFRESH_TIME = 1;

    // Close callback handler message
    private static final int AUTO_CLOSE_CHECK_LOOP = 0;

    // Check is drawer open callback period.
    private static final int PERIOD = 1000;
    private RoundProgressLayout.ProgressListener roundProgressListener;
    private RoundProgressLayout.ProgressListener alarmStopProgressListener;
    /**
     * Same value as AUTO_CLOSE_CHECK_LOOP. The handler recognises only this code, so messages sent
     * under either name reach checkDrawerAutoClose.
     */
    private static final int CHECK_DRAWER_AUTO_CLOSE = 0;

    private void createStatusHandler() {
        timerHandler = new android.os.Handler() {

            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage, msg.what = " + msg.what);
                // Schedules the next tick first, then updates the large clock, the hint clock and
                // the snooze visibility.
                if (msg.what == HANDLER_REFRESH_TIME) {
                    if (timerHandler != null) {
                        timerHandler.sendEmptyMessageDelayed(HANDLER_REFRESH_TIME, 1000);
                    }
                    if (timeText != null) {
                        timeText.setText(getCurrentTimeText(getContext()));
                    }
                    if (views != null && views.hintText != null) {
                        views.hintText.setText(getCurrentTimeText(getContext()));
                    }
                    updateSnoozeVisibility();
                } else if (msg.what == HANDLER_REFRESH_LENGTH) {
                    // The progress loop updates first and then re-posts. Callers remove pending
                    // HANDLER_REFRESH_LENGTH messages before sending one, so only a single loop
                    // cycles, and the StatusEvent handler stops it with removeMessages.
                    handleLengthUpdate();
                    Message msg2 = timerHandler.obtainMessage(HANDLER_REFRESH_LENGTH);
                    timerHandler.sendMessageDelayed(msg2, 1000);
                }
            }

        };

        drawerAutoCloseHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // checkDrawerAutoClose re-posts before it tries to close, so the loop carries on
                // even if closing throws here.
                try {
                    if (msg.what == CHECK_DRAWER_AUTO_CLOSE) {
                        checkDrawerAutoClose();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Runs every PERIOD (1 s) while the drawer loop is active. It re-posts itself before deciding,
     * then closes the drawer once more than 10 s have passed since lastInteractionTime. A delta of
     * 10,500 ms closes; 9,800 ms waits another second. removeCallbacksAndMessages then drops the
     * check just posted, which ends the loop.
     */
    private void checkDrawerAutoClose() {
        Message message = drawerAutoCloseHandler.obtainMessage(CHECK_DRAWER_AUTO_CLOSE);
        drawerAutoCloseHandler.sendMessageDelayed(message, PERIOD);
        long delta = System.currentTimeMillis() - lastInteractionTime;

        boolean mayClose = delta > TimeUnit.SECONDS.toMillis(10);
        LogUtil.logDebug(TAG, "mNoteDrawerAutoCloseHandler, handleMessage, delta = " + delta);
        if (mayClose) {
            if (views.drawerLayout != null) {
                views.drawerLayout.closeDrawer(Gravity.END);
            }

            LogUtil.logDebug(TAG, "mNoteDrawerAutoCloseHandler, closeDrawer");

            drawerAutoCloseHandler.removeCallbacksAndMessages(null);
        }
    }

    private MaterialDialog.ButtonCallback dialogCallback = new MaterialDialog.ButtonCallback() {

        @Override
        public void onPositive(@NonNull MaterialDialog dialog) {

        }
    };

    /**
     * Turns the player's remaining time into a progress ring value from 0 to 1000. A negative
     * remainder, or sound not activated, shows 0.
     */
    private void handleLengthUpdate() {
        boolean activated = SoundSettingActivity.isActivated(getContext());
        long remainLength = SoundPlayerService.soundLength - SoundPlayerService.playedLength;
        Log.i(TAG, "handleMsgLengthUpdate, remainLength / mSoundLength = " + remainLength + " / " + SoundPlayerService.soundLength);
        views.itemHolder.progressBar.setMax(1000);
        if (activated && remainLength >= 0) {
            // The math is done in long, so 1000 * remainLength cannot overflow int. With
            // soundLength 600,000 ms and 150,000 ms played, remainLength is 450,000, giving 1000 -
            // 750 = 250.
            int progress = 1000 - (int) (1000 * remainLength / SoundPlayerService.soundLength);
            Log.i(TAG, "handleMsgLengthUpdate, progressPercent = " +  progress + " = " + remainLength + " / " + SoundPlayerService.soundLength);
            views.itemHolder.progressBar.setProgress(MathUtils.clamp(progress, 0, 1000));
        } else {
            views.itemHolder.progressBar.setProgress(0);
        }
    }

    /**
     * onViewCreated installs this as the interstitial manager's callback; only clicks are logged.
     */
    private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            FirebaseUtil.logEvent(getContext(), "ad_music_cyclick");
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    };

    /**
     * When no sound source is stored, the selection index is reset to 0 and a default sound is
     * created before reading again. If that still yields null, the title becomes empty. The text
     * is set only when it differs from what is shown.
     */
    private void updateMusicTitle() {
        MusicsModel lastSound = SoundUtils.getSoundSource();
        if (lastSound == null) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("SoundSettingChooseActivity_key_int_sound", 0).apply();
            SoundUtils.createDefaultSound();
            lastSound = SoundUtils.getSoundSource();
        }
        if (views.itemHolder != null && views.itemHolder.titleText != null) {
            String newName = lastSound != null ? lastSound.getName() : "";
            if (!TextUtils.equals(newName, views.itemHolder.titleText.getText())) {
                views.itemHolder.titleText.setText(newName);
            }
        }
    }

    /**
     * Loads the current sound's cover into the background image. Any failure, a null source
     * included, is logged and swallowed before load runs, so the image stays as it was.
     */
    private void updateBackground() {
        try {
            LogUtil.logDebug(TAG, "updateBgImg");

            MusicsModel lastSound = SoundUtils.getSoundSource();
            LogUtil.logDebug(TAG, "updateBgImg, last = " + lastSound.getMusicId());
            ImageView imageView = (ImageView) findView(R.id.sleeping_bg_img);
            LogUtil.logDebug(TAG, "updateBgImg, getCover = " + lastSound.getCover());
            ImageLoader.with(getContext()).load(imageView, lastSound.getCover());
        } catch (Throwable e) {
            LogUtil.logDebug(TAG, "updateBgImg, Throwable = " + e);
            e.printStackTrace();
        }
    }

    /**
     * The loading spinner shows only while the status is Playing and playOnStart is set; every
     * other combination hides it.
     */
    private void updateLoading() {
        try {
            boolean isPlaying = SoundPlayerService.getStatus() == SoundPlayerService.PlayerStatus.Playing;
            boolean isLoading = SoundPlayerService.playOnStart;
            LogUtil.logDebug(TAG, "AVC::updateLoading, isPlaying, isLoading = " + isPlaying + ", " + isLoading);
            findView(R.id.music_loading_progressbar).setVisibility(isPlaying && isLoading ? View.VISIBLE : View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the drawer indicator right from 0 to offset pixels over 300 ms.
     */
    private ValueAnimator createIndicatorHideAnimator(int offset) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, offset);
        valueAnimator.setDuration(300);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (views.shadowView != null) {
                    int value = (int) animation.getAnimatedValue();
                    views.shadowView.setTranslationX(value);
                }
            }
        });

        return valueAnimator;
    }

    /**
     * The reverse slide, from offset back to 0 over 300 ms.
     */
    private ValueAnimator createIndicatorShowAnimator(int offset) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(offset, 0);
        valueAnimator.setDuration(300);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (views.shadowView != null) {
                    int value = (int) animation.getAnimatedValue();
                    views.shadowView.setTranslationX(value);
                }
            }
        });
        return valueAnimator;
    }

    /**
     * Shows the free-text note editor for the current section, filled with its saved text and
     * capped at 800 characters. Positive saves the text as typed, empty text included; cancelling
     * only logs. Typing updates lastInteractionTime through noteTextWatcher, so the drawer does
     * not auto-close while the user keeps editing.
     */
    private void showNoteDialog() {
        // Returns without showing anything when the fragment is detached or its activity is
        // finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        MaterialDialog.Builder dlgBuilder = new MaterialDialog.Builder(getActivity());
        dlgBuilder.title(R.string.sleeping_fragment_note_dlg_title);

        dlgBuilder.positiveText(R.string.sleeping_dlg_max_positive);
        dlgBuilder.positiveColorRes(R.color.primary_blue_color);

        dlgBuilder.negativeColorRes(R.color.primary_gray_color);
        dlgBuilder.backgroundColor(getResources().getColor(R.color.secondary_bg));
        dlgBuilder.titleColor(getResources().getColor(R.color.white_transparent_80));
        dlgBuilder.contentColor(getResources().getColor(R.color.primary_gray_color));

        View editView = getActivityLayoutInflater().inflate(R.layout.sleeping_fragment_note_other_dlg_edit, null);
        EditText editText = (EditText) editView.findViewById(R.id.note_edit);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)});
        editText.addTextChangedListener(noteTextWatcher);
        editText.setText(NoteDbHelper.getInstance(getContext()).getText(sectionStartId));

        dlgBuilder.customView(editView, true);

        dlgBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(@NonNull MaterialDialog dialog) {
                String note = editText.getText().toString();
                NoteDbHelper.getInstance(getContext()).saveText(sectionStartId, note);
                FirebaseUtil.logEvent(getContext(), "Sleeping_Notes_Write");
            }
        });
        dlgBuilder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FirebaseUtil.logEvent(getContext(), "Sleeping_Notes_WriteCancel");
            }
        });

        dlgBuilder.build().show();

        FirebaseUtil.logEvent(getContext(), "Sleeping_Notes_DialogShow");
    }

    /**
     * Only afterTextChanged does anything: each edit counts as drawer interaction.
     */
    private TextWatcher noteTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            LogUtil.logDebug(TAG, "mNoteEditTextChange, afterTextChanged");
            lastInteractionTime = System.currentTimeMillis();
        }
    };

    /**
     * Formats the current time using the app-wide 24-hour setting. In 12-hour mode the AM/PM
     * marker is appended after two spaces, passed to createCenteredSpans and sized to 16 dp. A
     * formatting failure returns the empty builder. Being static, it needs only a Context.
     */
    public static SpannableStringBuilder getCurrentTimeText(Context context) {
        SpannableStringBuilder spans = new SpannableStringBuilder();
        try {
            String text = "";
            if (App.use24HourFormat) {
                text = SleepFragment.hourMinuteFormat.format(System.currentTimeMillis());
                spans = SpannableStringBuilder.valueOf(text);
            } else {
                text = SleepFragment.twelveHourFormat.format(System.currentTimeMillis());
                String amText = "  " + SleepFragment.amPmFormat.format(System.currentTimeMillis());
                text += amText;
                spans = SpanUtils.createCenteredSpans(text, amText);
                SpanUtils.setSizeSpans(spans, ScreenUtil.dpToPx(context, 16f), amText);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return spans;
    }

    /**
     * Warns only when the device is neither charging nor full and capacity is at or below 30
     * percent. At 25 percent on battery the dialog shows; at 25 percent while charging it does
     * not. Errors are printed and no dialog appears.
     */
    private void checkBatteryLow() {
        try {
            BatteryManager bm = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
            // From API 26 the charging status comes from BatteryManager. Earlier versions read it
            // from the sticky ACTION_BATTERY_CHANGED intent, which registerReceiver returns
            // without registering anything when the receiver is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                if (status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL) {
                    boolean lowBat = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) <= 30;
                    if (lowBat) {
                        showLowBatteryDialog();
                    }
                }
            } else {
                IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = getContext().registerReceiver(null, iFilter);
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                if (status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL) {
                    boolean lowBat = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) <= 30;
                    if (lowBat) {
                        showLowBatteryDialog();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-button dialog; the analytics event is sent right after it is shown.
     */
    private void showLowBatteryDialog() {
        DialogUtil.showDefaultDialog(getActivity(), R.string.sleeping_activity_low_battery_title,
                R.string.sleeping_activity_low_battery_content,
                -1, R.string.sleeping_activity_low_battery_button,
                null);
        FirebaseUtil.logEvent(getContext(), "Sleeping_LowBat_Show");
    }

    private void openSleepTips() {
        FirebaseUtil.logEvent(getContext(), "sleeping_tips_click");
        IntentUtils.startActivity(getContext(), ArticleActivity.class);
    }


    /**
     * Opens the note screen for SleepSamplingService's current section id. FLAG_ACTIVITY_NEW_TASK
     * lets it start from a non-activity context. Without billing, the VIP page opens instead.
     */
    private void onNotesClick() {
        FirebaseUtil.logEvent(getContext(), "Sleeping_Notes_Click");
        if (VipActivity.isBillingAvailable(getContext())) {
            Intent intent = new Intent(getContext(), NoteActivity.class);
            intent.putExtra("extra_section_id",
                    SleepSamplingService.sectionId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentUtils.startActivitySafely(getContext(), intent);
        } else {
            VipNavigator.openVipPage(getContext(), SleepingFragment.class.getSimpleName(), "suc_note");
        }
    }

}

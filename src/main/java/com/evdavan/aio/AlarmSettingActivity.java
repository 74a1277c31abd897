/*
 * Drives the alarm settings screen: an on/off switch row, plus rows for time, repeat days, sound,
 * wake-up phase and snooze that each open their own screen or, for time, a picker dialog. Every
 * row click goes through one consumer. Row text is built from stored preferences in onCreate and
 * rebuilt in onResume, so changes made in child screens show on return. saveAlarm is the shared
 * commit path: it rewrites the stored time, refreshes the label, stops the current alarm and
 * reschedules it when the switch is on. A shared-preference listener registered in onPostCreate
 * and removed in onDestroy keeps the switch and the snooze row in step with stored state.
 */
package com.evdavan.aio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmHelper;
import com.evdavan.control.play.AlarmPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.activity.base.BaseActivity;
import app.analytics.FirebaseUtil;
import app.context.IntentUtils;
import app.device.VersionUtils;
import app.log.LogUtil;
import app.threadpool.ThreadPoolUtil;
import util.android.view.ScreenUtil;
import util.android.view.ViewClicks;

public class AlarmSettingActivity extends BaseActivity {

    private ViewGroup soundContainer;
    private TextView soundDesc;
    private ViewGroup phaseContainer;
    private ViewGroup snoozeContainer;
    private ViewGroup timeContainer;
    private View activateContainer;
    private View activateRadio;
    private ViewGroup repeatContainer;
    private TextView repeatDesc;
    private TextView timeDesc;
    private AlarmTimeStore timePicker;

    /**
     * Counts switch taps for the lifetime of this activity instance; read only by
     * countInteraction.
     */
    int clickCount = 0;
    /**
     * Single handler for every row; the branch is chosen by identity against the cached container
     * fields, so those fields must be assigned before clicks arrive. Repeat is started for a
     * result with request 1002 so that onActivityResult can commit the new days. Time builds a
     * fresh picker on each tap and routes its buttons to dialogKeyListener.
     */
    private ViewClicks.Consumer<View> clickListener = new ViewClicks.Consumer<View>() {

        @Override
        public void accept(View view) {
            Log.i("AlarmSettingActivity", "mRxOnClick");
            if (view == activateContainer) {
                toggleAlarm(view);
                countInteraction();
            } else if (view == repeatContainer) {
                AlarmSettingActivity activity = AlarmSettingActivity.this;
                activity.getActivity();
                IntentUtils.startActivityForResult(activity, AlarmRepeatActivity.class, 1002);
                FirebaseUtil.logEvent(getAppContext(), "Alarm_Repeat");
            } else if (view == soundContainer) {
                IntentUtils.startActivity(getAppContext(), AlarmSoundActivity.class);
                FirebaseUtil.logEvent(getAppContext(), "Alarm_Sound");
            } else if (view == phaseContainer) {
                IntentUtils.startActivity(getAppContext(), AlarmPhaseActivity.class);
                FirebaseUtil.logEvent(getAppContext(), "alarm_phase_click");
            } else if (view == snoozeContainer) {
                IntentUtils.startActivity(getAppContext(), AlarmSnoozeActivity.class);
                FirebaseUtil.logEvent(getAppContext(), "alarm_snooze_click");
            } else if (view == timeContainer) {
                AlarmSettingActivity activity = AlarmSettingActivity.this;
                activity.getActivity();
                timePicker = new AlarmTimeStore(activity);
                timePicker.resultListener = dialogKeyListener;
                timePicker.show();
            }

        }
    };

    /**
     * After more than 30 switch taps on one activity instance, App.isDebug is set to true; the
     * counter is never reset, so every later tap sets it again.
     */
    private void countInteraction() {
        clickCount++;
        if (clickCount > 30) {
            App.isDebug = true;
        }
    }

    @Override
    protected Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_alarm_setting;
    }

    @Override
    protected String getLogTag() {
        return "AlarmSettingActivity";
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Commit path shared by the picker's save button, the repeat result, the switch and onDestroy.
     * The stored time is read and written back unchanged and the label is refreshed. The running
     * alarm is then stopped before scheduleNext, so only the new schedule remains when the switch
     * is on; with the switch off the alarm simply stays stopped.
     */
    private void saveAlarm() {
        int[] alarmTime = AlarmTimeStore.loadTime(getAppContext());
        AlarmTimeStore.saveTime(getAppContext(), alarmTime[0], alarmTime[1], alarmTime[2]);
        refreshTimeDesc();

        AlarmForegroundService.stopAlarm(getAppContext());
        if (activateRadio.isSelected()) {
            AlarmForegroundService.scheduleNext(getAppContext());
        }
    }

    /**
     * Receives the picker's buttons through the key callback. BUTTON1 dismisses the dialog and
     * commits through saveAlarm, and BUTTON2 only dismisses it. Each branch logs its analytics
     * event before the null check on timePicker, and returning false leaves the event unconsumed.
     */
    private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == DialogInterface.BUTTON1) {
                FirebaseUtil.logEvent(getAppContext(), "Alarm_Timer_btnSave");
                if (timePicker != null) {
                    timePicker.dialog.dismiss();
                    saveAlarm();
                }
            } else if (keyCode == DialogInterface.BUTTON2) {
                FirebaseUtil.logEvent(getAppContext(), "Alarm_Timer_btnCancel");
                if (timePicker != null) {
                    timePicker.dialog.dismiss();
                }
            }
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Request 1002 comes from the repeat row. The result code and data are ignored, so the
        // schedule is committed again even when the user leaves that screen without changes.
        if (requestCode == 1002) {
            FirebaseUtil.logMessage("AlarmSettingActivity", "onActivityResult");
            saveAlarm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each setup method caches the container field that the click listener compares against,
        // and reads its row text from preferences.
        setTitle(R.string.more_alarm_setting);
        super.onCreate(savedInstanceState);
        setupActivate();
        setupTime();
        setupRepeat();
        setupSound();
        setupPhase();
        setupSnooze();
        logNotificationClick();
        FirebaseUtil.logEvent(getAppContext(), "Alarm_Show");
    }

    @Override
    protected void onDestroy() {
        // Commits once more on exit. If the switch is on, it then reports the stored fire time and
        // week marks with flag 1 on a background single-thread executor; the disable path in
        // toggleAlarm reports flag 0 instead.
        super.onDestroy();
        saveAlarm();

        if (activateRadio != null && activateRadio.isSelected()) {
            ThreadPoolUtil.executeSingleThread("http://alarm-events.example/event/clock", new Runnable() {
                @Override
                public void run() {
                    long time = AlarmTimeStore.loadTimeMillis(getAppContext());
                    int mark = AlarmHelper.getWeekMarks(getAppContext());
                    ApiHelper.pushSetAlarmEvent(getAppContext(), time, mark, 1L);
                }
            });
        }

        // Dismisses the picker and drops its references to this activity.
        if (timePicker != null) {
            if (timePicker.dialog != null) {
                timePicker.dialog.dismiss();
            }
            timePicker.dialog = null;
            timePicker.resultListener = null;
        }
        // Matches the registration in onPostCreate. The listener is held in a field so it stays
        // strongly reachable while registered.
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Fires on preference writes from any source, including setAlarmActivated in toggleAlarm. The
     * activation key resyncs the switch from storage, and both keys recompute whether the snooze
     * row is enabled.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("key_alarm_activated".equals(key)) {
                activateRadio.setSelected(isAlarmActivated(getAppContext()));
                updateSnoozeEnabled();
            } else if ("key_int_alarm_phase".equals(key)) {
                updateSnoozeEnabled();
            }
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate's setup, so activateRadio and the row containers exist here. The
        // detail rows start enabled or disabled to match the stored switch state.
        super.onPostCreate(savedInstanceState);
        refreshTimeDesc();
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).registerOnSharedPreferenceChangeListener(preferenceListener);
        setRowsEnabled(activateRadio.isSelected());
    }

    @Override
    protected void onResume() {
        // Rereads repeat, sound, phase and snooze from preferences so edits made in the child
        // screens appear on return; the time label is refreshed by saveAlarm instead.
        super.onResume();
        setupRepeat();
        setupSound();
        setupPhase();
        setupSnooze();
        updateSnoozeEnabled();
    }

    private void setupActivate() {
        activateContainer = findViewById(R.id.activate_container);
        // Unlike the other rows, which use plain subscribe, the switch row subscribes with a 100
        // ms argument.
        ViewClicks.clicks(activateContainer).subscribeWithin(clickListener, 100L, TimeUnit.MILLISECONDS);
        activateRadio = findViewById(R.id.activate_radio);
        activateRadio.setSelected(isAlarmActivated(getAppContext()));
    }

    private void setupTime() {
        timeContainer = (ViewGroup) findViewById(R.id.time_container);
        ViewClicks.clicks(timeContainer).subscribe(clickListener);
        timeDesc = (TextView) findViewById(R.id.time_desc);
        timeDesc.setText(AlarmTimeStore.loadTimeText(getAppContext()));
    }

    private void setupSound() {
        // The stored sound index is used directly as a position in the names array, so it must be
        // below that array's length.
        int selectedSoundIndex = AlarmSoundActivity.getSelectedSound(getAppContext());
        soundContainer = (ViewGroup) findViewById(R.id.sound_container);
        ViewClicks.clicks(soundContainer).subscribe(clickListener);
        soundDesc = (TextView) findViewById(R.id.sound_desc);
        soundDesc.setText(AlarmSoundActivity.getSoundNames(getAppContext())[selectedSoundIndex]);
    }

    private void setupRepeat() {
        // Short day names are looked up by day number minus one, so repeat days must run from 1 to
        // 7.
        String[] weekNames = new String[7];
        weekNames[0] = getAppContext().getResources().getString(R.string.alarm_repeat_day_1_short);
        weekNames[1] = getAppContext().getResources().getString(R.string.alarm_repeat_day_2_short);
        weekNames[2] = getAppContext().getResources().getString(R.string.alarm_repeat_day_3_short);
        weekNames[3] = getAppContext().getResources().getString(R.string.alarm_repeat_day_4_short);
        weekNames[4] = getAppContext().getResources().getString(R.string.alarm_repeat_day_5_short);
        weekNames[5] = getAppContext().getResources().getString(R.string.alarm_repeat_day_6_short);
        weekNames[6] = getAppContext().getResources().getString(R.string.alarm_repeat_day_7_short);

        ArrayList<Integer> repeatings = AlarmHelper.weekMarksToDays(AlarmHelper.getWeekMarks(getAppContext()));
        repeatContainer = (ViewGroup) findViewById(R.id.repeat_container);
        ViewClicks.clicks(repeatContainer).subscribe(clickListener);
        repeatDesc = (TextView) findViewById(R.id.repeat_desc);
        // Zero days shows the never text and seven days the everyday text. Otherwise each day's
        // short name gets a leading space, so days [1, 3] give a space, day 1's short name, a
        // space, then day 3's short name.
        if (repeatings.size() == 0) {
            repeatDesc.setText(R.string.alarm_setting_repeat_never);
        } else if (repeatings.size() == 7) {
            repeatDesc.setText(R.string.alarm_setting_repeat_everyday);
        } else {
            String line = "";
            for (int i = 0; i < repeatings.size(); i++) {
                line = line.concat(" " + weekNames[repeatings.get(i) - 1]);
            }
            repeatDesc.setText(line);
        }
    }
    private void setupPhase() {
        // Any failure in this block, such as a saved index beyond the names array, is printed and
        // swallowed, and the phase text keeps its previous value.
        try {
            phaseContainer = (ViewGroup) findViewById(R.id.phase_container);
            ViewClicks.clicks(phaseContainer).subscribe(clickListener);
            int currentPhaseIndex = AlarmPhaseActivity.getSavedPhaseIndex(getAppContext());
            TextView phaseText = (TextView) findViewById(R.id.phase_desc);
            phaseText.setText(AlarmPhaseActivity.getPhaseNames(getAppContext())[currentPhaseIndex]);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void setupSnooze() {
        snoozeContainer = (ViewGroup) findViewById(R.id.alarm_snooze_container);
        ViewClicks.clicks(snoozeContainer).subscribe(clickListener);
        boolean isSmartMode = AlarmSnoozeActivity.isSmartMode(getAppContext());
        int snoozeIndex = AlarmSnoozeActivity.getRegularInterval(getAppContext());
        TextView arrowView = (TextView) findViewById(R.id.alarm_snooze_desc);
        // Smart mode shows a fixed title. Otherwise the regular interval index picks the label
        // from the snooze options array.
        if (isSmartMode) {
            arrowView.setText(getString(R.string.alarm_snooze_activity_smart_title));
        } else {
            arrowView.setText(AlarmSnoozeActivity.getSnoozeOptions(getAppContext())[snoozeIndex]);
        }
    }

    /**
     * Enables or disables the five detail rows together. The switch row is not among them, so it
     * stays usable while the others are off.
     */
    private void setRowsEnabled(boolean enabled) {
        ScreenUtil.setEnabled(repeatContainer, enabled);
        ScreenUtil.setEnabled(soundContainer, enabled);
        ScreenUtil.setEnabled(phaseContainer, enabled);
        ScreenUtil.setEnabled(snoozeContainer, enabled);
        ScreenUtil.setEnabled(timeContainer, enabled);

    }

    private void updateSnoozeEnabled() {
        // The snooze row is enabled only when the alarm is on and the saved phase index is 1 or
        // more; index 0 disables it. onResume and the preference listener call this, so it settles
        // the snooze row after setRowsEnabled in onPostCreate.
        boolean alarmOn = isAlarmActivated(getAppContext());
        int phaseEnabled = AlarmPhaseActivity.getSavedPhaseIndex(getAppContext());
        if (alarmOn && phaseEnabled >= 1) {
            ScreenUtil.setEnabled(snoozeContainer, true);
        } else {
            ScreenUtil.setEnabled(snoozeContainer, false);
        }
    }

    private void refreshTimeDesc() {
        // timeDesc stays null until setupTime runs; the guard lets saveAlarm be called before that
        // without failing.
        if (timeDesc != null) {
            timeDesc.setText(AlarmTimeStore.loadTimeText(getAppContext()));
        }
    }

    public static boolean isAlarmActivated(Context context) {
        // Reads false when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_alarm_activated", false);
    }

    public static void setAlarmActivated(Context context, boolean activated) {
        // apply updates the in-memory value at once and writes to disk later, so isAlarmActivated
        // sees the new value immediately and the preference listener fires.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_alarm_activated", activated).apply();
        LogUtil.logVerbose("AlarmSettingActivity", "ALM::setAlarmActivated, activated = " + activated);
    }

    public static void showAutoStartGuide(Context context) {
        // Runs only on API 17 and up. The manufacturer is lowercased and matched by substring: one
        // match opens no guide, a second opens the guide with extra_manufacturer 2, and any other
        // manufacturer opens it with 0.
        if (Build.VERSION.SDK_INT >= 17) {
            String manu = Build.MANUFACTURER;
            Log.i("AlarmSettingActivity", "initAutoStart, MANUFACTURER=" + manu);
            if (manu.toLowerCase().contains("samsung")) {
            } else if (manu.toLowerCase().contains("huawei")) {
                Bundle bundle = new Bundle();
                bundle.putInt("extra_manufacturer", 2);
                IntentUtils.startActivityWithExtras(context, AutorunGuideActivity.class, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("extra_manufacturer", 0);
                IntentUtils.startActivityWithExtras(context, AutorunGuideActivity.class, bundle);
            }
        }
    }

    private void toggleAlarm(View clickedView) {
        // Flips the switch, and the new state drives everything after it: row enabling, the stored
        // flag (which also triggers preferenceListener) and the analytics value 1 or 0. Turning
        // the alarm off stops playback and the scheduled alarm, then reports flag 0 on a
        // background thread.
        activateRadio.setSelected(!activateRadio.isSelected());
        boolean activated = activateRadio.isSelected();
        setRowsEnabled(activated);

        setAlarmActivated(getAppContext(), activated);
        FirebaseUtil.logEventWithValue(getAppContext(), "Alarm_btnSwitch", activated ? 1L : 0L);
        if (!activated) {
            AlarmPlayer.getInstance(getAppContext()).stop();
            AlarmForegroundService.stopAlarm(getAppContext());

            ThreadPoolUtil.executeSingleThread("http://alarm-events.example/event/clock", new Runnable() {
                @Override
                public void run() {
                    long time = AlarmTimeStore.loadTimeMillis(getAppContext());
                    long mark = AlarmHelper.getWeekMarks(getAppContext());
                    ApiHelper.pushSetAlarmEvent(getAppContext(), time, mark, 0L);
                }
            });
        } else {
            // The guide is offered on API 28 and up, or from API 26 for one manufacturer, unless
            // the autorun_guide_never preference is true. saveAlarm then schedules the alarm,
            // because the switch is now selected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.MANUFACTURER.toLowerCase().contains("huawei")
            ) {
                if (!PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("autorun_guide_never", false)) {
                    showAutoStartGuide(getAppContext());
                }
            }

            saveAlarm();
        }
    }

    private void logNotificationClick() {
        // Any value other than -1 under extra_alarm_notifier marks a launch from the alarm
        // notification, and Android 10 logs a separate event name. Exceptions are printed and
        // swallowed.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                int lastFireHour = intent.getIntExtra("extra_alarm_notifier", -1);
                if (lastFireHour != -1) {
                    if (VersionUtils.isAndroid10()) {
                        FirebaseUtil.logEvent(getAppContext(), "AlarmNotification_click_10");
                    } else {
                        FirebaseUtil.logEvent(getAppContext(), "AlarmNotification_click");
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isAboveApi18() {
        // The test is strictly greater than 18, so it is true from API 19.
        return Build.VERSION.SDK_INT > 18;
    }

    public static long syncAlarmTime(Context context) {
        // Asks AlarmHelper for the next fire time, stores it as millis and returns the same value.
        long nextFireTime = AlarmHelper.calculateFuture(context);
        AlarmTimeStore.saveTimeMillis(context, nextFireTime);
        return nextFireTime;
    }

    public static void advanceToNextAlarm(Calendar alarm, ArrayList<Integer> allWeeks) {
        // Moves alarm forward by whole days to the next repeat day. Days run Monday 1 to Sunday 7:
        // DAY_OF_WEEK minus one, with Sunday's 0 mapped to 7. next_index counts list entries at or
        // before today and wraps to 0 past the end. Today wins if it is listed and alarm is still
        // ahead. Example with [1, 3, 5]: on Wednesday (3) with the alarm past, next_index 2 picks
        // 5, a delta of 2. On Saturday (6) it wraps to 1, giving 1 − 6 + 7 = 2. The list must not
        // be empty, since get(0) throws otherwise.
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (today == 0) {
            today = 7;
        }

        System.out.println("FU::nextWeeks, today = " + today);

        int next_index = 0;
        for (int i = 0; i < allWeeks.size(); i++) {
            if (today >= allWeeks.get(i)) {
                next_index += 1;
            }
        }

        System.out.println("FU::nextWeeks, next_index = " + next_index);
        if (next_index > allWeeks.size() - 1) {
            next_index = 0;
        }

        int theNext = allWeeks.get(next_index);
        if (allWeeks.contains(today) && alarm.getTimeInMillis() > System.currentTimeMillis()) {
            theNext = allWeeks.get(allWeeks.indexOf(today));
        }

        System.out.println("FU::nextWeeks, nextDay = " + theNext);
        int deltaDay = theNext - today;
        // When today matches but its time has already passed, the delta becomes a full week, 7
        // instead of 0.
        if (deltaDay < 0) {
            deltaDay += 7;
        } else if (deltaDay == 0 && alarm.getTimeInMillis() < System.currentTimeMillis()) {
            deltaDay = 7;
        }
        alarm.add(Calendar.DAY_OF_YEAR, deltaDay);

        System.out.println("FU::nextWeeks, deltaDay = " + deltaDay +
                ", future = " + SleepFragment.shortDateMinuteFormat.format(alarm.getTimeInMillis()));
    }

    public static ArrayList<Integer> getRepeatDays(Context context) {
        // Turns the stored week marks into a list of day numbers through AlarmHelper.
        int mark = AlarmHelper.getWeekMarks(context);
        ArrayList<Integer> allDays = AlarmHelper.weekMarksToDays(mark);
        return allDays;
    }

}

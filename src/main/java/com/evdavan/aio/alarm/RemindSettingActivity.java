/*
 * Settings screen for the sleep reminder: an on/off switch, the reminder time and the delivery
 * mode, plus static scheduling methods that other code can call. The switch state is stored in
 * default preferences under RemindSettingActivity_activated, which reads as true when unset.
 * activateRemind reads that flag and either schedules a broadcast to RemindReceiver at the stored
 * time or cancels it, using request code 123 in both cases so the two match. The time row opens a
 * RemindTimeStore dialog whose result returns through timerKeyListener. The mode row opens
 * NotifierChooseDialog or the VIP screen. Two preference listeners keep the switch and the mode
 * label in step with stored values.
 */
package com.evdavan.aio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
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

import app.activity.base.BaseActivity;
import app.alarm.AlarmUtil;
import app.analytics.FirebaseUtil;
import app.sleep.util.VipNavigator;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.sleeping.SleepingFragment;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.control.play.SoundPlayerService;

import org.greenrobot.eventbus.EventBus;

import util.android.view.ScreenUtil;

import java.util.Calendar;

public class RemindSettingActivity extends BaseActivity {
    /**
     * A new dialog is built on each click of the time row. It is kept in this field so the result
     * listener and onDestroy can dismiss it.
     */
    private RemindTimeStore timeDialog;
    private ViewGroup timeContainer;
    private TextView timeDesc;
    private TextView notifierDesc;
    private NotifierChooseDialog notifierDialog;

    /**
     * One listener serves the switch, mode and time rows by comparing the clicked view with the
     * fields. The init methods must set those fields before any click arrives.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == activateContainer) {
                onActivateClicked(v);
                FirebaseUtil.logEvent(getAppContext(), "SleepReminder_btnSwitch");
            } else if (v == notifierContainer) {
                onNotifierClicked();
            } else if (v == timeContainer) {
                getActivity();
                timeDialog = new RemindTimeStore(RemindSettingActivity.this);
                // The dialog reports Save or Cancel through this listener, using the
                // DialogInterface button constants.
                timeDialog.resultListener = timerKeyListener;
                timeDialog.show();

                FirebaseUtil.logEvent(getAppContext(), "SleepReminder_Timer");
            }
        }
    };
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v == notifierContainer) {
            }
            // Returning false leaves the long press unconsumed, so releasing it still delivers the
            // normal click.
            return false;
        }
    };
    private DialogInterface.OnKeyListener timerKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Save reschedules straight away, so a new time takes effect without toggling the
            // switch. It then refreshes the displayed time from storage.
            if (keyCode == DialogInterface.BUTTON_POSITIVE) {
                activateRemind(getAppContext());

                FirebaseUtil.logEvent(getAppContext(), "SleepReminder_Timer_btnSave");

                if (timeDesc != null) {
                    timeDesc.setText(RemindTimeStore.loadTimeText(getAppContext()));
                }
                if (timeDialog != null) {
                    timeDialog.dialog.dismiss();
                }
            } else if (keyCode == DialogInterface.BUTTON_NEGATIVE) {
                FirebaseUtil.logEvent(getAppContext(), "SleepReminder_Timer_btnCancel");
                if (timeDialog != null) {
                    timeDialog.dialog.dismiss();
                }
            }
            return false;
        }
    };
    private View activateContainer;
    private View activateRadio;
    private ViewGroup notifierContainer;
    /**
     * Keeps the switch in step when the flag is changed elsewhere, for example through
     * setActivated. The listener is held in a field because SharedPreferences keeps listeners only
     * weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("RemindSettingActivity_activated".equals(key)) {
                boolean activated = sharedPreferences.getBoolean("RemindSettingActivity_activated", true);
                activateRadio.setSelected(activated);
            }
        }
    };

    private DialogInterface.OnKeyListener notifierKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == DialogInterface.BUTTON_POSITIVE) {
                String notifierNames[] = getAppContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
                // The label follows what loadNotifier returns, not the row just picked in the
                // dialog.
                int index = NotifierChooseDialog.loadNotifier(getAppContext(), 0);
                notifierDesc.setText(notifierNames[index]);

                if (index == 0) {
                    FirebaseUtil.logEvent(getAppContext(), "SleepReminder_NotiWIth_Window");
                } else if (index == 1) {
                    FirebaseUtil.logEvent(getAppContext(), "SleepReminder_NotiWIth_NotiBar");
                }
            } else if (keyCode == DialogInterface.BUTTON_NEGATIVE) {
                FirebaseUtil.logEvent(getAppContext(), "SleepReminder_NotiWIth_btnCancel");
            }
            return false;
        }
    };

    /**
     * While this screen is alive, writing the flag also fires prefListener, which updates the
     * switch.
     */
    public static void setActivated(Context appContext, boolean activated) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("RemindSettingActivity_activated", activated).apply();
    }

    /**
     * Reapplies the schedule from the stored flag and time. Because the same intent and request
     * code are reused, calling it again after a time change moves the pending alarm instead of
     * adding a second one.
     */
    public static void activateRemind(Context appContext) {
        boolean activated = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("RemindSettingActivity_activated", true);
        Log.i("RemindWorker", "activateRemind, activated = " + activated);
        if (!activated) {
            // 123 must match the request code in beginRemindWork; a different code would target a
            // different PendingIntent and leave the alarm in place.
            cancelRemind(appContext, 123);
        } else {
            beginRemindWork(appContext);
        }
    }

    private static void beginRemindWork(Context context) {
        // When no time is stored, this falls back to today's 22:30 (see RemindTimeStore).
        long time = RemindTimeStore.loadTimeMillis(context);
        Log.i("RemindWorker", "beginRemindWork, ===================  future < current = "
                + SleepFragment.shortDateTimeFormat.format(time) + " < "
                + SleepFragment.shortDateTimeFormat.format(System.currentTimeMillis()));

        // A reminder time that has already passed moves on by one day
        while (time < System.currentTimeMillis()) {
            // Adds one calendar day and writes the result back, so later reads start from the new
            // day, until the time is ahead again (after days off, one day would not do).
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // For example, if the stored time is 22:30 three days ago and it is now 08:00, the
            // loop runs three times and ends at 22:30 today, which is saved and then scheduled.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            time = calendar.getTimeInMillis();
            RemindTimeStore.saveTimeMillis(context, time);
        }
        Log.i("RemindWorker", "beginRemindWork, future2 = "
                + SleepFragment.shortDateTimeFormat.format(time));
        if (time >= System.currentTimeMillis()) {
            // The action, target class and request code 123 together identify the alarm, and
            // cancelRemind builds the same three. FLAG_UPDATE_CURRENT reuses the existing
            // PendingIntent, so setting the alarm again replaces the old trigger time.
            Intent intent = new Intent("com.evdavan.aio.alarm.action_remind");
            intent.setClass(context, RemindReceiver.class);
            int id = 123;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmUtil.setAlarm(context, time, pendingIntent);
        }
    }

    private static void cancelRemind(Context appContext, int id) {
        Log.i("RemindWorker", "cancelBroadcast, id = " + id);
        Intent intent = new Intent("com.evdavan.aio.alarm.action_remind");
        intent.setClass(appContext, RemindReceiver.class);
        // FLAG_CANCEL_CURRENT also cancels the existing PendingIntent itself, on top of removing
        // the alarm below.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);
        }
    }

    private void onActivateClicked(View v) {
        // The radio's selected state is the source of the new value: it is flipped first, then
        // read, shown and saved.
        activateRadio.setSelected(!activateRadio.isSelected());
        boolean selected = activateRadio.isSelected();
        setViewsVisible(selected);
        setActivated(getAppContext(), selected);
        if (selected) {
            int sdkVer = Build.VERSION.SDK_INT;
            // The auto-start guide appears on API 28 and later, or on API 26–27 when
            // Build.MANUFACTURER matches the lowercase check. This is because && binds tighter
            // than ||. The guide is skipped if autorun_guide_never is set.
            if (sdkVer >= 28 || sdkVer >= 26 && Build.MANUFACTURER.toLowerCase().contains("huawei")) {
                boolean autorunGuideNever = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("autorun_guide_never", false);
                if (!autorunGuideNever) {
                    AlarmSettingActivity.showAutoStartGuide(getAppContext());
                }
            }
            // activateRemind rereads the flag that was just saved as true, so this call schedules
            // the alarm.
            activateRemind(getAppContext());
        } else {
            cancelRemind(getAppContext(), 123);
        }
    }

    private void onNotifierClicked() {
        // The picker opens only when billing is available. Otherwise the VIP screen is started
        // with request code 1003 and the source page in its extras.
        if (VipActivity.isBillingAvailable(getAppContext())) {
            getActivity();
            notifierDialog = new NotifierChooseDialog(RemindSettingActivity.this);
            notifierDialog.onKeyListener = notifierKeyListener;
            notifierDialog.show();

            FirebaseUtil.logEvent(getAppContext(), "SleepReminder_NotiWIth_Pro");
        } else {
            Bundle extras = new Bundle();
            extras.putCharSequence("page_from", "RemindSettingActivity");
            getActivity();
            VipNavigator.startVipForResult(RemindSettingActivity.this, getAppContext(), extras, 1003);

            FirebaseUtil.logEvent(getAppContext(), "SleepReminder_NotiWIth_Free");
        }
    }

    /**
     * When the reminder is off, the time and mode rows are hidden.
     */
    private void setViewsVisible(boolean visible) {
        ScreenUtil.setVisible(notifierContainer, visible);
        ScreenUtil.setVisible(timeContainer, visible);
    }

    private void initActivate() {
        // An unset flag reads as true here, as it does in activateRemind, so the switch starts on
        // before anything is saved.
        boolean activated = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("RemindSettingActivity_activated", true);
        activateContainer = findViewById(R.id.activate_container);
        activateContainer.setOnClickListener(clickListener);
        activateRadio = findViewById(R.id.activate_radio);
        activateRadio.setSelected(activated);
    }

    @Override
    protected Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    protected String getLogTag() {
        return "RemindSettingActivity";
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.more_fragment_sleep_reminder);
        super.onCreate(savedInstanceState);

        FirebaseUtil.logEvent(getAppContext(), "SleepReminder_Settings_Show");

        // initActivate must run before onPostCreate, which reads activateRadio to set row
        // visibility. initTime and initNotifier set the fields that the click listener compares
        // against.
        initActivate();

        initTime();
        initNotifier();
        registerPrefListener();
    }

    private void unregisterPrefListener() {
        try {
            SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            defaultSp.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.remind_setting_activity;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with stopping SoundPlayerService in onPostCreate: sound is stopped while this
        // screen is open, and a StartSoundEvent is posted when it closes.
        EventBus.getDefault().post(new SleepingFragment.StartSoundEvent());
        // Dismissing the dialog and clearing its references keeps it from outliving the activity's
        // window. It also drops timerKeyListener, which refers to this activity.
        if (timeDialog != null) {
            if (timeDialog.dialog != null) {
                timeDialog.dialog.dismiss();
            }
            timeDialog.dialog = null;
            timeDialog.resultListener = null;
        }

        // Both listeners are removed here: prefListener directly, and prefChangeListener through
        // unregisterPrefListener.
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).unregisterOnSharedPreferenceChangeListener(prefListener);

        unregisterPrefListener();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        SoundPlayerService.stopService(getAppContext());

        updateTimeDesc();

        // Registered after updateTimeDesc, so prefListener only sees later changes; it is removed
        // in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).registerOnSharedPreferenceChangeListener(prefListener);

        setViewsVisible(activateRadio.isSelected());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the mode label shows the stored value after returning, for
        // example from the VIP screen. It also rebinds the row's listeners on the same views.
        initNotifier();
    }

    private void updateTimeDesc() {
        if (timeDesc != null) {
            timeDesc.setText(RemindTimeStore.loadTimeText(getAppContext()));
        }
    }

    private void initTime() {
        timeContainer = (ViewGroup) findViewById(R.id.time_container);
        timeContainer.setOnClickListener(clickListener);

        timeDesc = (TextView) findViewById(R.id.time_desc);
        timeDesc.setText(RemindTimeStore.loadTimeText(getAppContext()));
    }

    private void initNotifier() {
        notifierContainer = (ViewGroup) findViewById(R.id.notifier_container);
        notifierContainer.setOnClickListener(clickListener);
        notifierContainer.setOnLongClickListener(longClickListener);

        String notifierNames[] = getAppContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
        // loadNotifier does not use the 0 default. The index picks from the same string array that
        // the dialog uses for its labels.
        int index = NotifierChooseDialog.loadNotifier(getAppContext(), 0);

        notifierDesc = (TextView) findViewById(R.id.notifier_desc);
        notifierDesc.setText(notifierNames[index]);
    }

    private void registerPrefListener() {
        try {
            SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            defaultSp.registerOnSharedPreferenceChangeListener(prefChangeListener);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Called for every key in the default preferences, but only the mode key updates the label.
     * The catch keeps a bad index or missing resource from crashing the callback.
     */
    private void onPrefChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if (NotifierChooseDialog.PREF_NOTIFIER.equals(key)) {
                String notifierNames[] = getAppContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
                int index = NotifierChooseDialog.loadNotifier(getAppContext(), 0);
                if (notifierDesc != null) {
                    notifierDesc.setText(notifierNames[index]);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Declared after registerPrefListener uses it, which works because field initializers run at
     * construction, before onCreate. It is held in a field because SharedPreferences keeps
     * listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            onPrefChanged(sharedPreferences, key);
        }
    };
}

/*
 * Schedules and delivers the sleep reminder. activateRemind turns the stored reminder time into
 * the next future moment, saves it, and sets an alarm whose broadcast returns to this receiver.
 * onReceive runs doWork for that action and then calls activateRemind again, so each firing
 * schedules the following day. doWork reads the on/off switch and the notifier choice to pick a
 * dialog or a notification.
 */
package com.evdavan.aio.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.SleepFragment;

import app.alarm.AlarmUtil;
import app.analytics.FirebaseUtil;
import app.context.IntentUtils;

import java.util.Calendar;

public class RemindReceiver extends BroadcastReceiver {

	private static final String ACTION_REMIND = "com.evdavan.aio.alarm.action_remind";

	// 启动提醒程序
	public static void activateRemind(Context context) {
		long lastTimeInMillis = RemindTimeStore.loadTimeMillis(context);
		Log.i("RemindWorker", "activateRemind, future = " + SleepFragment.shortDateTimeFormat.format(Long.valueOf(lastTimeInMillis)));

		// A stored time in the past is rebuilt from the saved clock fields for today, and moved one
		// day ahead if that has passed. For example, 22:30 today plus one day gives 22:30 tomorrow.
		if (lastTimeInMillis < System.currentTimeMillis()) {
			int[] timeInts = RemindTimeStore.loadTime(context);
			Calendar lastCal = Calendar.getInstance();
			// Calendar.HOUR runs from 0 to 11, so the stored hour is reduced mod 12 and AM_PM
			// supplies the half: an hour of 22 with AM_PM 1 sets 10 PM.
			lastCal.set(Calendar.HOUR, timeInts[0] % 12);
			lastCal.set(Calendar.MINUTE, timeInts[1]);
			lastCal.set(Calendar.AM_PM, timeInts[2]);
			lastCal.set(Calendar.SECOND, 0);
			lastTimeInMillis = lastCal.getTimeInMillis();
			// Using <= also moves a time equal to now, so an alarm firing during 22:30:00 is
			// rebuilt as 22:30 and pushed to 22:30 the next day.
			if (lastTimeInMillis <= System.currentTimeMillis()) {
				lastCal.add(Calendar.DAY_OF_MONTH, 1);
				lastTimeInMillis = lastCal.getTimeInMillis();
			}
			
			RemindTimeStore.saveTimeMillis(context, lastTimeInMillis);
		}
		Log.i("RemindWorker", "activateRemind, future2 = " + SleepFragment.shortDateTimeFormat.format(Long.valueOf(lastTimeInMillis)));

		if (lastTimeInMillis < System.currentTimeMillis()) {
			return;
		}
		Intent intent = new Intent(ACTION_REMIND);
		intent.setClass(context, RemindReceiver.class);
		// Fixed request code 123, with the same action and component, matches the earlier
		// PendingIntent, so FLAG_UPDATE_CURRENT reuses it rather than creating another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmUtil.setAlarm(context, lastTimeInMillis, pendingIntent);
	}
	
	private boolean doWork(Context ctx) {
		SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The reminder counts as enabled until this preference is written as false.
		boolean activated = defaultSP.getBoolean("RemindSettingActivity_activated", true);
		
		Log.i("RemindWorker", "doWork, activated = " + activated);
		
		if (!activated) {
			// Returning true even when disabled lets onReceive reschedule, so the daily alarm
			// keeps running while the reminder is switched off.
			return true;
		}
		
		int indexNotifier = NotifierChooseDialog.loadNotifier(ctx, 1);
        Log.i("RemindWorker", "doWork, indexNotifier = " + indexNotifier);
		
		// A stored value of 0 opens the dialog activity; any other value uses a notification.
		if (indexNotifier == 0) {
			// Activity
			IntentUtils.startActivity(ctx, RemindDialogActivity.class);
		} else {
			// Notification
			NotificationHelper.showNotification(ctx, 123456, "", "", null);
			NotificationHelper.cancelNotification(ctx, 123456);

			RemindNotifier.showMessage(ctx, 12345, "RemindReceiver", ctx.getResources().getString(R.string.remind_notification_title));

            FirebaseUtil.logEvent(ctx, "SleepReminder_Noti_Show");
		}

		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("RemindReceiver", "onReceive, action = " + intent.getAction());

		if (ACTION_REMIND.equals(intent.getAction())) {
			if (doWork(context)) {
				activateRemind(context);
			}
		}
	} 
}

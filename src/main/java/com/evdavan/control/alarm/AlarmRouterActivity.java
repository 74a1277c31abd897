/*
 * Works as an invisible relay opened by the AlarmManager PendingIntent. When
 * SleepingActivity.instanceCount is 0, it opens SleepingActivity, starts the foreground service
 * and starts playback, then finishes at once.
 */
package com.evdavan.control.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.control.play.AlarmPlayer;

import app.context.IntentUtils;

public class AlarmRouterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AlarmRouterActivity", "onCreate, SleepingActivity.mCount = " + SleepingActivity.instanceCount);
        if (SleepingActivity.instanceCount == 0) {
            Intent alarm = new Intent(getApplicationContext(), SleepingActivity.class);
            alarm.putExtra("extra_int_event", 1);
            alarm.putExtra("extra_alarm_notifier", 1);
            alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentUtils.startActivitySafely(getApplicationContext(), alarm);
            // With a sleep session open, SleepSamplingService rings the alarm in its window instead.
            AlarmForegroundService.start(getApplicationContext());
            // Integer.MAX_VALUE is passed to AlarmPlayer.play unchanged.
            AlarmPlayer.getInstance(getApplicationContext()).play(Integer.MAX_VALUE);
        }
        // Finishing in both branches keeps this activity from ever showing a screen.
        finish();
    }
}

/*
 * Handles a notification tap without showing any UI: it opens SleepingActivity only when no
 * instance of it exists, records the click event and finishes at once.
 */
package com.evdavan.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.context.IntentUtils;
import app.analytics.FirebaseUtil;
import app.event.ValueBroadcaster;

import com.evdavan.aio.sleeping.SleepingActivity;

public class NotifierRouterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SleepingActivity.instanceCount == 0) {
            Intent intent = new Intent(getApplicationContext(), SleepingActivity.class);
            intent.putExtra("extra_int_event", ValueBroadcaster.getValue());
            // The start goes through the application context, outside any activity task, so the
            // new-task flag is required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentUtils.startActivitySafely(getApplicationContext(), intent);
        }

        FirebaseUtil.logEvent(getApplicationContext(), "SMNotification_click");
        finish();
    }
}

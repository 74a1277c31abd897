/*
 * Trampoline activity with no layout: when ActivityCounter.count is zero it launches
 * SplashActivity, and it finishes in every case.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evdavan.aio.SplashActivity;

import app.activity.base.ActivityCounter;
import app.context.IntentUtils;

public class RemindRouterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("RemindRouterActivity", "onCreate, CommonLifecycleCount.sCount = " + ActivityCounter.count);

        if(ActivityCounter.count == 0) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, since there is
            // no calling activity task to join.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentUtils.startActivitySafely(getApplicationContext(), intent);
        }

        finish();
    }
}

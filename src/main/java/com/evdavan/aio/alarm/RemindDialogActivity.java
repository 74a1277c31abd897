/*
 * Shows a reminder pop-up with a live clock. A handler message posted in initViews updates the
 * time text and reposts itself every second until onDestroy clears the queue. Tapping the button
 * logs an event and opens the app through NotifierRouterActivity or SplashActivity, depending on
 * ActivityCounter.count. Tapping the background just closes the dialog.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.SplashActivity;
import com.evdavan.aio.record.RecordActivity;
import com.evdavan.control.NotifierRouterActivity;
import com.evdavan.control.ad.admob.InterstitialAdManager;

import app.analytics.FirebaseUtil;
import app.activity.base.ActivityCounter;
import app.context.IntentUtils;

public class RemindDialogActivity extends Activity {

    private View bgView;
    private TextView timeText;
    private View buttonContainer;
    private ViewGroup adContainer;

    /**
     * Created on the main thread, so it uses that looper. Each message renders the current time
     * with RecordActivity.formatClock and then schedules the next one 1000 ms later, forming a
     * loop with no end of its own.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("RemindDialogActivity", "handleMessage");
            if (null != timeText) {
                String time = RecordActivity.formatClock(System.currentTimeMillis());
                timeText.setText(time);
            }
            Message message = countdownHandler.obtainMessage(0);
            countdownHandler.sendMessageDelayed(message, 1000);
        }
    };

    private void initViews() {
        bgView = findViewById(R.id.bg_view);
        bgView.setOnClickListener(clickListener);

        timeText = (TextView) findViewById(R.id.time_text);
        Message message = countdownHandler.obtainMessage(0);
        // Sent at once so the clock shows the time immediately instead of after the first
        // one-second delay.
        message.sendToTarget();

        buttonContainer = findViewById(R.id.button_container);
        buttonContainer.setOnClickListener(clickListener);

        adContainer = (ViewGroup) findViewById(R.id.ad_container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i("RemindWorker", "onCreate");

        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because its findViewById calls need the
        // inflated views.
        super.setContentView(R.layout.remind_dialog_activity);
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears a field on the process-wide ad manager instance, dropping whatever listener is
        // stored there.
        InterstitialAdManager.getInstance().adListener = null;

        // Stops the clock loop; without it the handler keeps reposting and keeps this finished
        // activity referenced.
        if (null != countdownHandler) countdownHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        FirebaseUtil.logEvent(getApplicationContext(), "SleepReminder_Popup_Show");
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == buttonContainer) {
            	Log.i("RemindDialogActivity", "onClick, sCount = " + ActivityCounter.count);

                FirebaseUtil.logEvent(getApplicationContext(), "SleepReminder_Popup_btnSleep");

                // A count above zero goes to NotifierRouterActivity and any other value to
                // SplashActivity; either way the dialog then finishes.
                if(ActivityCounter.count > 0) {
                    IntentUtils.startActivity(getApplicationContext(), NotifierRouterActivity.class);
                } else {
                    IntentUtils.startActivity(getApplicationContext(), SplashActivity.class);
                }
                finish();
            } else if (view == bgView) {
                finish();
            }
        }
    };

}

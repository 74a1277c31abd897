package com.evdavan.control.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by SleepSamplingService while a night is sampled; logs the screen, power and battery
 * broadcasts that arrive meanwhile.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ScreenStateReceiver", "onReceive, action = " + intent.getAction());
    }
}

/*
 * Shows an app-open ad when the whole app returns to the foreground, for users without billing
 * access. The process lifecycle fires onStart, which posts a delayed message; the handler then
 * calls showAdIfAvailable. That method shows a cached ad on the activity tracked through the
 * activity callbacks or, if none is usable, starts fetchAd. Loaded ads are kept with their load
 * time, and each dismissal clears the ad and fetches the next one. Callers can register a
 * FullScreenContentCallback to hear show, dismiss and failure events.
 */
package com.evdavan.control.ad.admob;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.analytics.FirebaseUtil;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.evdavan.aio.App;
import com.evdavan.aio.vip.VipActivity;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver,
        Application.ActivityLifecycleCallbacks {
    /**
     * Static, so it holds across instances; it is set when an ad appears and cleared on dismissal,
     * blocking a second show meanwhile.
     */
    private static boolean isShowingAd = false;

    private final App app;
    private Activity currentActivity;

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;
    private long loadTime = 0;
    /**
     * Built with no explicit looper, so messages run on the thread that created the manager;
     * message 1 triggers a show attempt.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showAdIfAvailable();
                    break;
            }
        }
    };

    public AppOpenManager(App app) {
        this.app = app;
        // Registers for per-activity callbacks, which track currentActivity, and for process-level
        // lifecycle events, which drive onStart.
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get()
                .getLifecycle()
                .addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder()
                .build();
    }

    private boolean wasLoadedRecently(long ms) {
        // The argument is multiplied by 3600000, the number of milliseconds in an hour, so
        // wasLoadedRecently(4) is true for 14,400,000 ms after the last load. While loadTime is
        // still 0 the difference is the whole epoch time, so it returns false.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = ms * 3600000L;
        return (dateDifference < numMilliSecondsPerHour);
    }

    public void fetchAd() {
        Log.i("AppOpenManager", "fetchAd, isAdAvailable = " + isAdAvailable());

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {


            // A failed load only logs; the previous ad and loadTime are left unchanged.
            @Override
            public void onAppOpenAdFailedToLoad(int i) {
                Log.i("AppOpenManager", "fetchAd, onAppOpenAdFailedToLoad");
            }

            @Override
            public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
                Log.i("AppOpenManager", "fetchAd, onAppOpenAdLoaded, ad = " + appOpenAd);
                // Recording the load time here is what lets isAdAvailable expire the ad later.
                AppOpenManager.this.appOpenAd = appOpenAd;
                AppOpenManager.this.loadTime = (new Date()).getTime();
            }
        };
        AdRequest request = createAdRequest();
        AppOpenAd.load(
                this.app,
                "ca-app-pub-0000000000000000/1111111111",
                request,
                1,
                loadCallback
        );


    }

    public boolean isAdAvailable() {
        boolean cond1 = (this.appOpenAd != null);
        boolean cond2 = wasLoadedRecently(4);
        Log.i("AppOpenManager", "isAdAvailable, cond1, cond2 = " + cond1 + ", " + cond2);
        return cond1 && cond2;
    }

    private FullScreenContentCallback fullScreenCallback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenCallback = callback;
    }

    public void showAdIfAvailable() {
        Log.d("AppOpenManager", "showAdIfAvailable");
        // An ad already on screen, a missing ad, or one older than four hours all lead to the else
        // branch.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override public void onAdDismissedFullScreenContent() {
                            Log.d("AppOpenManager", "onAdDismissedFullScreenContent"); // Set the reference to null so isAdAvailable() returns false.
                            AppOpenManager.this.appOpenAd = null;
                            isShowingAd = false;

                            // A replacement ad is fetched only for users for whom
                            // VipActivity.isBillingAvailable is false.
                            if (currentActivity != null && !VipActivity.isBillingAvailable(
                                    currentActivity.getApplicationContext())) {
                                fetchAd();
                            }

                            if (fullScreenCallback != null) {
                                fullScreenCallback.onAdDismissedFullScreenContent();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d("AppOpenManager", "onAdFailedToShowFullScreenContent");
                            if (fullScreenCallback != null) {
                                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("AppOpenManager", "onAdShowedFullScreenContent");
                            isShowingAd = true;
                            if (currentActivity != null) {
                                FirebaseUtil.logEvent(currentActivity.getApplicationContext(),
                                        "v1_open_adshow");
                            }

                            if (fullScreenCallback != null) {
                                fullScreenCallback.onAdShowedFullScreenContent();
                            }
                        }
                    };

            // Without a tracked activity nothing is shown and isShowingAd stays false, so the next
            // attempt can try again.
            if (this.currentActivity != null) {
                this.appOpenAd.show(currentActivity, fullScreenContentCallback);
            }

        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            if (currentActivity != null && !VipActivity.isBillingAvailable(
                    currentActivity.getApplicationContext())) {
                fetchAd();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d("AppOpenManager", "onStart");
        // The show attempt is posted 3000 ms later, and only when an activity is already tracked
        // and billing is not available.
        if (this.currentActivity != null && !VipActivity.isBillingAvailable(
                currentActivity.getApplicationContext())) {
            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, 3000);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start and resume both set the activity, so the ad shows on whichever one is in the
        // foreground.
        this.currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the current activity is destroyed; the next start or resume sets it again.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPostDestroyed(Activity activity) {
        // Destroying any activity drops every pending show message, not only ones posted while
        // that activity was current.
        handler.removeCallbacksAndMessages(null);
    }
}

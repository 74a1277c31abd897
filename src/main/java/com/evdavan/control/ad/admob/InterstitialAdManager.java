/*
 * Keeps two interstitial ads in slots 0 and 1 and shows whichever is ready. loadInterstitials
 * creates any missing slot with a shared internal listener, then requests a new ad for every slot.
 * That listener logs each ad event and forwards it to the public callback field, so whoever sets
 * callback hears events from both slots without knowing which one fired. showInterstitial walks
 * the slots from a caller-chosen start and shows the first loaded one.
 */
package com.evdavan.control.ad.admob;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import app.collect.BoundedQueue;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.App;

public class InterstitialAdManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile InterstitialAdManager instance;

    public InterstitialListenerAdapter adListener;

    public BoundedQueue<Object> objectPool = new BoundedQueue<>(4);

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }


    private InterstitialListenerAdapter forwardingListener =
            new InterstitialListenerAdapter() {
                @Override
                public void onAdFailedToLoad(int i) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(i);
                    }
                }

                @Override
                public void onAdClicked() {
                    if (adListener != null) {
                        adListener.onAdClicked();
                    }
                }
            };

    private SparseArray<InterstitialAd> ads = new SparseArray<InterstitialAd>();

    private AdListener internalAdListener =
            new AdListener() {

                @Override
                public void onAdClosed() {
                    Log.i("INTER", "mInternalInterstitialAdListener, onAdClosed");
                    // callback is read when the event arrives, so replacing it redirects events
                    // from ads that are already loading.
                    if (callback != null) {
                        callback.onAdClosed();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    Log.i("INTER", "mInternalInterstitialAdListener, onAdFailedToLoad code = " +
                            errorCode);
                    if (callback != null) {
                        callback.onAdFailedToLoad(errorCode);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    Log.i("INTER", "mInternalInterstitialAdListener, onAdLeftApplication");
                    if (callback != null) {
                        callback.onAdLeftApplication();
                    }
                }

                @Override
                public void onAdLoaded() {
                    Log.i("INTER", "mInternalInterstitialAdListener, onAdLoaded");
                    if (callback != null) {
                        callback.onAdLoaded();
                    }
                }

                @Override
                public void onAdOpened() {
                    Log.i("INTER", "mInternalInterstitialAdListener, onAdOpened");
                    if (callback != null) {
                        callback.onAdOpened();
                    }
                }

                @Override
                public void onAdClicked() {
                    Log.i("INTER", "mInternalInterstitialAdListener, onAdClicked");
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                }
            };

    /**
     * Receives every event from both slots through internalAdListener; while it is null, events
     * are only logged.
     */
    public AdListener callback;

    public void loadInterstitials(Context context) {
        Log.i("INTER", "loadInter");
        if (ads.get(0) == null) {
            InterstitialAd ad = new InterstitialAd(context);
            ad.setAdListener(internalAdListener);
            // Debug builds use the test unit ID for both slots; release builds use a separate ID
            // per slot.
            ad.setAdUnitId(!App.isDebug ? context.getString(R.string.admob_interstitial_ad_id_a) : context.getString(R.string.admob_interstitial_ad_id_test));
            ads.put(0, ad);
        }
        if (ads.get(1) == null) {
            InterstitialAd ad = new InterstitialAd(context);
            ad.setAdListener(internalAdListener);
            ad.setAdUnitId(!App.isDebug?context.getString(R.string.admob_interstitial_ad_id_b): context.getString(R.string.admob_interstitial_ad_id_test));
            ads.put(1, ad);
        }
        try {
            // SparseArray.get takes a key, not a position; this loop works because the keys are
            // exactly 0 and 1, matching positions 0 to size-1. Every slot is asked to load again
            // on each call, even one that already holds a loaded ad.
            for (int i = 0; i < ads.size(); i++) {
                ads.get(i).loadAd(new AdRequest.Builder().build());
            }
        }catch (Throwable e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("INTER", "showInter, Throwable = " + e);
        }
    }

    public boolean showInterstitial(int anchor) {
        Log.i("INTER", "showInter, index = " + anchor);
        boolean showed = false;
        if (ads == null) {
            return false;
        }
        if (ads.size() == 0) {
            return false;
        }
        for (int i = 0; i < ads.size(); i++) {
            // The anchor rotates the starting slot so callers can alternate. With two slots,
            // anchor 3 checks slot 1 then slot 0, and anchor 4 checks slot 0 then slot 1.
            int pickIndex = (anchor++) % ads.size();
            InterstitialAd ad = ads.get(pickIndex);
            boolean loaded = ad.isLoaded();
            Log.i("INTER", "showInter, pickIndex, loaded = " + pickIndex + ", " + loaded);
            // Only the first loaded ad is shown; a false result means no slot was ready.
            if (loaded) {
                ad.show();
                showed = true;
                break;
            }
        }
        return showed;
    }
}

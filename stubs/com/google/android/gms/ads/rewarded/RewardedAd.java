// Stand-in for AdMob 19.x's RewardedAd (not served; see AdRequest). No ad ever loads: each load
// reports a LoadAdError to its callback.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * An ad the user watches for a reward.
 */
public class RewardedAd {

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onRewardedAdFailedToLoad(new LoadAdError()));
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never reached with an ad: none is ever loaded. */
    public void show(Activity activity, RewardedAdCallback callback) {
    }
}

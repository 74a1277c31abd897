/*
 * Holds one rewarded ad and relays its events to listeners the caller sets. loadAd replaces the
 * held ad with a fresh one and loads it through an internal callback that forwards to the load
 * listener. showAd shows the held ad only once it has loaded, through an internal callback that
 * forwards close, failure, open and reward events to the show listener. Listeners are read when
 * each event arrives, so the latest one set receives it; a null listener means the event is only
 * logged.
 */
package com.evdavan.control.ad.admob;

import android.app.Activity;
import android.content.Context;

import app.log.LogUtil;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdWrapper {
    private static RewardedAdWrapper instance;

    private RewardedAd rewardedAd;

    private RewardedAdWrapper(Context context) {
        initAd(context);
    }

    /**
     * The first context builds the initial ad; later arguments are ignored.
     */
    public static RewardedAdWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new RewardedAdWrapper(context);
        }
        return instance;
    }

    private void initAd(Context context) {
        rewardedAd = new RewardedAd(context, "ca-app-pub-0000000000000000/2222222222");
    }

    /**
     * Reports on the ad currently held; right after construction or a new loadAd call, it is false
     * until that load completes.
     */
    public boolean isAdLoaded() {
        return rewardedAd.isLoaded();
    }

    public void loadAd(Context context) {
        LogUtil.logVerbose("RewardedAdWrapper", "loadAd");
        // Each call discards the previous ad object, even a loaded one that was never shown.
        // Calling this while an ad is ready therefore leaves nothing to show until the new load
        // finishes.
        rewardedAd = new RewardedAd(context, "ca-app-pub-0000000000000000/2222222222");
        AdRequest request = new AdRequest.Builder().build();
        rewardedAd.loadAd(request, internalLoadListener);
    }

    private RewardedAdLoadCallback loadListener;
    private RewardedAdCallback showListener;

    private RewardedAdLoadCallback internalLoadListener =
            new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdFailedToLoad(LoadAdError error) {
                    LogUtil.logVerbose("RewardedAdWrapper", "Ad failed to load.");
                    if(loadListener != null){
                        loadListener.onRewardedAdFailedToLoad(error);
                    }
                }

                @Override
                public void onRewardedAdLoaded() {
                    LogUtil.logVerbose("RewardedAdWrapper", "Ad successfully loaded.");
                    if(loadListener != null){
                        loadListener.onRewardedAdLoaded();
                    }
                }
            };

    RewardedAdCallback internalShowListener =
            new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    LogUtil.logVerbose("RewardedAdWrapper", "Ad closed.");

                    if(showListener != null){
                        showListener.onRewardedAdClosed();
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    LogUtil.logVerbose("RewardedAdWrapper", "Ad failed to display.");
                    if(showListener != null){
                        showListener.onRewardedAdFailedToShow(adError);
                    }
                }

                @Override
                public void onRewardedAdOpened() {
                    LogUtil.logVerbose("RewardedAdWrapper", "Ad opened.");
                    if(showListener != null){
                        showListener.onRewardedAdOpened();
                    }
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    LogUtil.logVerbose("RewardedAdWrapper", "User earned reward.");
                    // The reward is forwarded only to the show listener; this class keeps no
                    // record of it.
                    if(showListener != null){
                        showListener.onUserEarnedReward(rewardItem);
                    }
                }
            };

    public void setShowListener(RewardedAdCallback adCallback){
        this.showListener = adCallback;
    }

    public void setLoadListener(RewardedAdLoadCallback loadCallback){
        this.loadListener = loadCallback;
    }

    public void showAd(Activity activity){
        LogUtil.logVerbose("RewardedAdWrapper", "show");
        // When the ad is not loaded, nothing happens and no listener is told, so callers should
        // check isAdLoaded or wait for onRewardedAdLoaded first.
        if (rewardedAd.isLoaded()) {
            rewardedAd.show(activity, internalShowListener);
        }
    }


}

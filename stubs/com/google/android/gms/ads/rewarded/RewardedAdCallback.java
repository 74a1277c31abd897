// Stand-in for AdMob 19.x's RewardedAdCallback (not served; see AdRequest).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

/**
 * Told the events of a shown rewarded ad; every event does nothing unless overridden.
 */
public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public void onUserEarnedReward(RewardItem rewardItem) {
    }

    public void onRewardedAdFailedToShow(AdError adError) {
    }
}

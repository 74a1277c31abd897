// Stand-in for AdMob 19.x's RewardItem (not served; see AdRequest).
package com.google.android.gms.ads.rewarded;

/**
 * The reward a watched ad earns.
 */
public interface RewardItem {
}

// Stand-in for AdMob 19.x's AdRequest (com.google.android.gms:play-services-ads; 19.5+ is not
// served, and no ad service is reached here). No ad ever loads: see InterstitialAd, RewardedAd, AppOpenAd.
package com.google.android.gms.ads;

/**
 * A request for an ad.
 */
public class AdRequest {

    /** Error code of a load that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Builds an {@link AdRequest}. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for AdMob 19.x's AdListener (not served; see AdRequest).
package com.google.android.gms.ads;

/**
 * Told the events of an {@link InterstitialAd}; every event does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}

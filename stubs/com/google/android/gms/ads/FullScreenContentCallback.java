// Stand-in for AdMob 19.x's FullScreenContentCallback (not served; see AdRequest).
package com.google.android.gms.ads;

/**
 * Told the events of a shown full-screen ad; every event does nothing unless overridden.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}

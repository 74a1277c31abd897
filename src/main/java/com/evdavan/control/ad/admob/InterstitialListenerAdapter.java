/*
 * AdListener base whose close, impression, leave-application and open handlers do nothing, while
 * its failure and click handlers throw a NullPointerException unless overridden.
 */
package com.evdavan.control.ad.admob;

import com.google.android.gms.ads.AdListener;

public class InterstitialListenerAdapter extends AdListener {
    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdImpression() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdOpened() {
    }

    // Only meant to be called on subclasses that override it.
    @Override
    public void onAdFailedToLoad(int i) {
        throw null;
    }

    @Override
    public void onAdClicked() {
        throw null;
    }
}

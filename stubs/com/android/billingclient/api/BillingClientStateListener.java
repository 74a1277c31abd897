// Stand-in for Play Billing 3.0.x's BillingClientStateListener (not served; see BillingClient).
package com.android.billingclient.api;

/**
 * Told how a connection to the store went.
 */
public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}

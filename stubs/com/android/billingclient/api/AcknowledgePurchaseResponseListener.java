// Stand-in for Play Billing 3.0.x's AcknowledgePurchaseResponseListener (not served; see BillingClient).
package com.android.billingclient.api;

/**
 * Told the answer of an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

// Stand-in for Play Billing 3.0.x's BillingResult (not served; see BillingClient).
package com.android.billingclient.api;

/**
 * The answer of a store call: a {@link BillingClient.BillingResponseCode} and a message.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return responseCode == BillingClient.BillingResponseCode.OK ? "" : "Billing is unavailable";
    }

    @Override
    public String toString() {
        return "BillingResult " + responseCode;
    }
}

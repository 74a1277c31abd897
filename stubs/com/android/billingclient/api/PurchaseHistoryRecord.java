// Stand-in for Play Billing 3.0.x's PurchaseHistoryRecord (not served; see BillingClient).
package com.android.billingclient.api;

/**
 * A past purchase as the purchase history lists it.
 */
public class PurchaseHistoryRecord {
    private final String sku;
    private final String purchaseToken;

    PurchaseHistoryRecord(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}

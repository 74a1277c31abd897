// Stand-in for Play Billing 3.0.x's PurchasesUpdatedListener (not served; see BillingClient).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the purchases a billing flow made.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

// Stand-in for Play Billing 3.0.x's PurchaseHistoryResponseListener (not served; see BillingClient).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the answer of a purchase history query.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}

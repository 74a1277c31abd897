// Stand-in for Play Billing 3.0.x's SkuDetailsResponseListener (not served; see BillingClient).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the answer of a product details query.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}

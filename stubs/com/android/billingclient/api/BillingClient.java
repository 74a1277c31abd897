// Stand-in for Play Billing 3.0.x's BillingClient (com.android.billingclient:billing), which is not
// served. It answers unpaid: setup reports BILLING_UNAVAILABLE, queries answer empty lists and a
// purchase flow is refused. Only a test's own call to setTestStore makes it answer otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the store, made through {@link #newBuilder(Context)}.
 */
public class BillingClient {

    /** Response codes of {@link BillingResult#getResponseCode()}. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    /** The products the store offers; null while the store answers unpaid. */
    private static List<SkuDetails> testSkus;
    /** The purchases the store holds. */
    private static final List<Purchase> testPurchases = new ArrayList<>();

    /**
     * Test hook, called only by a test: from then on setup succeeds, queries answer with these
     * products and the purchases made, and a flow for one of them is granted. Null makes the store
     * answer unpaid again and forgets the purchases.
     */
    public static void setTestStore(List<SkuDetails> skus) {
        testSkus = skus;
        testPurchases.clear();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = testSkus != null;
        stateListener.onBillingSetupFinished(result());
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : ready ? testSkus : new ArrayList<SkuDetails>()) {
            if (params.skus.contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        responseListener.onSkuDetailsResponse(result(), found);
    }

    /** Refused while unpaid; else grants the product, reporting the purchase to the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        }
        final Purchase purchase = new Purchase(params.skuDetails.getSku(), "token-" + params.skuDetails.getSku());
        testPurchases.add(purchase);
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : ready ? testPurchases : new ArrayList<Purchase>()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ready ? testPurchases : new ArrayList<Purchase>()) {
            records.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getPurchaseToken()));
        }
        responseListener.onPurchaseHistoryResponse(result(), records);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ready ? new ArrayList<>(testPurchases) : new ArrayList<Purchase>());
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /** Builds a {@link BillingClient}. */
    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

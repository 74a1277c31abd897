// Stand-in for Play Billing 3.0.x's SkuDetails (not served; see BillingClient).
package com.android.billingclient.api;

/**
 * A product the store offers, with its price.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final long introductoryPriceAmountMicros;

    /**
     * The library builds SkuDetails from the store's JSON; this stub takes the fields directly and
     * parses nothing.
     */
    public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode,
                      long introductoryPriceAmountMicros) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.introductoryPriceAmountMicros = introductoryPriceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getIntroductoryPriceAmountMicros() {
        return introductoryPriceAmountMicros;
    }

    @Override
    public String toString() {
        // The library's text shows the original JSON instead.
        return "SkuDetails " + sku + " " + price;
    }
}

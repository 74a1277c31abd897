/*
 * Keeps subscription product data in two places: a static in-memory map of SkuDetails keyed by
 * getSku(), and price strings persisted through MmkvUtils under the same key. getSkuPrice prefers
 * the persisted price and otherwise falls back to a built-in price chosen by product id.
 */
package com.evdavan.aio.vip;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.garsatix.snore.common.utils.CollectionUtils;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SkuPriceCache {
    /**
     * Static, so entries are shared by all callers until the process ends.
     */
    private static Map<String, SkuDetails> skuDetailsCache = new HashMap<>();

    public static SkuDetails getSkuDetails(String sku) {
        return skuDetailsCache.get(sku);
    }

    public static int getCacheSize() {
        return skuDetailsCache.size();
    }

    public static boolean isCacheEmpty() {
        return CollectionUtils.isEmpty(skuDetailsCache);
    }

    public static String formatDiscountTitle(String title, int percent, String currencyCode) {
        // Joins, without separators, the trimmed replaceNumber(title), divide applied to the
        // title's number and percent as strings, and currencyCode.
        return StringUtils.replaceNumber(title).trim() + StringUtils.divide(String.valueOf(StringUtils.findFloatNumber(title)), String.valueOf(percent)) + currencyCode;
    }

    /**
     * A later entry with the same getSku() replaces the earlier one.
     */
    public static void cacheSkuDetails(SkuDetails skuDetails) {
        skuDetailsCache.put(skuDetails.getSku(), skuDetails);
    }

    public static String getSkuPrice(String subscriptionSku) {
        String defaultValue = "";
        // A null or empty id keeps the empty fallback; otherwise it starts at $19.99, which the
        // two 19.99 ids keep, while unknown ids reset it to empty.
        if (!TextUtils.isEmpty(subscriptionSku)) {
            defaultValue = "$19.99";
            switch (subscriptionSku) {
                case "week_9.99_20210106":
                    defaultValue = "$9.99";
                    break;
                case "monthly_19.99":
                case "yearly_19.99":
                    break;

                case "month_14.99_20210106":
                    defaultValue = "$14.99";
                    break;
                case "year_39.99_20210106":
                    defaultValue = "$39.99";
                    break;
                case "weekly_4.99":
                    defaultValue = "$4.99";
                    break;
                default:
                    defaultValue = "";
                    break;
            }
        }
        // A stored price wins; with nothing saved, week_9.99_20210106 returns $9.99.
        return MmkvUtils.decodeString(subscriptionSku, defaultValue);
    }

    /**
     * Stores getPrice() under getSku() for getSkuPrice to read back. A null object or empty key is skipped.
     */
    public static void saveSkuDetails(SkuDetails skuDetails) {
        if (skuDetails != null && !TextUtils.isEmpty(skuDetails.getSku())) {
            MmkvUtils.encode(skuDetails.getSku(), skuDetails.getPrice());
        }
    }
}

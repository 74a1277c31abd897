package com.evdavan.aio.vip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.evdavan.control.upgrade.UpgradeHelper;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * A fresh store for each test: the billing stand-in answers unpaid, the price cache and the billing
 * singleton (both statics) start empty.
 */
public final class VipTestSupport {

    private VipTestSupport() {
    }

    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        BillingClient.setTestStore(null);
        BillingManager.getInstance(app).endConnection();
        try {
            Field cache = SkuPriceCache.class.getDeclaredField("skuDetailsCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return app;
    }

    /** The store offers every plan of BillingManager.skuIds and grants what is bought. */
    public static List<SkuDetails> payingStore() {
        List<SkuDetails> skus = Arrays.asList(
                new SkuDetails("week_9.99_20210106", "$9.99", 9990000L, "USD", 0L),
                new SkuDetails("month_14.99_20210106", "$14.99", 14990000L, "USD", 0L),
                new SkuDetails("year_39.99_20210106", "$39.99", 39990000L, "USD", 0L),
                new SkuDetails("weekly_4.99", "$4.99", 4990000L, "USD", 0L),
                new SkuDetails("monthly_19.99", "$19.99", 19990000L, "USD", 0L),
                new SkuDetails("yearly_19.99", "$19.99", 19990000L, "USD", 0L),
                new SkuDetails("year_trial_4.99", "$39.99", 39990000L, "USD", 4990000L));
        BillingClient.setTestStore(skus);
        return skus;
    }

    /** Fetches a token from the server the way ApiHelper.loadSoundCookie does and stores it. */
    public static String token(Application app) {
        String token = UpgradeHelper.requestToken(app, "http://api.example/basis/init");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UpgradeHelper_token", token).commit();
        return token;
    }

    /** The body the server was sent last (back is 0) or before that on one path of the user. */
    public static JsonObject sent(StubServer.User user, String path, int back) {
        List<JsonObject> bodies = user.events.get(path);
        return bodies.get(bodies.size() - 1 - back);
    }

    /** Runs the main looper until the condition holds, for background work the app starts. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Builds each paywall activity under Robolectric and checks the prices it shows, the purchase
 * flows and the half-price countdown. Without a store, VipActivity shows fixed dollar prices and a
 * purchase ends in the not-supported toast. With VipTestSupport.payingStore, a purchase finishes
 * the page, sets VIP, is acknowledged and is sent to trade/verify on the StubServer. Once SKU
 * details are loaded, every paywall shows the store's prices. VIP state is reset before and after
 * each test, and shown destroys each paywall it builds before the next one opens.
 */
package com.evdavan.aio.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.TextView;

import app.sleep.util.UserCache;

import com.android.billingclient.api.Purchase;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The paywalls: plans and prices, a purchase that billing refuses, one the store grants, and the
 * half-price offer's countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class VipPaywallTest {

    private Application app;

    @Before
    public void setUp() {
        app = VipTestSupport.reset();
    }

    @After
    public void tearDown() {
        VipTestSupport.reset();
    }

    /** Opened with the extras MainMenuVipActivity and SleepFragment give. */
    private <T extends Activity> T open(Class<T> paywall) {
        Intent intent = new Intent(app, paywall)
                .putExtra("page_from", "MainActivity").putExtra("purchase_from", "pro_suc_more");
        return Robolectric.buildActivity(paywall, intent).setup().get();
    }

    /** The text a paywall shows in one view; the paywall is closed again, as its listeners stay on billing. */
    private <T extends Activity> String shown(Class<T> paywall, int id) {
        // Built with a plain intent and no extras; the text is read before pause, stop and destroy
        // tear the activity down.
        ActivityController<T> controller = Robolectric.buildActivity(paywall, new Intent(app, paywall)).setup();
        String shown = text(controller.get(), id);
        controller.pause().stop().destroy();
        return shown;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseAttemptWithoutBillingShowsItIsUnavailable() throws Exception {
        VipActivity activity = open(VipActivity.class);
        // With no billing, the prices read "$9.99" and so on, unlike the "USD 9.99" form the store
        // supplies in a later test.
        assertEquals("$9.99", text(activity, R.id.week_price));
        assertEquals("$14.99", text(activity, R.id.month_price));
        assertEquals("$39.99", text(activity, R.id.year_price));

        activity.findViewById(R.id.buy_container).performClick();
        // The toast appears only after the billing attempt fails, so the test polls for it for up
        // to 15 seconds.
        VipTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 15000);

        assertEquals(app.getString(R.string.vip_activity_not_support_billing), ShadowToast.getTextOfLatestToast());
        assertFalse(UserCache.isVip(app));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantedPurchaseSetsVipIsAcknowledgedAndSentToVerify() throws Exception {
        StubServer server = StubServer.start();
        // A token is stored first, so the verify call reaches a user the server knows.
        String token = VipTestSupport.token(app);
        VipTestSupport.payingStore();
        VipActivity activity = open(VipActivity.class);

        // Clicking a plan row starts its purchase, and the page finishes once the store grants it.
        activity.findViewById(R.id.month_layout).performClick();
        VipTestSupport.waitFor(activity::isFinishing, 15000);

        assertTrue(UserCache.isVip(app));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Purchase> owned = BillingManager.getInstance(app).queryPurchases().getPurchasesList();
        assertEquals("month_14.99_20210106", owned.get(0).getSku());
        StubServer.User user = server.users.get(server.tokens.get(token));
        // The verify request and the acknowledgement can arrive after the page finishes, so each
        // is polled for up to 5 seconds.
        VipTestSupport.waitFor(() -> user.events.containsKey("trade/verify"), 5000);
        assertEquals("month_14.99_20210106", VipTestSupport.sent(user, "trade/verify", 0)
                .getAsJsonArray("purchase").get(0).getAsJsonObject().get("productId").getAsString());
        VipTestSupport.waitFor(() -> owned.get(0).isAcknowledged(), 5000);
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void everyPaywallShowsTheStorePrices() throws Exception {
        StubServer.start();
        VipTestSupport.payingStore();
        // Loads SKU details from the paying store, and the test waits until SkuPriceCache holds
        // them before opening any paywall.
        BillingManager.getInstance(app).loadSkuDetails(null);
        VipTestSupport.waitFor(() -> !SkuPriceCache.isCacheEmpty(), 5000);

        assertEquals("USD 9.99", shown(VipActivity.class, R.id.week_price));
        // The beta, exp and noise pages each format the same store prices in their own pattern,
        // such as a weekly price or a first-year price followed by the regular one.
        assertEquals("USD 9.99/week, billed weekly", shown(VipActivityBetaTest.class, R.id.beta_price_text));
        assertEquals("USD 4.99/week, billed weekly", shown(VipActivityBetaTest4.class, R.id.beta_price_text));
        assertEquals("USD 4.99/year for the first year, then USD 39.99/year",
                shown(ExpVipActivity.class, R.id.year_price));
        assertEquals("USD 9.99/Week", shown(NoiseVipActivity.class, R.id.week_price));
        assertFalse(UserCache.isVip(app));

        // VipActivityV2 starts the purchase of the selected plan as soon as it opens.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp"); // a phone's screen; Robolectric's default is 470dp high
        VipActivityV2 v2 = open(VipActivityV2.class);
        assertEquals("USD 9.99", text(v2, R.id.week_price));
        // Each plan row, the buy button and the restore link must have a visible rectangle on the
        // 360×640 screen; a failing view is named by its resource entry name.
        for (int plan : new int[]{R.id.year_layout, R.id.month_layout, R.id.week_layout, R.id.buy_container, R.id.restore_purchase_tv}) {
            assertTrue(v2.getResources().getResourceEntryName(plan), v2.findViewById(plan).getGlobalVisibleRect(new Rect()));
        }
        // Opening VipActivityV2 alone leads to a purchase that finishes the page and leaves the
        // year SKU first in the store's list.
        VipTestSupport.waitFor(v2::isFinishing, 5000);
        assertTrue(UserCache.isVip(app));
        assertEquals("year_39.99_20210106",
                BillingManager.getInstance(app).queryPurchases().getPurchasesList().get(0).getSku());
    }

    @Test
    public void halfPriceOfferCountsDownAndCloses() throws Exception {
        // Only create runs before the 5 ms sleep, so some wall time passes before start; the
        // minute field then reads "04", meaning just under five minutes remain.
        ActivityController<VipHalfActivity> controller = Robolectric.buildActivity(VipHalfActivity.class,
                new Intent(app, VipHalfActivity.class).putExtra("page_from", "SleepFragment")).create();
        Thread.sleep(5);
        VipHalfActivity activity = controller.start().resume().visible().get();

        assertEquals("$19.99", text(activity, R.id.price_tv));
        assertEquals("04", text(activity, R.id.minute_tv));
        assertTrue(VipHalfActivity.isHalfVipCounting());

        // Idling five minutes of looper time runs out the countdown: the page finishes, the
        // expired flag is stored through MmkvUtils, and isNeedShow turns false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(activity.isFinishing());
        assertTrue(MmkvUtils.decodeBool("sp_key_half_vip_expired", false));
        assertFalse(VipHalfActivity.isNeedShow(app));
    }
}

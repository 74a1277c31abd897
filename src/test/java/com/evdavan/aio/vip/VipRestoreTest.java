/*
 * Exercises the paywall's restore button against the stub server and the billing test store. Each
 * test opens VipActivity, clicks restore, then turns the main looper until the latest dialog shows
 * the restore-failed text or the timeout passes. The first test buys the yearly plan beforehand so
 * billing has a purchase history, then checks that the purchase reached the server's trade/verify
 * path and that VIP stays off. The second sets up no store at all. VipTestSupport.reset runs in
 * both setUp and tearDown, so the billing singleton and the price cache start and end empty.
 */
package com.evdavan.aio.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.sleep.util.UserCache;

import com.android.billingclient.api.SkuDetails;
import com.evdavan.aio.SleepTestSupport;
import com.garsatix.snore.insomnia.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Restoring purchases from a paywall's restore button: billing is asked for the history and the
 * verify server decides VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class VipRestoreTest {

    private Application app;

    @Before
    public void setUp() {
        app = VipTestSupport.reset();
    }

    @After
    public void tearDown() {
        VipTestSupport.reset();
    }

    private VipActivity openPaywall() {
        return Robolectric.buildActivity(VipActivity.class, new Intent(app, VipActivity.class)).setup().get();
    }

    private boolean restoreFailedShown() {
        // Only the latest dialog is inspected, so a failure dialog followed by any other dialog
        // reads as not shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && SleepTestSupport.findText(dialog.getWindow().getDecorView(), app.getString(R.string.purchase_restore_failed)) != null;
    }

    @Test
    public void restoreAsksBillingAndTheVerifyServerDecidesVip() throws Exception {
        StubServer server = StubServer.start();
        String token = VipTestSupport.token(app);
        List<SkuDetails> skus = VipTestSupport.payingStore();
        BillingManager billing = BillingManager.getInstance(app);
        billing.initBilling();
        // Index 2 of payingStore's list is "year_39.99_20210106", the productId the server
        // assertion below expects.
        billing.launchBillingFlow(Robolectric.buildActivity(Activity.class).setup().get(), skus.get(2));
        // The local VIP flag is written before the paywall opens; the test still expects isVip to
        // be false once restore has run, which leaves the decision to the verify server's answer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_is_vip", 1).commit();

        openPaywall().findViewById(R.id.restore_purchase_tv).performClick();
        // waitFor returns quietly on timeout, so it is the assertTrue on the next line that fails
        // when the dialog never shows.
        VipTestSupport.waitFor(this::restoreFailedShown, 5000);

        assertTrue(restoreFailedShown());
        assertFalse(UserCache.isVip(app));
        // The token fetched above leads to the user record whose events hold every body the app
        // sent with that token.
        StubServer.User user = server.users.get(server.tokens.get(token));
        // Passing 0 to sent selects the newest trade/verify body; its first purchase must be the
        // yearly plan bought above.
        assertEquals("year_39.99_20210106", VipTestSupport.sent(user, "trade/verify", 0)
                .getAsJsonArray("purchase").get(0).getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void restoreWithoutBillingFailsAndKeepsVipOff() throws Exception {
        // No payingStore call and no token here: reset left the test store unset, so billing has
        // no plans and no history to restore.
        openPaywall().findViewById(R.id.restore_purchase_tv).performClick();
        VipTestSupport.waitFor(this::restoreFailedShown, 1000);

        assertTrue(restoreFailedShown());
        assertFalse(UserCache.isVip(app));
    }
}

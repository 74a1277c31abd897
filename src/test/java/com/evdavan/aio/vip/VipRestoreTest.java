package com.evdavan.aio.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.sleep.util.UserCache;

import com.android.billingclient.api.SkuDetails;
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

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean restoreFailedShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && shows(dialog.getWindow().getDecorView(), app.getString(R.string.purchase_restore_failed));
    }

    @Test
    public void restoreAsksBillingAndTheVerifyServerDecidesVip() throws Exception {
        StubServer server = StubServer.start();
        String token = VipTestSupport.token(app);
        List<SkuDetails> skus = VipTestSupport.payingStore();
        BillingManager billing = BillingManager.getInstance(app);
        billing.initBilling();
        billing.launchBillingFlow(Robolectric.buildActivity(Activity.class).setup().get(), skus.get(2));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_is_vip", 1).commit();

        openPaywall().findViewById(R.id.restore_purchase_tv).performClick();
        VipTestSupport.waitFor(this::restoreFailedShown, 5000);

        assertTrue(restoreFailedShown());
        assertFalse(UserCache.isVip(app));
        StubServer.User user = server.users.get(server.tokens.get(token));
        assertEquals("year_39.99_20210106", VipTestSupport.sent(user, "trade/verify", 0)
                .getAsJsonArray("purchase").get(0).getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void restoreWithoutBillingFailsAndKeepsVipOff() throws Exception {
        openPaywall().findViewById(R.id.restore_purchase_tv).performClick();
        VipTestSupport.waitFor(this::restoreFailedShown, 1000);

        assertTrue(restoreFailedShown());
        assertFalse(UserCache.isVip(app));
    }
}

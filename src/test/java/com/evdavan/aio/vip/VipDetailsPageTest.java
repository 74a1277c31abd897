/*
 * Opens MainMenuVipActivity with page_from and purchase_from extras and checks that its buy button
 * starts VipActivity carrying both extras unchanged, while the page stays open. Setting
 * key_int_is_vip to 1 then finishes the page with no further step, so the page reacts to the
 * preference change itself. VIP state is reset both before and after the test.
 */
package com.evdavan.aio.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garsatix.snore.insomnia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The subscription details page: its buy button opens the paywall, and it closes once VIP is on.
 */
@RunWith(RobolectricTestRunner.class)
public class VipDetailsPageTest {

    private Application app;

    @Before
    public void setUp() {
        app = VipTestSupport.reset();
    }

    @After
    public void tearDown() {
        VipTestSupport.reset();
    }

    @Test
    public void buyOpensThePaywallAndVipClosesThePage() {
        Intent intent = new Intent(app, MainMenuVipActivity.class)
                .putExtra("page_from", "MoreFragment").putExtra("purchase_from", "pro_suc_more");
        MainMenuVipActivity page = Robolectric.buildActivity(MainMenuVipActivity.class, intent).setup().get();

        page.findViewById(R.id.top_buy_container).performClick();
        Intent paywall = shadowOf(page).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("MoreFragment", paywall.getStringExtra("page_from"));
        assertEquals("pro_suc_more", paywall.getStringExtra("purchase_from"));
        assertFalse(page.isFinishing());

        // The finish is checked right after commit, with no looper idle in between.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_is_vip", 1).commit();
        assertTrue(page.isFinishing());
    }
}

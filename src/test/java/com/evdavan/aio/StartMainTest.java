/*
 * Opens MainActivity through LullabyTestSupport.openMain, then exercises the bottom navigation and
 * the More tab rows by clicking views and reading back the intents the app starts. tapTab is the
 * shared step: it clicks a navigation item, drains the main looper so the pager change and
 * fragment transactions settle, and returns the fragment the adapter holds at the current
 * position. Plain starts are read from the application shadow through next; starts that expect a
 * result are read from the activity shadow. setUp resets shared state first, so databases or
 * events left by an earlier test cannot leak in.
 */
package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.record.RecordTestSupport;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.aio.vip.RatingDialog;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.LullabiesFragment;
import com.garsatix.snore.insomnia.lullabies.LullabyTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * MainActivity as the splash opens it: the bottom navigation, its five tabs, and the More tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainTest {

    @Before
    public void setUp() {
        SleepTestSupport.reset(); // the app's database helpers and EventBus outlive a test
    }

    /** Taps a bottom-navigation item and returns the fragment of the page it shows. */
    static Fragment tapTab(MainActivity main, int itemId) {
        main.findViewById(itemId).performClick();
        // Idling runs the queued pager change and fragment attachment; without it the current item
        // and the fragment's view could still reflect the previous tab.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The tests later require this fragment to be added and to have a view, which holds only
        // if the adapter's getItem returns the instance already attached at that position.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    @Test
    public void bottomNavigationSwitchesBetweenTheFiveTabs() {
        MainActivity main = (MainActivity) LullabyTestSupport.openMain();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The pager opens on page 0, which the table below maps to the sleep tab.
        assertEquals(0, pager.getCurrentItem());

        int[] items = {R.id.navigation_record, R.id.navigation_lullabies, R.id.navigation_history,
                R.id.navigation_more, R.id.navigation_sleep};
        Class<?>[] pages = {RecordFragment.class, LullabiesFragment.class, RecordsHistoryFragment.class,
                MoreFragment.class, SleepFragment.class};
        // Expected pager positions in the same order as items and pages: record 1, lullabies 2,
        // history 3, more 4, sleep 0. Sleep is tapped last, so every tap moves the pager and the
        // walk ends back on the start page.
        int[] positions = {1, 2, 3, 4, 0};
        for (int i = 0; i < items.length; i++) {
            Fragment shown = tapTab(main, items[i]);
            assertEquals(positions[i], pager.getCurrentItem());
            assertTrue(pages[i].isInstance(shown));
            assertTrue(shown.isAdded() && shown.getView() != null);
        }
    }

    @Test
    public void moreTabRowsOpenWhatTheySay() throws Exception {
        // A night starting nine hours ago (9 × 3,600,000 ms) is stored before the activity opens,
        // so the feedback mail has a record line to include.
        long night = System.currentTimeMillis() - 9 * 3600_000L;
        RecordTestSupport.keepNight(1, night, 480, "[]");
        MainActivity main = (MainActivity) LullabyTestSupport.openMain();
        MoreFragment more = (MoreFragment) tapTab(main, R.id.navigation_more);
        View root = more.getView();

        root.findViewById(R.id.alarm_setting_container).performClick();
        // The alarm row starts its screen for a result, so the intent is read from the activity
        // shadow, not the application one, and its request code must be 2.
        ShadowActivity.IntentForResult alarm = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AlarmSettingActivity.class.getName(), alarm.intent.getComponent().getClassName());
        assertEquals(2, alarm.requestCode);

        root.findViewById(R.id.remind_container).performClick();
        assertEquals(RemindSettingActivity.class.getName(), next().getComponent().getClassName());

        root.findViewById(R.id.feedback_container).performClick();
        Intent feedback = next();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals(main.getString(R.string.more_feedback_email_address), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body must carry the app version, the device model and the night's record line. At
        // 479 minutes the expected length is 28,740,000 ms, the end is night plus that, and the
        // date comes from SleepFragment.shortDateTimeFormat.
        String body = feedback.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("App Version: " + StartAboutTest.version()));
        assertTrue(body.contains("Device model: " + Build.MODEL));
        // The stored night's record line: its length (479 minutes) and its date.
        assertTrue(body, body.contains(", " + 479 * 60_000L + ", " + (night + 479 * 60_000L) + ", "
                + SleepFragment.shortDateTimeFormat.format(night) + " ]"));

        root.findViewById(R.id.faq_container).performClick();
        // The FAQ row must start an intent whose data string equals the FAQ URL string resource.
        assertEquals(main.getString(R.string.http_sleep_emobistudio_com_faq), next().getDataString());

        root.findViewById(R.id.about_container).performClick();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());

        root.findViewById(R.id.translate_container).performClick();
        // The translate row is recognised only by the subject extra of the intent it starts.
        assertEquals(main.getString(R.string.more_translate_email_title), next().getStringExtra(Intent.EXTRA_SUBJECT));

        root.findViewById(R.id.vip_container).performClick();
        Intent vip = next();
        assertEquals(MainMenuVipActivity.class.getName(), vip.getComponent().getClassName());
        // The "purchase_from" extra differs by entry point: the More row sends "pro_suc_more",
        // while the history mask sends "suc_history".
        assertEquals("pro_suc_more", vip.getStringExtra("purchase_from"));

        root.findViewById(R.id.rating_container).performClick();
        // Not idled: the rating dialog's hand animation repeats for ever.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RatingDialog));
    }

    /**
     * The VIP row must follow "key_int_is_vip" while the tab stays open: 1 hides it and 0 shows it
     * again. Visibility is asserted straight after each commit, with no looper idle in between.
     */
    @Test
    public void vipRowHidesForVipUsersAndComesBackWhenVipEnds() {
        MainActivity main = (MainActivity) LullabyTestSupport.openMain();
        View vipRow = tapTab(main, R.id.navigation_more).getView().findViewById(R.id.vip_container);
        assertEquals(View.VISIBLE, vipRow.getVisibility());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putInt("key_int_is_vip", 1).commit();
        assertEquals(View.GONE, vipRow.getVisibility());
        prefs.edit().putInt("key_int_is_vip", 0).commit();
        assertEquals(View.VISIBLE, vipRow.getVisibility());
    }

    /**
     * Takes the oldest unread started intent from the application shadow; returns null when none
     * is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void historyTabAsksFreeUsersToSubscribe() {
        // After the reset in setUp the VIP value is not 1, so the history page is expected to show
        // its subscribe mask with a button that opens the VIP screen.
        MainActivity main = (MainActivity) LullabyTestSupport.openMain();
        tapTab(main, R.id.navigation_history);
        View subscribe = main.findViewById(R.id.history_subscribe_mask_container);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.findViewById(R.id.button_container).performClick();
        Intent vip = next();
        assertEquals(MainMenuVipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("suc_history", vip.getStringExtra("purchase_from"));
    }
}

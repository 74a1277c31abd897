/*
 * Drives the rating dialog inside a bare AppCompatActivity host and checks where each tap leads.
 * setUp resets the VIP test state, shows a fresh dialog and commits its fragment transaction at
 * once. Each test then clicks one view inside the dialog and reads either the next activity the
 * host started or whether the dialog is still attached. The "rating_dialog_clicked" preference
 * tells the two star paths apart: it is true after a store-page tap and stays false after a
 * feedback tap.
 */
package com.evdavan.aio.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garsatix.snore.insomnia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rating dialog, shown as MoreFragment shows it: four or five stars open the store page,
 * fewer open the feedback mail.
 */
@RunWith(RobolectricTestRunner.class)
public class VipRatingDialogTest {

    private Application app;
    private AppCompatActivity host;
    private RatingDialog dialog;

    @Before
    public void setUp() {
        // Reset runs before the host is built, so no billing connection or cached price left by an
        // earlier test reaches the dialog.
        app = VipTestSupport.reset();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dialog = new RatingDialog();
        // Showing the dialog only queues a fragment transaction; without committing it on the next
        // line, findView in the tests would find no dialog view.
        dialog.showDialog(host.getSupportFragmentManager());
        // The dialog's tap hint loops until a star is tapped, so the looper is not idled here.
        host.getSupportFragmentManager().executePendingTransactions();
    }

    private Intent tapStar(int id) {
        dialog.findView(id).performClick();
        // getNextStartedActivity removes the intent it returns and gives null when the tap started
        // nothing, so a missing start shows up as a NullPointerException in the test rather than a
        // plain assertion failure.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        Intent store = tapStar(R.id.star_5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(app.getString(R.string.url_google_play_sleep_tracker)), store.getData());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rating_dialog_clicked", false));
    }

    @Test
    public void theCloseButtonClosesTheDialog() {
        dialog.findView(R.id.close).performClick();
        // Dismissal is also a fragment transaction, so it is committed before isAdded is read.
        host.getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void twoStarsOpenFeedback() {
        Intent feedback = tapStar(R.id.star_2);
        // Only the action is checked: any action other than ACTION_VIEW counts as the feedback
        // path.
        assertNotEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rating_dialog_clicked", false));
    }
}

/*
 * Tests the upgrade check from the token request through to the dialog buttons. Each test edits
 * the server's upgrade config, then runs UpgradeHelper.CheckTask, and restoreConfig puts the range
 * and force flag back afterwards. The check helper blocks on the task and then drains the main
 * looper, so a dialog posted by the listener exists before ShadowDialog is read. The splash test
 * polls instead, because MainActivity starts the check on its own. Dialog buttons are reached by
 * view tag: tag 0 opens the apk URL, and tag 1 finishes the screen when the upgrade is forced.
 */
package com.evdavan.control.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsatix.snore.insomnia.lullabies.LullabyTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The upgrade check against the server stand-in: a token from basis/init, then the config from
 * basis/upgrade, and the dialog when this version code (63) lies in [from_version, to_version).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {

    private final StubServer server = StubServer.start();

    @Before
    public void signThePackage() {
        // An installed app is always signed; Robolectric's package has no signature of its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0102")};
    }

    @After
    public void restoreConfig() {
        // from_version and to_version both "0" make the empty range [0, 0), so no version code, 63
        // included, gets a dialog in the next test unless that test widens it.
        server.upgrade.addProperty("from_version", "0");
        server.upgrade.addProperty("to_version", "0");
        server.upgrade.addProperty("force_exit", false);
    }

    /** Runs the check as MainActivity does: its listener shows the dialog when asked to. */
    private MaterialDialog check(Activity activity) throws Exception {
        // The task gets only the application context; the activity is used just by the listener,
        // to show the dialog.
        UpgradeHelper.CheckTask task = new UpgradeHelper.CheckTask(activity.getApplicationContext());
        task.listener = (needUpgrade, config) -> {
            if (needUpgrade) {
                UpgradeHelper.showUpgradeDialog(activity, config);
            }
        };
        // get waits at most 20 seconds for the task's result. idle() then runs what the task left
        // on the main looper, such as the listener call, before the latest dialog is read.
        task.execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing was shown, which is what the no-dialog test asserts.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainOpenedFromTheSplashFetchesTokenAndConfigAndShowsTheUpgradeDialog() throws Exception {
        // With from_version still "0", the range [0, 64) contains 63.
        server.upgrade.addProperty("to_version", "64");
        Activity main = LullabyTestSupport.openMain();

        MaterialDialog dialog = null;
        // Up to 200 polls 50 ms apart, about 10 seconds, because the check runs on its own after
        // the activity opens; the loop ends as soon as a dialog appears.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        }

        String token = PreferenceManager.getDefaultSharedPreferences(main).getString("UpgradeHelper_token", null);
        // The token MainActivity saved must be one the server handed out.
        assertTrue(server.tokens.containsKey(token));
        assertTrue(dialog.isShowing());
        // Tag 0 is the upgrade button, which starts a VIEW intent on the config's apk_url.
        dialog.getView().findViewWithTag(0).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.upgrade.get("apk_url").getAsString(), open.getDataString());
    }

    @Test
    public void versionAtToVersionOrBelowFromVersionGetsNoDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // [0, 63) excludes 63 because the upper bound is exclusive.
        server.upgrade.addProperty("to_version", "63");
        assertNull(check(activity));
        // [64, 70) excludes 63 because it lies below the lower bound.
        server.upgrade.addProperty("from_version", "64");
        server.upgrade.addProperty("to_version", "70");
        assertNull(check(activity));
    }

    @Test
    public void forcedUpgradeCannotBeCancelledAndExitClosesTheScreen() throws Exception {
        server.upgrade.addProperty("to_version", "64");
        server.upgrade.addProperty("force_exit", true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog dialog = check(activity);
        // force_exit true makes the dialog non-cancelable.
        assertTrue(!shadowOf(dialog).isCancelable());
        ((MaterialDialog) dialog).getView().findViewWithTag(1).performClick();
        // Tag 1 is the exit button, which finishes the activity that shows the dialog.
        assertTrue(activity.isFinishing());
    }
}

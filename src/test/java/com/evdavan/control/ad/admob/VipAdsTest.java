package com.evdavan.control.ad.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.evdavan.aio.App;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Ads are asked for where the app asks for them, and none ever loads: each load ends in the code's
 * own failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class VipAdsTest {

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adsAreAskedForAndNeverLoad() {
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();

        // App-open: the process comes to the foreground, the manager waits 3 s, finds no ad and
        // fetches one, which fails. The system starts lifecycle-process's provider with the
        // process; Robolectric makes it when it is first asked for.
        app.getContentResolver().acquireContentProviderClient("com.garsatix.snore.insomnia.lifecycle-process").close();
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        shadowOf(main).idleFor(Duration.ofSeconds(4));
        assertFalse(App.appOpenManager.isAdAvailable());
        assertTrue(logged("AppOpenManager", "fetchAd, onAppOpenAdFailedToLoad"));

        // Interstitials: SleepFragment loads both slots, SleepingFragment listens through callback.
        InterstitialAdManager interstitials = InterstitialAdManager.getInstance();
        List<Integer> failures = new ArrayList<>();
        interstitials.callback = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                failures.add(errorCode);
            }
        };
        interstitials.loadInterstitials(app);
        shadowOf(main).idle();
        assertEquals(2, failures.size());
        assertFalse(interstitials.showInterstitial(0));

        // Rewarded: Mp3DetailView loads one and listens through the wrapper.
        RewardedAdWrapper rewarded = RewardedAdWrapper.getInstance(app);
        List<LoadAdError> errors = new ArrayList<>();
        rewarded.setLoadListener(new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError error) {
                errors.add(error);
            }
        });
        rewarded.loadAd(app);
        shadowOf(main).idle();
        assertEquals(1, errors.size());
        assertFalse(rewarded.isAdLoaded());
        rewarded.setLoadListener(null);
        interstitials.callback = null;
    }
}

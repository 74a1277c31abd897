/*
 * Runs the launch screen: it logs start events, closes itself on a duplicate launch, starts Play
 * Billing to refresh SKU prices and re-verify purchases, and may sync old data through the
 * presenter. A Handler message drives routing; initViews sends the first, onRefresh and onMessage
 * send more, and after at least two seconds it shows the app-open ad or calls startNextActivity.
 * While a sync is pending, startNextActivity returns without routing, so a later message must
 * retry. onDestroy drops pending messages and detaches listeners.
 */
package com.evdavan.aio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.guide.GuideActivity;
import com.garsatix.snore.insomnia.splash.presenter.SplashPresenterImpl;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.aio.vip.BillingManager;
import com.evdavan.aio.vip.DialogState;
import com.evdavan.aio.vip.SkuPriceCache;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.control.ad.admob.AppOpenManager;

import app.activity.base.ActivityCounter;
import app.analytics.FirebaseUtil;
import app.context.IntentUtils;
import app.context.PackageUtils;
import app.install.InstallReferrerTracker;
import app.sleep.callback.SleepCallback;
import app.sleep.util.VipPrefs;
import app.threadpool.ThreadPoolUtil;

import java.util.List;

public class SplashActivity extends BaseActivity<SplashPresenterImpl> implements SleepCallback {

    private BillingManager billingManager;
    private View progressView;
    private TextView loadingText;
    private int retryCount = 0;

    // Keeps the splash visible for at least 2 seconds before showing the app-open ad or routing on
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A non-zero App.startTime marks the first timing pass and is zeroed so later messages
            // take the retry branch. Trace: a duration of 700 ms sets retryCount to 1 and waits
            // 1300 ms; that message finds startTime 0, raises retryCount to 2 and routes. If
            // startTime was already 0, the first message waits 2000 ms and the next one routes.
            // Extra messages from onRefresh or onMessage also raise retryCount.
            if (App.startTime != 0) {
                long duration = SystemClock.elapsedRealtime() - App.startTime;
                App.startTime = 0;
                if (duration >= 2000) {
                    // The ad path is taken only when billing is unavailable and a loaded ad
                    // exists; adListener then routes after the ad closes or fails, otherwise
                    // routing happens right here.
                    if (!VipActivity.isBillingAvailable(SplashActivity.this.getApplicationContext())
                            && null != App.appOpenManager && App.appOpenManager.isAdAvailable()) {
                        App.appOpenManager.showAdIfAvailable();
                    } else {
                        startNextActivity();
                    }
                } else {
                    ++retryCount;
                    splashHandler.sendEmptyMessageDelayed(0, 2000 - duration);
                }
            } else {
                ++retryCount;
                if (retryCount < 2) {
                    splashHandler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    if (!VipActivity.isBillingAvailable(SplashActivity.this.getApplicationContext())
                            && null != App.appOpenManager && App.appOpenManager.isAdAvailable()) {
                        App.appOpenManager.showAdIfAvailable();
                    } else {
                        startNextActivity();
                    }
                }
            }
        }
    };

    private BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            Log.i("SplashActivity", "SKD::onBillingSetupFinished, result = " + (result != null ? result.getResponseCode() : result));
            if (result == null) {
                return;
            }
            // Response code 0 is the billing library's OK code; any other code skips both the SKU
            // and purchase queries.
            if (result.getResponseCode() == 0 && billingManager != null) {

                int skuListSize = BillingManager.skuIds.size();
                int SkuDetailsCount = SkuPriceCache.getCacheSize();
                Log.i("SplashActivity", "onBillingSetupFinished, isReady, SkuDetailsCount < skuListSize = " + billingManager.isReady() + ", " + SkuDetailsCount + " < " + skuListSize);
                // Prices are queried only when the cache holds fewer entries than there are
                // configured ids; for example, 2 cached of 3 ids triggers a query, while 3 of 3
                // does not.
                if (SkuDetailsCount < skuListSize) {
                    billingManager.querySkuDetails(BillingManager.skuIds, skuDetailsListener);
                }

                Purchase.PurchasesResult queryPurchases = billingManager.queryPurchases();
                if (queryPurchases != null) {
                    final List<Purchase> purchasesList = queryPurchases.getPurchasesList();
                    if (purchasesList != null) {
                        // Verification is submitted as a task to ThreadPoolUtil rather than run in
                        // the callback, and an empty list is still posted.
                        ThreadPoolUtil.executeSingleThread("http://billing.example/trade/verify", () -> {
                            DialogState dialogState = ApiHelper.postPurchases(getApplicationContext(), purchasesList);

                            // Only a rating of 200 updates the stored VIP state, type and SKU; any
                            // other value leaves them unchanged.
                            if (dialogState.rating == 200) {
                                int lastType = VipActivity.getVipType(getApplicationContext(), 0);
                                // When the verified type differs from the stored one, which is
                                // read with 0 as fallback, both dialog-shown flags are cleared
                                // before the new values are saved.
                                if (lastType != dialogState.index) {
                                    MmkvUtils.encode("VipTypeDialogShowed-4", Boolean.FALSE);
                                    MmkvUtils.encode("VipTypeDialogShowed-3", Boolean.FALSE);
                                }
                                Log.i("SplashActivity", "mBillingListener, lastType, type = " + lastType + ", " + dialogState.index);
                                VipActivity.saveVipState(getApplicationContext(), dialogState.stage);
                                VipActivity.saveVipType(getApplicationContext(), dialogState.index);
                                VipActivity.saveVipSku(getApplicationContext(), dialogState.message);
                                Log.i("SplashActivity", "onBillingSetupFinished, status, type = " + dialogState.stage + ", " + dialogState.index);
                            }
                        });
                    }
                }
            }
        }
    };

    private SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            Log.d("SplashActivity", "SKD::mSkuDetailsListener = " + (result == null ? "" : (result.getResponseCode() + "  msg = " + result.getDebugMessage())) + "\n" + skuDetailsList);
            // Only a successful response with a non-null list is kept; each SkuDetails goes to
            // both cacheSkuDetails and saveSkuDetails, and getCacheSize is what
            // onBillingSetupFinished compares against the id count.
            if (result != null && result.getResponseCode() == 0
                    && skuDetailsList != null) {
                for (SkuDetails detail : skuDetailsList) {
                    Log.d("SplashActivity", "SKD::mSkuDetailsListener, putSkuDetails");
                    SkuPriceCache.cacheSkuDetails(detail);
                    SkuPriceCache.saveSkuDetails(detail);
                }
            }
        }
    };

    /**
     * Any Throwable is caught so a remote-config failure cannot stop the splash; onCreate calls
     * this before super.onCreate.
     */
    private void initRemoteConfig() {
        try {
            com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetchAndActivate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * The listener is added before initBilling so it is in place when setup starts; onDestroy
     * removes it from the same singleton.
     */
    private void initBilling() {
        billingManager = BillingManager.getInstance(context);
        billingManager.addBillingListener(billingListener);
        billingManager.initBilling();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.splash_activity;
    }

    @Override
    protected void initViews() {
        FirebaseUtil.logEvent(context, "v1_splash");
        FirebaseUtil.logEvent(context, "v1_open_pgshow");
        boolean isTaskRoot = isTaskRoot();
        Log.i("SplashActivity", "onPreCreate, isTaskRoot = " + isTaskRoot);
        // A launcher MAIN intent in a task that already has an activity below this one is treated
        // as a duplicate, so the splash closes and skips the rest of setup.
        if (!isTaskRoot) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            }
        }
        progressView = findViewById(R.id.progress_view);
        loadingText = findViewById(R.id.loading_text);
        Bundle bundle = new Bundle();
        bundle.putString("sign", PackageUtils.getSignatureMd5(context));
        FirebaseUtil.sendEvent(context, "Splash_Show", bundle);

        handleSchemeIntent();

        initBilling();
        // With a pending sync, the progress view is shown and onProgress fills in the percentage;
        // startNextActivity refuses to route until needsSync turns false.
        if (presenter.needsSync()) {
            progressView.setVisibility(View.VISIBLE);
            presenter.syncOldSections();
        }

        if (null != splashHandler) {
            splashHandler.sendEmptyMessage(0);
        }
    }

    private void handleSchemeIntent() {
        try {
            Intent intent = getIntent();
            String intentStr = intent.toString();
            Log.i("SplashActivity", "initSchemeIntent, string = " + intentStr);
            // The match runs against the whole toString of the intent; when at least two
            // activities are counted, the splash closes and pending handler messages are dropped
            // so it does not route.
            if (intentStr.contains("emobistudio")) {
                FirebaseUtil.logEvent(context, "Splash_Show_noiseweb");
                if (ActivityCounter.count >= 2) {
                    finish();
                    if (null != splashHandler) {
                        splashHandler.removeCallbacksAndMessages(null);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        if (null != splashHandler) {
            splashHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected SplashPresenterImpl createPresenter() {
        return new SplashPresenterImpl();
    }

    @Override
    public void onProgress(int progressIndex, int countIndex) {
        // Float division avoids integer truncation to 0; for example, 3 of 12 gives 0.25 * 100 =
        // 25 and shows 25%. A countIndex of 0 yields an infinite or NaN float, which the int cast
        // turns into Integer.MAX_VALUE or 0.
        int progress = (int) (progressIndex / (countIndex * 1.0F) * 100);
        loadingText.setText(getString(R.string.db_update_loading, progress + "%"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initRemoteConfig();
        super.onCreate(savedInstanceState);

        if (null != App.appOpenManager) {
            // Registered before any ad can show, so a dismissal or a show failure routes onward;
            // onDestroy clears it again.
            App.appOpenManager.setFullScreenContentCallback(adListener);
        }

        MainActivity.defaultPage = 1;
        MainActivity.sLastLaunchCount = 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        VipPrefs.markFirstLaunchDone();

        if (null != splashHandler) {
            // Dropping queued messages stops a delayed routing pass from starting an activity
            // after the splash is gone.
            splashHandler.removeCallbacksAndMessages(null);
        }

        if (null != App.appOpenManager) {
            App.appOpenManager.setFullScreenContentCallback(null);
        }

        BillingManager.getInstance(getAppContext()).removeBillingListener(billingListener);
        if (skuDetailsListener != null) {
            skuDetailsListener = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user cannot leave the splash before routing.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 means the key was never written, so each timestamp is recorded only on the first
        // creation and kept afterwards.
        if (MmkvUtils.decodeLong("KEY_SPLASH_FIRST_CREATED_TIME", -1) == -1) {
            MmkvUtils.encode("KEY_SPLASH_FIRST_CREATED_TIME", System.currentTimeMillis());
        }
        if (MmkvUtils.decodeLong("KEY_SPLASH_FIRST_CREATED_TIME_V128", -1) == -1) {
            MmkvUtils.encode("KEY_SPLASH_FIRST_CREATED_TIME_V128", System.currentTimeMillis());
        }

        InstallReferrerTracker.getInstance().startConnection(getAppContext());
    }

    @Override
    public void onMessage(String message) {
        if (null != splashHandler) {
            splashHandler.sendEmptyMessage(0);
        }
    }

    private final com.google.android.gms.ads.FullScreenContentCallback adListener = new com.google.android.gms.ads.FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            startNextActivity();
            finish();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
            startNextActivity();
            finish();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
        }
    };

    private void startNextActivity() {
        if (presenter.needsSync()) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The count is pre-incremented, so the log shows the newly stored value; for example, 4
        // before becomes 5.
        int openCount = prefs.getInt("open_count", 0);
        prefs.edit().putInt("open_count", ++openCount).apply();
        Log.i("SplashActivity", "startActivityRouter, open_count = " + openCount);

        // The index defaults to 1 and nothing in this class writes it, so GuideActivity opens
        // until some other code stores 3 or more.
        long guideActivityShowIndex = prefs.getLong("GuideActivityShowIndex", 1);
        Log.i("SplashActivity", "startActivityRouter, guideActivityShowIndex = " + guideActivityShowIndex);
        if (guideActivityShowIndex < 3) {
            IntentUtils.startActivity(this.context, GuideActivity.class);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("page_from", "SplashActivity");
            IntentUtils.startActivityWithExtras(this.context, MainActivity.class, bundle);
        }
        finish();
    }
}

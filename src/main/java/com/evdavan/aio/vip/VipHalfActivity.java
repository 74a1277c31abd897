/*
 * Shows a discounted yearly subscription offer that lasts for a five-minute window. The window
 * starts from a timestamp saved in MMKV the first time the page opens. On resume, the screen
 * closes if the user is already VIP or the window is over; otherwise it runs a countdown that ends
 * the offer and closes the page. A buy tap either launches the Play purchase flow straight away,
 * when prices are cached, or first loads them through `BillingManager.loadSkuDetails`, whose
 * `TaskListener` callbacks drive the loading dialog and the launch. Successful purchases arrive
 * through a `BillingListener` registered on the shared `BillingManager`. That listener marks the
 * user VIP, logs analytics, uploads the purchase with retries and acknowledges it. `onDestroy`
 * removes that listener and, when the intent asks for it, starts a background poll that keeps
 * checking until the offer window has expired.
 */
package com.evdavan.aio.vip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.MusicsFragment;
import com.evdavan.aio.App;
import com.evdavan.aio.EmptyStub;

import app.analytics.FirebaseUtil;
import app.context.PackageUtils;
import app.log.LogUtil;
import app.task.TaskListener;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;
import app.sleep.util.UserCache;

import java.net.HttpURLConnection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VipHalfActivity extends BaseActivity<BasePresenter> implements View.OnClickListener {
    private CountDownTimer countDownTimer;
    private TextView minuteTv, secondTv, priceTv, originPriceTv, buyTv, restorePurchaseTv;
    private String pageFrom, purchaseFrom;
    private BillingManager billingManager;
    private PurchaseRestoreController restoreController;
    /**
     * Read from the "start_bg_thread" extra. A value of 1 makes `onDestroy` start the background
     * expiry poll.
     */
    private int startBgThread;
    private TextView countdownTv;
    private View rippleContainer;
    private MaterialDialog loadingDialog;
    /**
     * Only a successful acknowledgement (code 0) is logged. Failed acknowledgements are silently
     * ignored.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                FirebaseUtil.logEvent(context, "PurchasePro_ack_ok");
            }
        }
    };

    /**
     * Overrides only `onPurchasesUpdated`, so connection callbacks from `BillingManager` fall
     * through to the empty defaults.
     */
    private BillingManager.BillingListener purchasesListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A result with a null purchase list skips this branch and is reported as
            // "PurchasePro_fail" below. A non-OK result that does carry a list falls in here and
            // does nothing.
            if (billingResult != null && purchases != null) {
                Log.i(BillingManager.TAG + "VHA", "mPurchasesListener, result / purchases = " + billingResult.getResponseCode() + " / " + purchases);

                if (billingResult.getResponseCode() == 0) {
                    // Reacts only if at least one purchase is in state 1 (PURCHASED). A list of
                    // only pending purchases is ignored.
                    if (hasPurchasedState(purchases)) {
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().putInt("key_int_is_vip", 1).apply();
                        setResult(RESULT_OK);
                        finish();

                        FirebaseUtil.logEvent(context, "PurchasePro_success");

                        // Facebook event
                        if (purchases.size() > 0 && billingManager != null) {
                            // Details are looked up by the first purchase's SKU. Both logging
                            // methods catch their own exceptions.
                            billingManager.logFacebookPurchase(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                            billingManager.logFacebookSubscribe(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                        }

                        // At most one of these events fires, chosen by `pageFrom`. Values not
                        // listed here log nothing.
                        if ("Mp3DetailView".equals(pageFrom) ||
                                "ResultActivity".equals(pageFrom) ||
                                "RecordDetailsActivity".equals(pageFrom)) {

                            FirebaseUtil.logEvent(getApplicationContext(), "pro_suc_noises");
                        } else if ("SleepingFragment".equals(pageFrom) ||
                                "EditableNoteDetailView".equals(pageFrom)) {

                            FirebaseUtil.logEvent(getApplicationContext(), "pro_suc_notes");
                        } else if ("RecordFragment2".equals(pageFrom)) {

                            FirebaseUtil.logEvent(getApplicationContext(), "pro_suc_backup");
                        } else if ("SoundSettingChoose".equals(pageFrom) ||
                                "VipActivity".equals(pageFrom) ||
                                MusicsFragment.TAG.equals(pageFrom)) {

                            FirebaseUtil.logEvent(getApplicationContext(), "pro_suc_music");
                        } else if ("SleepFragment".equals(pageFrom)) {
                            FirebaseUtil.logEvent(getApplicationContext(), "pro_suc_50_off");
                        } else if ("CountdownViews".equals(pageFrom)) {
                            FirebaseUtil.logEvent(context, "pay2_buy_suc");
                        } else if ("FactorDialog".equals(pageFrom)) {
                            FirebaseUtil.logEvent(context, "factor_pro_suc");
                        }

                        if ("suc_history".equals(purchaseFrom)) {
                            FirebaseUtil.logEvent(context, "trend_pro_suc");
                        } else if ("pro_suc_more".equals(purchaseFrom)) {
                            FirebaseUtil.logEvent(context, "pro_suc_more");
                        }

                        // The upload runs off the main thread, because the activity has already
                        // been asked to finish and the network call blocks.
                        ThreadPoolUtil.executeSingleThread("http://verify.example/trade/verify",
                                () -> {
                                    String suffix = purchaseFrom;

                                    // A null or empty `purchaseFrom` becomes "suc_pay2" before it
                                    // is sent with the purchase.
                                    if (TextUtils.isEmpty(suffix)) {
                                        suffix = "suc_pay2";
                                    }

                                    int statusCode = ApiHelper.postPurchaseCodeWithMusic(context, purchases, suffix);
                                    int curRetry = 0;

                                    // One initial attempt plus up to 6 retries, 10 seconds apart.
                                    // That is at most 7 posts over about a minute, stopping early
                                    // on HTTP 200.
                                    while (statusCode != HttpURLConnection.HTTP_OK && curRetry++ < 6) {
                                        Log.i(BillingManager.TAG + "VHA", "mPurchasesListener, curRetry " + curRetry);
                                        ThreadUtil.sleepQuietly(10 * 1000);
                                        statusCode = ApiHelper.postPurchaseCodeWithMusic(context, purchases, suffix);
                                    }
                                });

                        if (billingManager != null) {
                            // `acknowledgePurchases` skips purchases that are already
                            // acknowledged, so a repeated update does not acknowledge twice.
                            billingManager.acknowledgePurchases(purchases, acknowledgeListener);
                        }
                    }
                }
            } else if (billingResult != null) {
                // Reached when the result is present but the purchase list is null. The response
                // code is attached to the failure event.
                Bundle bundle = new Bundle();
                bundle.putInt("response", billingResult.getResponseCode());
                FirebaseUtil.sendEvent(context, "PurchasePro_fail", bundle);
            }
        }
    };

    /**
     * Drives the loading dialog around `loadSkuDetails`. `onError` is the step that acts: it runs
     * after the load's wait ends, or directly from `startBuy` when prices are already cached.
     */
    private final TaskListener skuDetailsListener = new TaskListener() {
        @Override
        public void onError() {
            try {
                if (loadingDialog != null) loadingDialog.dismiss();
                Log.i("VipHalfActivity", "mOnQuerySkuDetails, onPostRun, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
                // The flow is launched only if something was cached. Otherwise the user is told
                // that billing is not supported.
                if (!SkuPriceCache.isCacheEmpty()) {
                    launchBillingFlow("yearly_19.99");
                } else {
                    String warnMsg = getAppContext().getResources().getString(R.string.vip_activity_not_support_billing);
                    Toast.makeText(getAppContext(), warnMsg, Toast.LENGTH_LONG).show();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            try {
                if (loadingDialog != null) loadingDialog.show();
            } catch (Throwable e) {
                // showing the dialog may fail; ignore
            }
        }

        @Override
        public void onSuccess() {}
    };

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Returns true as soon as any non-null purchase is in state 1. Both an empty list and an
     * all-pending list give false.
     */
    private static boolean hasPurchasedState(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getPurchaseState() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * With an empty cache, the purchase flow starts only after `loadSkuDetails` finishes waiting.
     * With a filled cache, it starts at once through the same `onError` path.
     */
    private void startBuy() {
        Log.i("VipHalfActivity", "handleBuyClick, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());

        if (SkuPriceCache.isCacheEmpty()) {
            BillingManager.getInstance(getAppContext()).loadSkuDetails(skuDetailsListener);
        } else {
            skuDetailsListener.onError();
        }
    }
    /**
     * The listener is registered before connecting, so any purchase update from this client
     * reaches this screen.
     */
    private void initBilling() {
        billingManager = BillingManager.getInstance(context);
        billingManager.addBillingListener(purchasesListener);

        Log.i("VipHalfActivity", "initBilling, isReady = " + billingManager.isReady());
        billingManager.initBilling();
    }
    /**
     * start count down
     */
    private void startCountdown() {
        // Cancels any earlier timer, because `onResume` can call this repeatedly.
        if (countDownTimer != null) countDownTimer.cancel();

        final long initTime = MmkvUtils.decodeLong("sp_key_half_vip_time", 0);
        // The remaining time is measured from the stored start time. For example, a start 60,000
        // ms ago leaves 300,000 − 60,000 = 240,000 ms.
        long remainTime = 300000L - (System.currentTimeMillis() - initTime);
        countDownTimer = new CountDownTimer(remainTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 125,000 ms becomes 125 s, giving minute "02" and second "05". The
                // `%2s` format pads with a space, which is then replaced by "0", so the text shows
                // "00:02:05".
                millisUntilFinished = millisUntilFinished / 1000;
                String minute = String.format("%2s", (millisUntilFinished / 60)).replace(" ", "0");
                String second = String.format("%2s", (millisUntilFinished % 60)).replace(" ", "0");
                minuteTv.setText(minute);
                secondTv.setText(second);
                countdownTv.setText("00:" + minute + ":" + second);
            }

            @Override
            public void onFinish() {
                // When the window runs out, the offer is marked expired for good. Only a visit
                // that came from "VipActivity" opens `MainMenuVipActivity` before closing.
                countDownTimer = null;
                MmkvUtils.encode("sp_key_half_vip_expired", Boolean.TRUE);
                if (TextUtils.equals("VipActivity", pageFrom)) {
                    startActivity(new Intent(context, MainMenuVipActivity.class));
                }
                finish();
            }
        };
        countDownTimer.start();
    }

    private void initLoadingDialog() {
        getActivity();

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.progress(true, 0);
        builder.content(R.string.record_fragment_loading);
        // Not cancelable, so the dialog stays up until `skuDetailsListener.onError` dismisses it.
        builder.cancelable(false);

        loadingDialog = builder.build();
    }

    /**
     * First shows the cached price text and a fixed struck-through price. If details for the
     * yearly ID are cached, both are replaced by the currency code plus a computed amount.
     */
    private void updatePrices() {
        priceTv.setText(SkuPriceCache.getSkuPrice("yearly_19.99"));
        SkuPriceCache.getSkuPrice("year_39.99_20210106");
        originPriceTv.setText("$119.99");

        if (!SkuPriceCache.isCacheEmpty()) {
            if (SkuPriceCache.getSkuDetails("yearly_19.99") != null) {
                String prefix = SkuPriceCache.getSkuDetails("yearly_19.99").getPriceCurrencyCode() + " ";
                priceTv.setText(prefix + SkuPriceCache.getSkuDetails("yearly_19.99").getPriceAmountMicros() / 1000000f);
                // The struck-through price is six times the real one, truncated to whole units.
                // For example, 4,990,000 micros × 6 / 1,000,000 = 29.94, which is shown as 29.
                originPriceTv.setText(prefix + (long) (SkuPriceCache.getSkuDetails("yearly_19.99").getPriceAmountMicros() * 6 / 1000000f));
            }
        }
    }

    /**
     * True only while the stored start time is between 0 and 300,000 ms in the past and the offer
     * is not marked expired. A start time of 0, meaning never shown, makes the difference too
     * large, so the result is false without marking anything.
     */
    public static boolean isHalfVipCounting() {
        final long time = MmkvUtils.decodeLong("sp_key_half_vip_time", 0);
        long diff = System.currentTimeMillis() - time;
        boolean isOverflow = diff > 0 && diff <= 300000L;
        boolean isExpired = MmkvUtils.decodeBool("sp_key_half_vip_expired", false);
        // Once a recorded window has passed, the first check persists the expiry and clears
        // `App.isFirstRun`. Later checks then see `isExpired` directly.
        if(time != 0 && !isOverflow && !isExpired) {
            MmkvUtils.encode("sp_key_half_vip_expired", Boolean.TRUE); App.isFirstRun = false;
            isExpired = true;
        }
        return isOverflow && !isExpired;
    }

    /**
     * Shown only when `VipActivity.isBillingAvailable` is false and the offer window is still
     * running. The days since install are logged but do not affect the result.
     */
    public static boolean isNeedShow(Context context){
        boolean billingAvailable = VipActivity.isBillingAvailable(context);
        long daysSinceInstall = PackageUtils.daysSinceInstall(context, context.getPackageName());

        boolean isHalfVipCountdown = isHalfVipCounting();
        boolean isHalfVipExpired = MmkvUtils.decodeBool("sp_key_half_vip_expired", false);
        Log.i("VipHalfActivity", "isNeedShow, gapDays, isCounting, isExpired = "
                + daysSinceInstall + ", " + isHalfVipCountdown + ", " + isHalfVipExpired);

        return !billingAvailable && isHalfVipCountdown && !isHalfVipExpired;
    }

    // Called when the user touches the button
    private void launchBillingFlow(String skuId) {
        // The SKU details come straight from the cache. A null result from `BillingManager` means
        // no client or a failure, and nothing happens.
        SkuDetails skuDetails = SkuPriceCache.getSkuDetails(skuId);
        BillingResult res = billingManager.launchBillingFlow(this, skuDetails);
        if (res != null) {
            Log.i(BillingManager.TAG + "VHA", "launchBillingFlow, skuId = " + skuId + ", res = " + res.getResponseCode());

            // 7: item already owned
            if (res.getResponseCode() == 7) {
                // Same local outcome as a purchase update: the user is marked VIP. No server
                // upload or acknowledgement happens on this path.
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putInt("key_int_is_vip", 1).apply();
                setResult(RESULT_OK);
                finish();

                FirebaseUtil.logEvent(context, "PurchasePro_success");
            }
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        // `pageFrom` and `purchaseFrom` choose which analytics events fire on click and on
        // success. Both may be null.
        pageFrom = intent.getStringExtra("page_from");
        purchaseFrom = intent.getStringExtra("purchase_from");
        startBgThread = intent.getIntExtra("start_bg_thread", 0);
        LogUtil.logVerbose("VipHalfActivity", "handleIntent, mPageFrom = " + pageFrom);
    }

    @Override
    protected void bindListeners() {
        restorePurchaseTv.setOnClickListener(this);
        buyTv.setOnClickListener(this);
        rippleContainer.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        FirebaseUtil.logEvent(context, "v1_pay_2");

        // The start time is written only once, so reopening the page continues the same
        // five-minute window instead of restarting it.
        if (MmkvUtils.decodeLong("sp_key_half_vip_time", 0) == 0) {
            MmkvUtils.encode("sp_key_half_vip_time", System.currentTimeMillis());
        }

        minuteTv = findViewById(R.id.minute_tv);
        secondTv = findViewById(R.id.second_tv);
        priceTv = findViewById(R.id.price_tv);
        originPriceTv = findViewById(R.id.origin_price_tv);
        buyTv = findViewById(R.id.buy_tv);
        restorePurchaseTv = findViewById(R.id.restore_purchase_tv);
        originPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originPriceTv.getPaint().setAntiAlias(true);
        countdownTv = findViewById(R.id.countdown_text);
        rippleContainer = findViewById(R.id.ripple_container);
        StatusBarUtils.setStatusMargin(findViewById(R.id.title_bar));

        // Prices are shown from whatever is already cached. Billing connects next, and the loading
        // dialog is created last.
        updatePrices();
        initBilling();
        initLoadingDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_half;
    }

    @Override
    protected BasePresenter createPresenter() { return null; }

    @Override
    public void onClick(View v) {
        if (v == restorePurchaseTv) {
            // The restore controller is built lazily on the first tap and reused afterwards. When
            // its callback fires, this screen closes.
            if (restoreController == null) {
                restoreController = new PurchaseRestoreController(context);
                restoreController.setCallback(this::finish);
            }
            restoreController.restorePurchases();
        } else if (v == buyTv || v == rippleContainer) {
            FirebaseUtil.logEvent(context, "v1_pay_2_continue");
            startBuy();

            // Extra click events depend on where the page was opened from. Other sources log only
            // "v1_pay_2_continue".
            if ("CountdownViews".equals(pageFrom)) {
                FirebaseUtil.logEvent(context, "pay2_buy_click");
            } else if ("FactorDialog".equals(pageFrom)) {
                FirebaseUtil.logEvent(context, "factor_pro_buy_click");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so that `onFinish` cannot call `finish` or start an activity after
        // destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (restoreController != null) {
            restoreController.release();
            restoreController = null;
        }

        if (billingManager != null) {
            // Unregistering is needed because `BillingManager` is a singleton. Without it, the
            // listener would outlive this activity and keep receiving purchase updates.
            billingManager.removeBillingListener(purchasesListener);
            billingManager = null;
        }

        acknowledgeListener = null;
        purchasesListener = null;

        // Posts a new `EmptyStub` event on the default EventBus each time this screen is
        // destroyed.
        EventBus.getDefault().post(new EmptyStub());

        Log.i("VipHalfActivity", "onDestroy, mStartBgThread = " + startBgThread);
        // With the extra set to 1, a background thread checks once a second until the window is no
        // longer running. Its first check after the window ends persists the expiry through
        // `isHalfVipCounting`.
        if (startBgThread == 1) {
            ThreadPoolUtil.executeSingleThread("sp_key_half_vip_expired", new Runnable() {
                @Override
                public void run() {
                    boolean isCountingDown;
                    do {
                        isCountingDown = VipHalfActivity.isHalfVipCounting();
                        Log.i("VipHalfActivity", "onDestroy, isCountingDown, isExpired = "
                                + isCountingDown + ", " + MmkvUtils.decodeBool("sp_key_half_vip_expired", false));
                        ThreadUtil.sleepQuietly(1000);
                    } while (isCountingDown);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key on press, so back does not close this screen. Only a purchase, a
        // restore, the timer or `onResume` closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes at once for VIP users or once the window is over. Otherwise the countdown
        // restarts from the stored start time.
        if (UserCache.isVip(context) || !isHalfVipCounting()) {
            finish();
        } else {
            startCountdown();
        }
    }
}

/*
 * Shows a subscription offer screen and runs the purchase through BillingManager. initViews fills
 * the price from SkuPriceCache, registers purchasesListener with BillingManager and builds the
 * loading dialog. A buy click either loads SKU details or, when they are already cached, goes
 * straight to skuDetailsListener.onError, which launches the billing flow for skuId. A successful
 * purchase update marks the user as VIP in default shared preferences, finishes with RESULT_OK,
 * logs analytics chosen by the page_from extra, uploads the purchases with retries and
 * acknowledges them. The back button stays hidden until a remote-config delay passes, and the
 * hardware back key is swallowed.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.image.ImageLoader;
import app.sleep.util.VipPrefs;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.math.MathUtil;
import app.task.TaskListener;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.MusicsFragment;

import java.util.List;

public class VipActivityBetaTest4 extends BaseActivity<BasePresenter> {

    private static final String TAG = "VipActivityBetaTest4";

    /**
     * Set in initBilling and cleared in onDestroy after purchasesListener is removed from it; the
     * purchase callbacks null-check it because they can run after that.
     */
    private BillingManager billingManager;

    /**
     * Created on the first restore click and reused for later ones; released and cleared in
     * onDestroy.
     */
    private PurchaseRestoreController restoreController;

    /**
     * The SKU that launchBillingFlow buys; updatePrice replaces this default with weekly_4.99
     * while initViews runs.
     */
    private String skuId = "month_14.99_20210106"; // default value

    private View titleBar;
    private View backButton;

    private View buyContainer;
    private View restoreView;
    private TextView priceText;

    private MaterialDialog loadingDialog;

    /**
     * Value of the page_from intent extra, set in handleIntent; it picks the analytics event names
     * for impressions, buy clicks and successful purchases, and may be null.
     */
    private String mActivityFrom;

    /**
     * Keeps onResume from scheduling the back-button message more than once per activity instance,
     * since onResume runs again on every return to the screen.
     */
    private boolean closeScheduled;

    // message 1 makes the back button visible
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (backButton != null) {
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    @Override
    protected int getLayoutId() {
        return R.layout.vip_activity_beta_test_4;
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * Logs PurchasePro_ack_ok only for response code 0 (OK); any other acknowledgement result logs
     * nothing.
     */
    private AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                FirebaseUtil.logEvent(getContext(), "PurchasePro_ack_ok");
            }
        }
    };

    /**
     * Receives purchase updates from BillingManager while this screen is registered; only an OK
     * result with at least one purchase changes state.
     */
    private BillingManager.BillingListener purchasesListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            // A null result or list is treated as a failure; the failure event carries the
            // response code only when a result exists.
            if (result == null || list == null) {
                if (result != null) {
                    Bundle b = new Bundle();
                    b.putInt("response", result.getResponseCode() );
                    FirebaseUtil.sendEvent(getContext(),"PurchasePro_fail", b);
                }
                return;
            }

            Log.i(BillingManager.TAG, "mPurchasesListener, result / purchases = "
                    + result.getResponseCode() + " / " + list);

            // 0: OK
            if (result.getResponseCode() == 0) {
                // An OK result with an empty list falls through and does nothing, so the screen
                // stays open.
                if (list.size() > 0) {
                    PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit()
                            .putInt("key_int_is_vip", 1)
                            .apply();
                    // finish only schedules the close, so the analytics, upload and
                    // acknowledgement below still run in this call.
                    setResult(Activity.RESULT_OK);
                    finish();

                    // success event
                    FirebaseUtil.logEvent(getContext(),"PurchasePro_success");
                    if (list.size() > 0) {
                        if (billingManager != null) {
                            billingManager.logFacebookPurchase(SkuPriceCache.getSkuDetails(list.get(0).getSku()));
                            billingManager.logFacebookSubscribe(SkuPriceCache.getSkuDetails(list.get(0).getSku()));
                        }
                    }

                    {
                        // source path
                        if ("Mp3DetailView".equals(mActivityFrom) ||
                                "ResultActivity".equals(mActivityFrom) ||
                                "RecordDetailsActivity".equals(mActivityFrom)) {
                            FirebaseUtil.logEvent(getContext(), "pro_suc_noises");
                        } else if ("SleepingFragment".equals(mActivityFrom) ||
                                "EditableNoteDetailView".equals(mActivityFrom)) {
                            FirebaseUtil.logEvent(getContext(), "pro_suc_notes");
                        } else if ("RecordFragment2".equals(mActivityFrom)) {
                            FirebaseUtil.logEvent(getContext(), "pro_suc_backup");
                        } else if ("SoundSettingChoose".equals(mActivityFrom) ||
                                MusicsFragment.TAG.equals(mActivityFrom)) {
                            FirebaseUtil.logEvent(getContext(), "pro_suc_music");
                        } else if ("v1_sleep_pro_buy".equals(mActivityFrom)) {
                            FirebaseUtil.logEvent(getContext(), "pro_suc_sleep_icon");
                        } else if (mActivityFrom == null) {
                            FirebaseUtil.logEvent(getContext(), "pro_suc_pay1_long");
                        }
                    }


                    {
                        // Hands the retrying upload to ThreadPoolUtil so the ten-second sleeps in
                        // postPurchaseWithRetry are not spent in this callback.
                        ThreadPoolUtil.executeSingleThread("http://cdn.example/trade/verify", () -> postPurchaseWithRetry(list));
                        if (billingManager != null) {
                            // Acknowledges the purchases right after queuing the upload, without
                            // waiting for its result.
                            billingManager.acknowledgePurchases(list, ackListener);
                        }
                    }
                }
            }
        }

        // posts the purchases, retrying up to 6 times with 10 seconds between tries
        private void postPurchaseWithRetry(List<Purchase> purchases) {
            // The first post happens before the loop; any status other than 200 starts the
            // retries.
            int code = ApiHelper.postPurchaseCodeWithMusic(getContext(), purchases, "suc_pay1");
            int curRetry = 0;
            while (code != 200) {
                ++curRetry;
                // Example: with every post failing, retries 1 to 6 each sleep 10 s and post again,
                // then curRetry reaches 7 and the loop stops, giving 7 posts and about 60 s of
                // sleeping in total; a 200 at any point ends the loop early.
                if (curRetry > 6) {
                    break;
                }
                Log.i(BillingManager.TAG, "mPurchasesListener, curRetry " + curRetry);
                ThreadUtil.sleepQuietly(10 * 1000L);
                code = ApiHelper.postPurchaseCodeWithMusic(getContext(), purchases, "suc_pay1");
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back stores the hidden recommendation flag in VipPrefs before closing, while buy and
            // restore log their continue or restore events only when that recommendation was
            // shown.
            if (v == backButton) {
                VipPrefs.hideVipRecommend();
                closeActivity();

            } else if (v == buyContainer) {
                FirebaseUtil.logEvent(getContext(), "PurchasePro_btnPurchase");
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getContext(), "v1_pay_1_continue");
                }
                handleBuyClick();
                // trackPurchaseSource logs the click source after the buy handling starts.
                trackPurchaseSource();
            } else if (v == restoreView) {
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getContext(), "v1_pay_1_restore");
                }
                // The restore callback closes this screen, so a completed restore leaves the
                // offer.
                if (restoreController == null) {
                    restoreController = new PurchaseRestoreController(context);
                    restoreController.setCallback(() -> closeActivity());
                }
                restoreController.restorePurchases();
            }
        }

        private void closeActivity() {
            finish();
        }
    };

    /**
     * When the SKU cache is empty, asks BillingManager to load details and report to
     * skuDetailsListener; otherwise calls skuDetailsListener.onError directly, since onError is
     * the step that launches the billing flow.
     */
    private void handleBuyClick() {
        int skuDetailsCount = SkuPriceCache.getCacheSize();
        Log.i(TAG, "handleBuyClick, getSkuDetailsCount = " + skuDetailsCount);

        if (SkuPriceCache.isCacheEmpty()) {
            BillingManager bm = BillingManager.getInstance(getContext());
            bm.loadSkuDetails(skuDetailsListener);
        } else {
            skuDetailsListener.onError();
        }
    }

    /**
     * onStart shows the loading dialog and onError dismisses it, so the dialog spans a details
     * load; the null checks cover a call before initLoadingDialog has run.
     */
    private TaskListener skuDetailsListener = new TaskListener() {
        @Override
        public void onStart() {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }

        @Override
        public void onSuccess() {
        }

        // Runs both after a details load and straight from handleBuyClick; it decides from the
        // cache alone, launching the flow when any details are cached and showing a not-supported
        // toast when the cache is still empty.
        @Override
        public void onError() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            int skuDetailsCount = SkuPriceCache.getCacheSize();
            Log.i(TAG, "mOnQuerySkuDetails, onPostRun, getSkuDetailsCount = " + skuDetailsCount);
            if (!SkuPriceCache.isCacheEmpty()) {
                launchBillingFlow(skuId);
            } else {
                String msg = getContext().getResources()
                        .getString(R.string.vip_activity_not_support_billing);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Maps mActivityFrom to a purchase-click event; a null or unlisted source logs nothing.
     */
    private void trackPurchaseSource() {
        if (mActivityFrom != null) {
            if (mActivityFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getContext(), "purchase_records_icon");
            } else if (mActivityFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getContext(), "purchase_records_viewmore");
            } else if (mActivityFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getContext(), "purchase_records_backup");
            } else if (mActivityFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getContext(), "purchase_Calendar");
            } else if (mActivityFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getContext(), "purchase_lullabies");
            } else if (mActivityFrom.equals("ResultActivity") ||
                    mActivityFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getContext(), "purchase_noise");
            } else if (mActivityFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getContext(), "purchase_Sleeping_Notes");
            } else if (mActivityFrom.equals("VipDetailsActivity")) {
                FirebaseUtil.logEvent(getContext(), "purchase_Vip_Record_Details");
            } else if (mActivityFrom.equals("v1_sleep_pro_buy")) {
                FirebaseUtil.logEvent(getContext(), "v1_sleep_pro_buy");
            } else if (mActivityFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getContext(), "v1_records_noise_probuy");
            } else if (mActivityFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getContext(), "v1_records_notes_probuy");
            }
        }
    }

    /**
     * skuId ends as weekly_4.99; the vip_sku remote-config value is read but only logged, and the
     * yearly SKU assigned first is overwritten before use.
     */
    private void updatePrice() {
        prepareSkuDetails();

        String vipSku = FirebaseRemoteConfig.getInstance().getString("vip_sku");

        skuId = "year_39.99_20210106";
        LogUtil.logVerbose(TAG, "onPrepare, vip_sku = " + vipSku);

        String parsedPeriod = getContext().getString(R.string.vip_detail_activity_billed_weekly);

        // default weekly 4.99
        skuId = "weekly_4.99";
        String p = getString(R.string.per_week);
        String skuPrice = SkuPriceCache.getSkuPrice(skuId);
        // First shows the cached price string, then replaces it below with a value built from the
        // SKU details when those are cached.
        priceText.setText(skuPrice + p + ", " + parsedPeriod);

        SkuDetails sd = SkuPriceCache.getSkuDetails(skuId);
        if (sd != null) {
            long priceAmount = sd.getPriceAmountMicros();
            String priceCurrencyCode = sd.getPriceCurrencyCode();

            // Example: a priceAmountMicros of 4990000 divided by 1000000f gives 4.99, so the text
            // reads the currency code, a space and 4.99, followed by the per-week and
            // billing-period strings.
            String sPrice = priceCurrencyCode + " " + priceAmount/1000000f;
            priceText.setText(sPrice + p + ", " + parsedPeriod);
        }

    }

    /**
     * The listener is added before initBilling so purchase updates delivered once billing starts
     * reach this screen.
     */
    private void initBilling() {
        billingManager = BillingManager.getInstance(context);
        billingManager.addBillingListener(purchasesListener);
        Log.i(TAG, "initBilling, isReady = " + billingManager.isReady());
        billingManager.initBilling();
    }

    /**
     * Builds an indeterminate progress dialog that the user cannot cancel; it is shown and
     * dismissed only by skuDetailsListener.
     */
    private void initLoadingDialog() {
        getActivity();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.progress(true, 0);
        builder.content(R.string.record_fragment_loading);
        builder.cancelable(false);
        loadingDialog = builder.build();
    }

    private void prepareSkuDetails() {
        getString(R.string.percent_month);
        SkuPriceCache.isCacheEmpty();
    }

    @Override
    protected void loadData() {
    }

    /**
     * Uses the cached details for sku; response code 7 means the item is already owned, which is
     * handled like a completed purchase, but without the upload or acknowledgement done in
     * purchasesListener.
     */
    private void launchBillingFlow(String sku) {
        BillingManager bm = billingManager;

        getActivity();

        SkuDetails skuDetails = SkuPriceCache.getSkuDetails(sku);

        BillingResult result = bm.launchBillingFlow(this, skuDetails);
        if (result != null) {
            Log.i(BillingManager.TAG, "launchBillingFlow, skuId = " + sku
                    + ", res = " + result.getResponseCode());

            // 7: ITEM_ALREADY_OWNED
            if (result.getResponseCode() == 7) {
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putInt("key_int_is_vip", 1)
                        .apply();
                setResult(Activity.RESULT_OK);
                finish();

                FirebaseUtil.logEvent(getContext(),"PurchasePro_success");
            }
        }
    }

    /**
     * Reads page_from and logs an impression event for known sources; VipDetailsActivity and
     * v1_sleep_pro_buy only have purchase-click events, not impression ones.
     */
    @Override
    protected void handleIntent(Intent intent) {
        mActivityFrom = intent.getStringExtra("page_from");
        Log.i(TAG, "initIntent, mActivityFrom = " + mActivityFrom);

        if (mActivityFrom != null) {
            if (mActivityFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getContext(), "Proshow_records_icon");
            } else if (mActivityFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getContext(), "Proshow_records_viewmore");
            } else if (mActivityFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getContext(), "Proshow_records_backup");
            } else if (mActivityFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getContext(), "Proshow_Calendar");
            } else if (mActivityFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getContext(), "Proshow_lullabies");
            } else if (mActivityFrom.equals("ResultActivity") ||
            mActivityFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getContext(), "Proshow_noise");
            } else if (mActivityFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getContext(), "Proshow_Sleeping_Notes");
            } else if (mActivityFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getContext(), "v1_records_noise_propgshow");
            } else if (mActivityFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getContext(), "v1_records_notes_propgshow");
            }
        }
    }

    /**
     * priceText must be found before updatePrice writes to it, and the views used by bindListeners
     * must be found before that method runs.
     */
    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        backButton = (View)findViewById(R.id.back_image);
        backButton.setVisibility(View.GONE);
        StatusBarUtils.setStatusMargin(titleBar);

        ImageLoader.loadRounded((ImageView) findViewById(R.id.review_image_1),
                R.drawable.musics_album_fragment_cover_sleep_well, R.drawable.shape_music_place, 16);

        ImageLoader.loadRounded((ImageView) findViewById(R.id.review_image_2),
                R.drawable.musics_album_activity_cover_affirmations, R.drawable.shape_music_place, 16);

        ImageLoader.loadRounded((ImageView) findViewById(R.id.review_image_3),
                R.drawable.cover_waterfall, R.drawable.shape_music_place, 16);

        // price & currency
        buyContainer = (View)findViewById(R.id.buy_container);
        restoreView = (View)findViewById(R.id.restore_purchase_tv);
        TextView redPercentTxt = (TextView)findViewById(R.id.red_flag_medium_txt);
        priceText = (TextView)findViewById(R.id.beta_price_text);

        // Runs before initBilling, so the price comes only from what SkuPriceCache already holds.
        updatePrice();

        initBilling();

        bindListenersNoop();

        initLoadingDialog();

        // impression event
        FirebaseUtil.logEvent(getContext(), "PurchasePro_Show");
    }

    private void bindListenersNoop() {
    }

    /**
     * Binds all three clickable views to one listener that tells them apart by identity.
     */
    @Override
    protected void bindListeners() {
        buyContainer.setOnClickListener(clickListener);
        restoreView.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    /**
     * The remote-config delay goes through MathUtil.clampLong with bounds 0 and 100; for example,
     * a value of 5 posts message 1 after 5000 ms.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // delay in seconds, from remote config, before the back button shows
        long vipCloseDelaySeconds = MathUtil.clampLong(
                FirebaseRemoteConfig.getInstance().getLong("vip_close_delay_time"), 0L, 100L);
        if (!closeScheduled) {
            closeScheduled = true;
            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, vipCloseDelaySeconds * 1000L);
        }
    }

    /**
     * Consumes the back-key press so the hardware back key never closes the screen; leaving is
     * only through the back button, a purchase or a restore.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters from BillingManager and clears the pending handler messages so that neither a
     * late purchase update nor the delayed back-button message reaches this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ackListener = null;

        if (billingManager != null) {
            billingManager.removeBillingListener(purchasesListener);
            billingManager = null;
        }

        purchasesListener = null;

        if (restoreController != null) {
            restoreController.release();
            restoreController = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns the application context, which outlives this activity; the preferences, toasts,
     * analytics and background upload all use it, including calls made after finish.
     */
    private Context getContext() {
        return getApplicationContext();
    }
}

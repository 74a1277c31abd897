/*
 * Shows a subscription screen with week, month and year plans, starts a billing purchase for the
 * chosen plan, and records analytics events tagged by the screen that opened it. initViews finds
 * the views, preselects the year plan, registers mPurchasesListener with the shared BillingManager
 * and builds the loading dialog, while bindListeners sends every tap to mClickListener. A plan or
 * buy tap calls queryProductDetails, which either loads SKU details into SkuPriceCache through
 * mOnQuerySkuDetails or, when the cache already has entries, goes straight to that listener's
 * onError branch, where the billing flow for mSelectedSkuId is launched. A successful purchase
 * sets the key_int_is_vip preference, finishes with RESULT_OK, uploads the purchases with retries
 * and acknowledges them; onDestroy unregisters the listener.
 */
package com.evdavan.aio.vip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import app.analytics.FirebaseUtil;
import app.task.TaskListener;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import util.android.view.ScreenUtil;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.common.view.convenientbanner.ConvenientBanner;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.MusicsFragment;
import com.evdavan.aio.vip.adapter.VipBannerAdapter;

import java.net.HttpURLConnection;
import java.util.List;

public class NoiseVipActivity extends BaseActivity<BasePresenter> {

    private static final String TAG = "VipActivity";
    private ConvenientBanner mBanner;
    private View mWeekLayout;
    private View mMonthLayout;
    private View mYearLayout;
    private TextView mWeekPrice;
    private TextView mAnnualWeekPrice;
    private TextView mMonthlyWeekPrice;
    private View mBuyContainer;
    private View mRestoreTv;
    private View mBackButton;
    private MaterialDialog mLoadingDialog;
    private String mPageFrom;
    private BillingManager mBillingHelper;
    /**
     * Starting plan id; selectYearPlan replaces it with the year plan during initViews, and each
     * plan tap replaces it again. It is the key looked up in SkuPriceCache when billing is
     * launched.
     */
    private String mSelectedSkuId = "month_14.99_20210106";
    /**
     * Only an OK acknowledgement logs an event; any other response code is passed over here.
     */
    private AcknowledgePurchaseResponseListener mOnAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_ack_ok");
            }
        }
    };
    /**
     * Receives purchase updates from BillingManager once initBilling registers it. A result with a
     * list goes to the success check, a result with a null list is logged as a failure carrying
     * the response code, and a null result does nothing.
     */
    private BillingManager.BillingListener mPurchasesListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            if (billingResult != null && purchases != null) {
                Log.i(BillingManager.TAG, "mPurchasesListener, result / purchases = " + billingResult.getResponseCode() +
                        " / " + purchases.size());
                // Only an OK result with at least one purchase counts as success; an OK result
                // with an empty list, or a non-OK result that comes with a list, does nothing at
                // all, not even the failure event.
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases.size() > 0) {
                    // The VIP flag is written before finishing; apply updates the in-memory
                    // preferences at once and writes to disk in the background.
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().
                            putInt("key_int_is_vip", 1).apply();
                    // finish only schedules the close, so the logging, upload and acknowledgement
                    // below still run within this callback.
                    setResult(Activity.RESULT_OK);
                    finish();
                    FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");
                    if (purchases.size() > 0 && mBillingHelper != null) {
                        // Only the first purchase's SKU is reported, even when the list holds
                        // several purchases.
                        mBillingHelper.logFacebookPurchase(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                        mBillingHelper.logFacebookSubscribe(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                    }
                    // Maps the entry screen to a success event; a null source logs pro_suc_pay1,
                    // and sources that are not listed log nothing extra.
                    if ("Mp3DetailView".equals(mPageFrom) || "ResultActivity".equals(mPageFrom)
                            || "RecordDetailsActivity".equals(mPageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_noises");
                    } else if ("SleepingFragment".equals(mPageFrom) || "EditableNoteDetailView".equals(mPageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_notes");
                    } else if ("RecordFragment2".equals(mPageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_backup");
                    } else if ("SoundSettingChoose".equals(mPageFrom) || MusicsFragment.TAG.equals(mPageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_music");
                    } else if("v1_sleep_pro_buy".equals(mPageFrom)){
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_sleep_icon");
                    }else if (mPageFrom == null){
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_pay1");
                    }

                    // 上报购买结果，失败时最多重试 6 次，每次间隔 10 秒
                    ThreadPoolUtil.executeSingleThread("http://purchase-api.example/trade/verify", () -> {
                        // Runs on the pool's single thread, away from the UI thread. Worked case:
                        // if the first post and all six retries fail, that is seven attempts with
                        // about 60 seconds of sleeps between them, after which the upload is given
                        // up.
                        int code = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), purchases, "suc_noise");
                        int curRetry = 0;
                        while (curRetry < 6
                                && code != HttpURLConnection.HTTP_OK) {
                            // The pre-increment both counts the retry and logs its number, 1
                            // through 6.
                            Log.i(BillingManager.TAG, "mPurchasesListener, curRetry " + (++curRetry));
                            ThreadUtil.sleepQuietly(10000L);
                            code = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), purchases, "suc_noise");
                        }
                    });
                    // Acknowledgement is requested right after the upload is scheduled, without
                    // waiting for the upload to succeed.
                    if (mBillingHelper != null) {
                        mBillingHelper.acknowledgePurchases(purchases, mOnAcknowledgePurchaseResponseListener);
                    }
                }
            } else if (billingResult != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("response", billingResult.getResponseCode());
                FirebaseUtil.sendEvent(getAppContext(), "PurchasePro_fail", bundle);
            }
        }
    };
    /**
     * One handler for all tappable views, which tells them apart by comparing identity with the
     * stored view fields.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        private void finishActivity() {
            finish();
        }

        @Override
        public void onClick(View v) {
            if (v == mBackButton) {
                finishActivity();
            } else if (v == mWeekLayout) {
                // A plan tap both selects the plan and starts the purchase at once, with no
                // separate confirm step; exactly one of the three layouts is left selected.
                mSelectedSkuId = "week_9.99_20210106";
                mWeekLayout.setSelected(true);
                mMonthLayout.setSelected(false);
                mYearLayout.setSelected(false);
                FirebaseUtil.logEvent(getAppContext(), "v1_noise_pro_buy");
                queryProductDetails();
                logPurchaseSource();
            } else if (v == mMonthLayout) {
                mSelectedSkuId = "month_14.99_20210106";
                mMonthLayout.setSelected(true);
                mWeekLayout.setSelected(false);
                mYearLayout.setSelected(false);
                FirebaseUtil.logEvent(getAppContext(), "v1_noise_pro_buy");
                queryProductDetails();
                logPurchaseSource();
            } else if (v == mYearLayout) {
                mSelectedSkuId = "year_39.99_20210106";
                mMonthLayout.setSelected(false);
                mWeekLayout.setSelected(false);
                mYearLayout.setSelected(true);
                FirebaseUtil.logEvent(getAppContext(), "v1_noise_pro_buy");
                queryProductDetails();
                logPurchaseSource();
            } else if (v == mBuyContainer || v == rippleContainer) {
                FirebaseUtil.logEvent(getAppContext(), "v1_noise_pro_buy");
                queryProductDetails();
                logPurchaseSource();
            } else if (v == mRestoreTv) {
                FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_restore");
                // Created on the first restore tap and reused after that; its callback closes this
                // screen once a restore succeeds and the user presses OK.
                if (mRestoreController == null) {
                    mRestoreController = new PurchaseRestoreController(context);
                    mRestoreController.setCallback(() -> finishActivity());
                }
                mRestoreController.restorePurchases();
            }
        }
    };
    private View rippleContainer;
    private PurchaseRestoreController mRestoreController;
    /**
     * Continuation for the SKU load. onStart shows the blocking loading dialog and onSuccess does
     * nothing. onError hides the dialog, then launches billing if the cache has entries and shows
     * a not-supported toast if it does not. queryProductDetails also calls onError directly when
     * the cache is already filled.
     */
    private TaskListener mOnQuerySkuDetails = new TaskListener() {
        @Override
        public void onStart() {
            if (mLoadingDialog != null) {
                mLoadingDialog.show();
            }
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onError() {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            Log.i(TAG, "mOnQuerySkuDetails, onPostRun, getSkuDetailsCount = " +
                    SkuPriceCache.getCacheSize());
            // The cache only has to be non-empty; it does not have to contain mSelectedSkuId
            // itself.
            if (!SkuPriceCache.isCacheEmpty()) {
                launchBillingFlow(mSelectedSkuId);
            } else {
                String tips = getAppContext().getResources().getString(R.string.vip_activity_not_support_billing);
                Toast.makeText(getAppContext(), tips, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.noise_vip_activity;
    }

    @Override
    protected void initViews() {
        StatusBarUtils.setStatusMargin(findViewById(R.id.title_bar));
        mBanner = findViewById(R.id.banner);
        mWeekLayout = findViewById(R.id.week_layout);
        mMonthLayout = findViewById(R.id.month_layout);
        mYearLayout = findViewById(R.id.year_layout);
        mWeekPrice = (TextView) findViewById(R.id.week_price);
        mAnnualWeekPrice = (TextView) findViewById(R.id.annual_week_price);
        mMonthlyWeekPrice = (TextView) findViewById(R.id.monthly_week_price);
        mBuyContainer = findViewById(R.id.buy_container);
        mRestoreTv = findViewById(R.id.restore_purchase_tv);
        mBackButton = findViewById(R.id.back_iv);
        rippleContainer = findViewById(R.id.ripple_container);
        // The price views must be found before selectYearPlan writes their text. The loading
        // dialog is built last, so onStart's null check covers an early call.
        selectYearPlan();
        initBilling();
        initScrollLayout();
        initBanner();
        // Only builds the dialog; mOnQuerySkuDetails.onStart shows it later.
        showLoadingDialog();
        FirebaseUtil.logEvent(getAppContext(), "v1_noise_proshow");
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void handleIntent(Intent intent) {
        // page_from names the screen that opened this one. It is also used later for purchase and
        // success events; when it is null, no show event is logged.
        mPageFrom = intent.getStringExtra("page_from");
        Log.i(TAG, "initIntent, mActivityFrom = " + mPageFrom);
        if (mPageFrom != null) {
            if (mPageFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_icon");
            } else if (mPageFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_viewmore");
            } else if (mPageFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_backup");
            } else if (mPageFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Calendar");
            } else if (mPageFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_lullabies");
            } else if (mPageFrom.equals("ResultActivity") || mPageFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_noise");
            } else if (mPageFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Sleeping_Notes");
            } else if (mPageFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_noise_propgshow");
            } else if (mPageFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_notes_propgshow");
            }
        }

    }

    @Override
    protected void bindListeners() {
        mBuyContainer.setOnClickListener(mClickListener);
        mRestoreTv.setOnClickListener(mClickListener);
        mWeekLayout.setOnClickListener(mClickListener);
        mMonthLayout.setOnClickListener(mClickListener);
        mYearLayout.setOnClickListener(mClickListener);
        mBackButton.setOnClickListener(mClickListener);
        rippleContainer.setOnClickListener(mClickListener);
    }

    /**
     * Uses the cache as a gate: an empty SkuPriceCache starts a load through the shared
     * BillingManager, otherwise the purchase goes ahead at once through onError.
     */
    private void queryProductDetails() {  //查询购买的信息——点击购买时，查询产品详细信息
        Log.i(TAG, "handleBuyClick, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
        if (SkuPriceCache.isCacheEmpty()) {
            BillingManager.getInstance(getAppContext()).loadSkuDetails(mOnQuerySkuDetails);
        } else {
            mOnQuerySkuDetails.onError();
        }
    }

    @Override
    protected void onDestroy() {
        // The BillingManager instance comes from getInstance and is shared, so the listener is
        // removed from it before this activity drops its own references.
        super.onDestroy();
        mOnAcknowledgePurchaseResponseListener = null;
        if (mBillingHelper != null) {
            mBillingHelper.removeBillingListener(mPurchasesListener);
            mBillingHelper = null;
        }
        mPurchasesListener = null;
        if (mRestoreController != null) {
            mRestoreController.release();
            mRestoreController = null;
        }
    }

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Logs the purchase-attempt event for the entry screen. It runs on every plan or buy tap, so
     * repeated taps log it again each time.
     */
    private void logPurchaseSource() {
        if (mPageFrom != null) {
            if (mPageFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_icon");
            } else if (mPageFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_viewmore");
            } else if (mPageFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_backup");
            } else if (mPageFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Calendar");
            } else if (mPageFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_lullabies");
            } else if (mPageFrom.equals("ResultActivity") || mPageFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_noise");
            } else if (mPageFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Sleeping_Notes");
            } else if (mPageFrom.equals("VipDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Vip_Record_Details");
            } else if (mPageFrom.equals("v1_sleep_pro_buy")){
                FirebaseUtil.logEvent(getAppContext(), "v1_sleep_pro_buy");
            } else if (mPageFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_noise_probuy");
            }else if (mPageFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_notes_probuy");
            }
        }
    }

    /**
     * Prices are written before the selection is made, so the labels show the defaults or cached
     * prices from the start; the year plan is the first choice.
     */
    private void selectYearPlan() {
        updatePriceLabels();
        mSelectedSkuId = "year_39.99_20210106";
        mYearLayout.setSelected(true);
    }

    //轮播图设置和初始化
    private void initBanner() {
        VipBannerAdapter adapter = new VipBannerAdapter(context);
        mBanner.setPages(adapter, adapter.loadBannerItems());
        mBanner.startTurning();
    }

    private void initBilling() {  //BillingManager add，init
        mBillingHelper = BillingManager.getInstance(context);
        mBillingHelper.addBillingListener(mPurchasesListener);
        Log.i(TAG, "initBilling, isReady = " + mBillingHelper.isReady());
        mBillingHelper.initBilling();
    }

    private void showLoadingDialog() {
        getActivity();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.progress(true, 0);
        builder.content(R.string.record_fragment_loading);
        builder.cancelable(false);
        mLoadingDialog = builder.build();
    }

    private void initScrollLayout() {
        NestedScrollView scrollView = findViewById(R.id.scroll_view);
        View scrollPanel = findViewById(R.id.scroll_container);
        LinearLayout skuLayout = findViewById(R.id.sku_layout);
        // Posting waits until after layout, when getHeight returns measured sizes instead of 0.
        scrollView.post(() -> adjustSkuLayout(scrollView, scrollPanel, skuLayout));

    }

    /**
     * Writes fixed dollar fallback labels first, then overwrites each label whose plan has details
     * in SkuPriceCache, using that plan's currency code.
     */
    @SuppressLint("SetTextI18n")
    private void updatePriceLabels() {
        mWeekPrice.setText("$9.99/Week");
        mMonthlyWeekPrice.setText("$3.75/Week，$14.99/Month");
        mAnnualWeekPrice.setText("$0.77/Week，$39.99/Year");
        if (!SkuPriceCache.isCacheEmpty()) {
            SkuDetails week = SkuPriceCache.getSkuDetails("week_9.99_20210106");
            if (week != null) {
                String weekCurrency = week.getPriceCurrencyCode();
                // Billing prices come in micros: 9,990,000 / 1,000,000 gives 9.99. Dividing by a
                // float keeps the fraction, which integer division would drop.
                double weekPrice = week.getPriceAmountMicros() / 1000000F;
                String priceFormat = String.format(getString(R.string.vip_activity_week_price), weekCurrency, String.format("%.2f", weekPrice));
                mWeekPrice.setText(priceFormat);
            }

            SkuDetails month = SkuPriceCache.getSkuDetails("month_14.99_20210106");
            if (month != null) {
                // The trailing space keeps the currency code apart from the amount in the
                // formatted text.
                String monthCurrency = month.getPriceCurrencyCode() + " ";
                double monthPrice = month.getPriceAmountMicros() / 1000000F;
                String monthPriceFormat = String.format(getString(R.string.vip_activity_week_month_price), monthCurrency,
                        String.format("%.2f", monthPrice / 4),
                        monthCurrency, String.format("%.2f", monthPrice));
                mMonthlyWeekPrice.setText(monthPriceFormat);
            }

            SkuDetails year = SkuPriceCache.getSkuDetails("year_39.99_20210106");
            if (year != null) {
                String yearCurrency = year.getPriceCurrencyCode() + " ";
                double yearPrice = year.getPriceAmountMicros() / 1000000F;
                String priceFormat = String.format(getString(R.string.vip_activity_week_year_price), yearCurrency,
                        String.format("%.2f", yearPrice / 52),
                        yearCurrency, String.format("%.2f", yearPrice));
                mAnnualWeekPrice.setText(priceFormat);
            }
        }
    }

    /**
     * Makes the SKU block fill leftover screen space. Example: a 1800 px scroll view, a 1500 px
     * panel and a 400 px SKU layout give 1800 - 1500 + 400 = 700 px, taking up the 300 px gap.
     * When the panel already fills or overflows the view, only a 33 dp top margin is added.
     */
    private void adjustSkuLayout(NestedScrollView scrollView, View scrollPanel, LinearLayout
            skuLayout) {
        int scrollHeight = scrollView.getHeight();
        int panelHeight = scrollPanel.getHeight();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) skuLayout.getLayoutParams();
        if (panelHeight < scrollHeight) {
            layoutParams.height = scrollHeight - panelHeight + skuLayout.getHeight();
        } else {
            layoutParams.topMargin = ScreenUtil.dpToPx(context, 33);
        }
        skuLayout.setLayoutParams(layoutParams);
    }

    /**
     * Starts the purchase using the cached details for skuId, and a null result is skipped.
     * ITEM_ALREADY_OWNED is treated like a success: the VIP flag is set and the screen closes with
     * RESULT_OK, but no upload or acknowledgement is done on this path.
     */
    private void launchBillingFlow(String skuId) {
        BillingManager billingManager = mBillingHelper;
        getActivity();
        BillingResult res = billingManager.launchBillingFlow(this,
                SkuPriceCache.getSkuDetails(skuId));
        if (res != null) {
            Log.i(BillingManager.TAG, "launchBillingFlow, skuId = " + skuId + ", res = " + res.getResponseCode());
            if (res.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().
                        putInt("key_int_is_vip", 1).apply();
                setResult(Activity.RESULT_OK);
                finish();
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");
            }
        }
    }

}

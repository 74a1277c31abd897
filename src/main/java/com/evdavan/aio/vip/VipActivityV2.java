/*
 * Runs the subscription screen that offers week, month and year plans and handles buying them
 * through BillingManager. Prices come from SkuPriceCache; fixed fallback text is shown until
 * cached SKU details overwrite it. A plan tap stores its id in selectedSku and calls
 * handleBuyClick, which either loads SKU details (showing the loading dialog) or goes straight to
 * launchBillingFlow through querySkuDetailsListener.onError. Purchase results arrive in
 * purchasesListener, registered on the shared BillingManager in initBilling and removed in
 * onDestroy. On success it writes key_int_is_vip, finishes, posts the purchases to the server with
 * retries and acknowledges them.
 */
package com.evdavan.aio.vip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.common.view.convenientbanner.ConvenientBanner;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.view.TitleBar;
import com.evdavan.aio.vip.adapter.VipBannerAdapter;

import app.sleep.util.VipPrefs;
import app.common.SpanUtils;
import app.task.TaskListener;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;
import app.math.MathUtil;
import app.analytics.FirebaseUtil;

import java.util.List;

import util.android.view.ScreenUtil;

public class VipActivityV2 extends BaseActivity<BasePresenter> {
    /**
     * Read from the vip_sku extra; onPostCreate uses 200 to 207 to pick the visible plans, and 200
     * also adds a separate success event.
     */
    private int vipSku = 0;
    private View weekLayout;
    private View monthLayout;
    private View yearBgLayout;
    private View yearContainer;
    private View yearLayout;
    private View buyContainer;
    private View restorePurchaseView;
    private View backView;
    private TextView weekPriceText;
    private TextView monthPriceText;
    private TextView perWeekText;
    private TextView perMonthText;
    private TextView yearPriceText;
    private TextView perYearText;
    private TextView yearSaveText;
    private TitleBar titleBar;
    /**
     * Set on the first onResume, so the delayed close-button message is posted once per activity
     * instance, not on every resume.
     */
    private boolean closeButtonScheduled;
    private BillingManager billingManager;
    private PurchaseRestoreController restoreController;
    private String activityFrom;
    private String purchaseFrom;
    private View offContainer;
    private TextView offTextView;
    private TextView yearToWeekText;
    private TextView monthToWeekText;
    private ImageView yearCheckImg;
    private ImageView monthCheckImg;
    private ImageView weekCheckImg;
    private MaterialDialog loadingDialog;
    private ConvenientBanner banner;
    /**
     * This month default is replaced by the year SKU in initDefaultSelection during initViews, so
     * the year plan is what the buy button buys unless a plan is tapped.
     */
    private String selectedSku = "month_14.99_20210106";
    // shows the close button of the title bar once the delay has passed
    private Handler handler = new Handler() {
        // Only message 1 is handled; the null checks cover a message arriving before initViews has
        // found the title bar.
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                if (titleBar != null && titleBar.getLeftImg() != null) {
                    titleBar.getLeftImg().setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Receives the acknowledgement result for purchases from purchasesListener; only an OK result
     * is logged, and failures are silent.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_ack_ok");
            }
        }
    };
    /**
     * Registered on the shared BillingManager in initBilling, so this callback is how completed
     * purchases reach this screen.
     */
    private BillingManager.BillingListener purchasesListener = new BillingManager.BillingListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Only a null result or null list reaches the failure event below; a non-OK code with
            // a list present, or OK with an empty list, logs nothing.
            if (billingResult != null && list != null) {
                Log.i(BillingManager.TAG, "mPurchasesListener, result / purchases = " + String.valueOf(billingResult.getResponseCode()) + " / " + list.size());

                if (billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK && list.size() > 0) {
                    // The VIP flag is written before finish() so whatever screen resumes next
                    // already sees the subscription; finish() does not stop the rest of this
                    // method.
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putInt("key_int_is_vip", 1).apply();
                    setResult(RESULT_OK);
                    finish();
                    FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");
                    // Both events use the cached details of the first purchase's SKU only, even
                    // when the list holds several purchases.
                    if (list.size() > 0 && billingManager != null) {
                        billingManager.logFacebookPurchase(SkuPriceCache.getSkuDetails(list.get(0).getSku()));
                        billingManager.logFacebookSubscribe(SkuPriceCache.getSkuDetails(list.get(0).getSku()));
                    }

                    if (vipSku == 200) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_pay1_v2");
                    }

                    String verifyUrl = "http://api.example/trade/verify";
                    // verifies the purchases with the server, retrying up to 6 times
                    ThreadPoolUtil.executeSingleThread(verifyUrl, () -> {
                        // Trace: the first post runs, then each non-200 result sleeps 10 s and
                        // retries while curRetry++ < 6, so at most 7 posts and about 60 s of
                        // sleeping before giving up.
                        int curRetry = 0;
                        int result = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), list, purchaseFrom);
                        while (result != 200 && curRetry++ < 6) {
                            Log.i(BillingManager.TAG, "mPurchasesListener, curRetry " + curRetry);
                            ThreadUtil.sleepQuietly(10000L);
                            result = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), list, purchaseFrom);
                        }
                    });

                    // Acknowledgement runs right away on this thread and does not wait for the
                    // server verification loop above.
                    if (billingManager != null) {
                        billingManager.acknowledgePurchases(list, acknowledgeListener);
                    }
                }
            } else {
                if (billingResult != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("response", billingResult.getResponseCode());
                    FirebaseUtil.sendEvent(getAppContext(), "PurchasePro_fail", bundle);
                }
            }
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back hides the recommendation through VipPrefs before closing; this view and the
            // purchase paths close the screen, since onKeyDown consumes the hardware back key.
            if (view == backView) {
                VipPrefs.hideVipRecommend();
                finish();

            } else if (view == weekLayout) {
                // Each plan tap sets the SKU and selection and then starts the purchase at once,
                // so picking a plan and buying are one tap.
                selectedSku = "week_9.99_20210106";
                updateSelection(1);
                offContainer.setVisibility(View.INVISIBLE);
                // 1 week choose
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_week");
                }
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_WeeklyClick");
                handleBuyClick();
                logPurchaseSource();

            } else if (view == monthLayout) {
                selectedSku = "month_14.99_20210106";
                updateSelection(2);
                // 1 month choose
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_months");
                }
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_MonthlyClick");
                handleBuyClick();
                logPurchaseSource();

            } else if (view == yearLayout) {
                selectedSku = "year_39.99_20210106";
                updateSelection(3);
                // 1 year selected
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_year");
                }
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_YearlyClick");
                handleBuyClick();
                logPurchaseSource();

            } else if (view == buyContainer) {
                // Buys whatever selectedSku holds: the year SKU from initDefaultSelection, or the
                // last tapped plan.
                FirebaseUtil.logEvent(getAppContext(),"PurchasePro_btnPurchase");
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(),"v1_pay_1_continue");
                }
                handleBuyClick();
                logPurchaseSource();

            } else if (view == restorePurchaseView) {
                // 1 btn restore
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_restore");
                }
                // The controller is made once and reused on later taps; its callback closes the
                // screen, and onDestroy releases it.
                if (restoreController == null) {
                    restoreController = new PurchaseRestoreController(context);
                    restoreController.setCallback(() -> finish());
                }

                restoreController.restorePurchases();
            }
        }
    };

    /**
     * Drives the SKU-details load: onStart shows the dialog, and onError ends loading and either
     * reports no billing or launches the flow; handleBuyClick also calls onError directly when
     * details are cached.
     */
    private TaskListener querySkuDetailsListener = new TaskListener() {
        @Override
        public void onStart() {
            // The first handleBuyClick runs from initViews before initLoadingDialog, so the dialog
            // may still be null here, and any failure to show it is swallowed.
            try {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            } catch (Throwable e) {
            }
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onError() {
            // Even without a load in progress, dismissing here is harmless; this branch is the
            // common end point for both the loaded and already-cached cases.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Log.i("VipActivity", "mOnQuerySkuDetails, onPostRun, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
            // An empty cache after loading means no SKU details were returned, so the user gets a
            // toast instead of a billing flow.
            if (SkuPriceCache.isCacheEmpty()) {
                String notSupport = getAppContext().getResources().getString(R.string.vip_activity_not_support_billing);
                Toast.makeText(getAppContext(), notSupport, Toast.LENGTH_LONG).show();
            } else {
                launchBillingFlow(selectedSku);
            }
        }
    };

    /**
     * Formats the percent-off string resource with offValue and gives the offValue part a 16 dp
     * text size.
     */
    private SpannableStringBuilder buildOffText(String offValue) {
        SpannableStringBuilder offText = SpanUtils.createSizeSpans(SpanUtils.formatString(getAppContext(), R.string.vip_activity_v2_xx_percent_off, offValue),
                ScreenUtil.dpToPx(getAppContext(), 16.0F), offValue);
        return offText;
    }

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * An empty cache triggers an asynchronous load whose listener launches billing; a filled cache
     * skips the load and launches billing immediately for selectedSku.
     */
    private void handleBuyClick() {
        Log.i("VipActivity", "handleBuyClick, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
        if (SkuPriceCache.isCacheEmpty()) {
            BillingManager.getInstance(getAppContext()).loadSkuDetails(querySkuDetailsListener);
        } else {
            querySkuDetailsListener.onError();
        }
    }

    /**
     * Maps the page_from source to a purchase event; null or unknown sources log nothing, and this
     * list has two sources that handleIntent lacks.
     */
    private void logPurchaseSource() {
        if (activityFrom != null) {
            if (activityFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_icon");

            } else if (activityFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_viewmore");

            } else if (activityFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_backup");

            } else if (activityFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Calendar");

            } else if (activityFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_lullabies");

            } else if (activityFrom.equals("ResultActivity") || activityFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_noise");

            } else if (activityFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Sleeping_Notes");

            } else if (activityFrom.equals("VipDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Vip_Record_Details");

            } else if (activityFrom.equals("v1_sleep_pro_buy")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_sleep_pro_buy");

            } else if (activityFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_noise_probuy");

            } else if (activityFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_notes_probuy");
            }
        }
    }

    /**
     * Fills the prices first, then marks the year plan as chosen, matching updateSelection(3)
     * visually, since the views start unselected.
     */
    private void initDefaultSelection() {
        initTotalPriceText();
        selectedSku = "year_39.99_20210106";
        // default checked
        yearBgLayout.setVisibility(View.VISIBLE);
        yearCheckImg.setSelected(true);
        offContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter supplies both the page binder and the items; turning starts right after the
     * pages are set.
     */
    private void initBanner() {
        VipBannerAdapter bannerAdapter = new VipBannerAdapter(context);
        banner.setPages(bannerAdapter, bannerAdapter.loadBannerItems());
        banner.startTurning();
    }

    /**
     * Registers the listener before initBilling so a purchase result from the connection cannot
     * arrive unobserved.
     */
    private void initBilling() {
        billingManager = BillingManager.getInstance(context);
        billingManager.addBillingListener(purchasesListener);
        Log.i("VipActivity", "initBilling, isReady = " + billingManager.isReady());
        billingManager.initBilling();
    }

    private void initLoadingDialog() {
        getActivity();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.progress(true, 0);
        builder.content(R.string.record_fragment_loading);
        // Non-cancelable so the user cannot dismiss the spinner while SKU details load; it closes
        // only through dismiss in querySkuDetailsListener.onError.
        builder.cancelable(false);
        loadingDialog = builder.build();
    }

    /**
     * Writes fixed fallback prices first, then overwrites them from SkuDetails when the cache
     * holds any, so the screen is never blank.
     */
    private void initTotalPriceText() {
        Log.i("VipActivity", "initTotalPriceText");

        // week
        String perWeek = getString(R.string.per_week);
        // Here monthPrice holds the week SKU's price and weekPrice below holds the month SKU's
        // price; the names are swapped relative to their contents.
        String monthPrice = SkuPriceCache.getSkuPrice("week_9.99_20210106");
        weekPriceText.setText(monthPrice);
        perWeekText.setText(monthPrice + perWeek);

        // month
        String perMonth = getString(R.string.percent_month);
        String weekPrice = SkuPriceCache.getSkuPrice("month_14.99_20210106");
        monthPriceText.setText(weekPrice);
        monthToWeekText.setText("$0.75");
        perMonthText.setText(SkuPriceCache.formatDiscountTitle(weekPrice, 3, perMonth));

        // year
        String yearPrice = SkuPriceCache.getSkuPrice("year_39.99_20210106");
        yearPriceText.setText(yearPrice);
        yearToWeekText.setText("$0.77");
        perYearText.setText("$119.99");
        yearSaveText.setText(getString(R.string.vip_activity_year_save, "$80"));
        offTextView.setText(buildOffText("93%"));

        Log.i("VipActivity", "initTotalPriceText, isSkuEmpty = " + SkuPriceCache.isCacheEmpty());
        // Each SKU is handled independently, so a missing detail leaves that plan's fallback text
        // in place.
        if (!SkuPriceCache.isCacheEmpty()) {
            // week
            float weekPriceValue = 0;
            SkuDetails weekSkuDetail = SkuPriceCache.getSkuDetails("week_9.99_20210106");
            if (weekSkuDetail != null) {
                String currencySymbol = weekSkuDetail.getPriceCurrencyCode() + " ";
                // Micros divided by 1,000,000 give the display amount, e.g. 4,000,000 micros shows
                // as 4.0 after the currency code.
                weekPriceValue = weekSkuDetail.getPriceAmountMicros() / 1000000f;
                weekPriceText.setText(currencySymbol + weekPriceValue);
            }

            // month
            SkuDetails monthSkuDetail = SkuPriceCache.getSkuDetails("month_14.99_20210106");
            if (monthSkuDetail != null) {
                String currencySymbol = monthSkuDetail.getPriceCurrencyCode() + " ";
                long priceMicros = monthSkuDetail.getPriceAmountMicros();
                monthPriceText.setText(currencySymbol + priceMicros / 1000000f);
                // A month is treated as 4 weeks: 8,000,000 micros gives 2.0 per week, shown as
                // "2.00".
                float weeklyPrice = priceMicros / 4000000f;

                perMonthText.setText(SkuPriceCache.formatDiscountTitle(monthSkuDetail.getPrice(), 3, perMonth));
                monthToWeekText.setText(currencySymbol + String.format("%.2f", weeklyPrice));
            }

            SkuDetails yearSkuDetail = SkuPriceCache.getSkuDetails("year_39.99_20210106");
            Log.i("VipActivity", "initTotalPriceText, yearSkuDetail = " + yearSkuDetail);
            if (yearSkuDetail != null) {
                String currencySymbol = yearSkuDetail.getPriceCurrencyCode() + " ";
                long priceMicros = yearSkuDetail.getPriceAmountMicros();
                float priceValue = priceMicros / 1000000f;
                // A year is treated as 52 weeks: a 52.0 price gives 1.0 per week, shown as "1.00".
                float weeklyPrice = priceValue / 52f;
                yearPriceText.setText(currencySymbol + priceValue);

                yearToWeekText.setText(currencySymbol + String.format("%.2f", weeklyPrice));

                // weekPriceValue stays 0 when the week details are missing, which guards the
                // division below and keeps the fallback percent.
                if (weekPriceValue > 0) {
                    // With a weekly year price of 1.0 and a week plan of 4.0, percentValue is 0.75
                    // and the text becomes "75%"; the cast truncates rather than rounds.
                    float percentValue = 1 - weeklyPrice / weekPriceValue;
                    String off = (int)(percentValue * 100) + "%";
                    offTextView.setText(buildOffText(off));
                }

                long per3MonthPriceMicros = 3 * priceMicros;
                long per3MonthPrice = per3MonthPriceMicros / 1000000;
                String save = (per3MonthPrice - priceMicros / 1000000) + "";
                String saveText = getString(R.string.vip_activity_year_save, currencySymbol + save);
                yearSaveText.setText(saveText);
            }
        }
    }

    /**
     * Looks up the cached details for paySku and hands them to BillingManager; the purchase
     * outcome otherwise arrives through purchasesListener.
     */
    private void launchBillingFlow(String paySku) {
        BillingManager billingManager = this.billingManager;
        getActivity();
        BillingResult res = billingManager.launchBillingFlow(this, SkuPriceCache.getSkuDetails(paySku));
        if (res != null) {
            Log.i(BillingManager.TAG, "launchBillingFlow, skuId = " + paySku + ", res = " + res.getResponseCode());
            // An already-owned item is treated like a purchase success: the VIP flag is set and
            // the screen finishes with RESULT_OK; other codes are only logged.
            if (res.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                PreferenceManager
                        .getDefaultSharedPreferences(getAppContext())
                        .edit().putInt("key_int_is_vip", 1).apply();
                setResult(RESULT_OK);
                finish();
                FirebaseUtil.logEvent(getAppContext(),"PurchasePro_success");
            }
        }
    }

    /**
     * 1 selects week, 2 month, 3 year; the percent-off banner and year background show only for 3,
     * and any other id changes nothing.
     */
    private void updateSelection(int id) {
        if (id == 1) {
            weekLayout.setSelected(true);
            weekCheckImg.setSelected(true);
            monthLayout.setSelected(false);
            monthCheckImg.setSelected(false);
            yearBgLayout.setVisibility(View.INVISIBLE);
            yearCheckImg.setSelected(false);
            offContainer.setVisibility(View.INVISIBLE);

        } else if (id == 2) {
            weekLayout.setSelected(false);
            weekCheckImg.setSelected(false);
            monthLayout.setSelected(true);
            monthCheckImg.setSelected(true);
            yearBgLayout.setVisibility(View.INVISIBLE);
            yearCheckImg.setSelected(false);
            offContainer.setVisibility(View.INVISIBLE);

        } else if (id == 3) {
            weekLayout.setSelected(false);
            weekCheckImg.setSelected(false);
            monthLayout.setSelected(false);
            monthCheckImg.setSelected(false);
            yearBgLayout.setVisibility(View.VISIBLE);
            yearCheckImg.setSelected(true);
            offContainer.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * Stores the source and SKU extras, which later drive logPurchaseSource, the plan layout in
     * onPostCreate and the server post in purchasesListener.
     */
    @Override
    protected void handleIntent(Intent intent) {

        activityFrom = intent.getStringExtra("page_from");
        purchaseFrom = intent.getStringExtra("purchase_from");
        vipSku = intent.getIntExtra("vip_sku", 0);
        Log.i("VipActivity", "handleIntent, mActivityFrom, mPurchaseFrom, mVipSku = "
                + activityFrom + ", " + purchaseFrom + ", " + vipSku);

        // Logs a screen-shown event per source, paired with the purchase events in
        // logPurchaseSource; null or unknown sources log nothing.
        if (activityFrom != null) {
            if (activityFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_icon");

            } else if (activityFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_viewmore");

            } else if (activityFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_backup");

            } else if (activityFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Calendar");

            } else if (activityFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_lullabies");

            } else if (activityFrom.equals("ResultActivity") || activityFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_noise");

            } else if (activityFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Sleeping_Notes");

            } else if (activityFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_noise_propgshow");

            } else if (activityFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_notes_propgshow");
            }
        }
    }

    /**
     * All six views share clickListener, which tells them apart by identity.
     */
    @Override
    protected void bindListeners() {
        buyContainer.setOnClickListener(clickListener);
        restorePurchaseView.setOnClickListener(clickListener);
        weekLayout.setOnClickListener(clickListener);
        monthLayout.setOnClickListener(clickListener);
        yearLayout.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.vip_activity_v2;
    }

    /**
     * The close button starts hidden; onResume schedules the handler message that shows it.
     */
    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.getLeftImg().setVisibility(View.GONE);
        StatusBarUtils.setStatusMargin(titleBar);

        banner = findViewById(R.id.banner);
        weekLayout = findViewById(R.id.week_layout);
        monthLayout = findViewById(R.id.month_layout);
        yearBgLayout = findViewById(R.id.year_bg_layout);
        yearLayout = findViewById(R.id.year_layout);

        yearContainer = findViewById(R.id.year_container);
        monthPriceText = findViewById(R.id.month_price);
        weekPriceText = findViewById(R.id.week_price);
        perMonthText = findViewById(R.id.per_of_mo);
        perWeekText = findViewById(R.id.per_of_week);
        yearPriceText = findViewById(R.id.year_price);
        perYearText = findViewById(R.id.per_of_year);
        // The strike-through red text displays a crossed-out reference price next to the year
        // price.
        perYearText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        perYearText.setTextColor(Color.parseColor("#FE225E"));
        buyContainer = findViewById(R.id.buy_container);
        restorePurchaseView = findViewById(R.id.restore_purchase_tv);
        backView = findViewById(R.id.back_iv);
        yearSaveText = findViewById(R.id.red_flag_medium_txt);

        offContainer = findViewById(R.id.off_container);
        offTextView = findViewById(R.id.off_text);
        yearToWeekText = findViewById(R.id.year_to_week);
        monthToWeekText = findViewById(R.id.month_to_week);

        yearCheckImg = findViewById(R.id.year_check_img);
        monthCheckImg = findViewById(R.id.month_check_img);
        weekCheckImg = findViewById(R.id.week_check_img);

        // Order matters: views must be found before initDefaultSelection writes prices, and
        // billing is set up before handleBuyClick may launch a flow with the year default.
        initDefaultSelection();
        initBilling();

        initBanner();

        // Starts SKU loading as soon as the screen opens; if details are already cached, this
        // immediately opens the billing flow for the default year SKU.
        handleBuyClick();

        initLoadingDialog();

        // 打开界面的埋点
        FirebaseUtil.logEvent(getAppContext(), "PurchasePro_Show");
    }

    /**
     * Unregisters from the shared BillingManager so later purchase results do not call into this
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        acknowledgeListener = null;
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
            // Drops a pending close-button message so it cannot run after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key on press, so system back never closes this screen; leaving goes
        // through backView, restore or a purchase.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // 关于商品
        if (vipSku == 200) {
            // Each vipSku value shows a fixed subset of plans; values outside 200 to 207,
            // including the default 0, leave the layout as inflated.
            yearContainer.setVisibility(View.VISIBLE);   // year
            monthLayout.setVisibility(View.VISIBLE);   // month
            weekLayout.setVisibility(View.VISIBLE);   // week

        } else if (vipSku == 201) {  // year
            yearContainer.setVisibility(View.VISIBLE);
            monthLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.GONE);

        } else if (vipSku == 202) { // month
            yearContainer.setVisibility(View.GONE);
            monthLayout.setVisibility(View.VISIBLE);
            weekLayout.setVisibility(View.GONE);
            updateSelection(2);

        } else if (vipSku == 203) {  // week
            yearContainer.setVisibility(View.GONE);
            monthLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.VISIBLE);
            updateSelection(1);

        } else if (vipSku == 206) { // month+year
            yearContainer.setVisibility(View.VISIBLE);
            monthLayout.setVisibility(View.VISIBLE);
            weekLayout.setVisibility(View.GONE);

        } else if (vipSku == 207) { // year+week
            yearContainer.setVisibility(View.VISIBLE);
            monthLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // the close button appears after a remotely configured delay in seconds
        long t = MathUtil.clampLong(FirebaseRemoteConfig.getInstance().getLong("vip_close_delay_time"), 0L, 100L);
        // Example: a remote value of 5 gives a 5000 ms delay; values are clamped to 0 to 100 s
        // before scheduling.
        if (!closeButtonScheduled) {
            closeButtonScheduled = true;
            Message message = handler.obtainMessage(1);
            handler.sendMessageDelayed(message, t * 1000);
        }
    }
}

/*
 * Shows a subscription paywall with weekly, monthly and yearly-trial plans, buys the chosen plan
 * through the Google Play Billing library and reports each step to Firebase Analytics. initViews
 * finds the views, fills in the prices, registers purchasesListener with BillingManager and builds
 * the progress dialog, while handleIntent stores the opening screen's name in pageFrom. Tapping a
 * plan or the buy area sets selectedSkuId and calls handleBuyClick, which either loads SKU details
 * first or goes straight through skuQueryListener.onError to launchBillingFlow. Purchase results
 * come back to purchasesListener, which marks the user VIP, closes the screen, verifies the
 * purchase with a server on a background thread and acknowledges it.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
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
import com.garsatix.snore.insomnia.view.TitleBar;
import com.evdavan.aio.vip.adapter.VipBannerAdapter;

import app.common.SpanUtils;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.task.TaskListener;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;
import app.sleep.util.VipPrefs;

import java.util.List;

public class ExpVipActivity extends BaseActivity<BasePresenter> {
    private TextView monthPrice, weekPrice, perOfMonth, perOfWeek, yearPrice, perOfYear;
    private View monthLayout, weekLayout, yearLayout;
    /**
     * Source screen name from the page_from extra; it decides which page-show, click and success
     * analytics events fire, and stays null when the extra is absent.
     */
    private String pageFrom;
    private BillingManager billingManager;
    /**
     * Built in showLoadingDialog at the end of initViews; skuQueryListener only shows and
     * dismisses it and checks it for null first.
     */
    private MaterialDialog progressDialog;
    private View buyContainer;
    /**
     * Product id the next purchase uses; it starts on the yearly trial, is changed by the plan
     * taps and reset by initDefaultSelection, and launchBillingFlow looks its SkuDetails up in
     * SkuPriceCache.
     */
    private String selectedSkuId = "year_trial_4.99";
    private View backIcon;
    private TitleBar titleBar;
    private View restorePurchaseView;
    private PurchaseRestoreController restoreController;


    /**
     * Called after acknowledgePurchases; response code 0 is the billing library's OK, and any
     * other code is dropped without an event.
     */
    private AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_ack_ok");
            }
        }
    };

    /**
     * Registered with BillingManager in initBilling and removed in onDestroy, so it receives
     * purchase updates while this screen lives.
     */
    private BillingManager.BillingListener purchasesListener = new  BillingManager.BillingListener() {
        // Retries the server verification up to 6 times, 10 seconds apart
        private void verifyPurchaseWithRetry(List<Purchase> purchases) {
            // The first call always runs, and the post-increment check then allows retries while
            // the counter is 0 through 5, so a server that never answers 200 gets 7 calls in all
            // with about 60 seconds of sleeping, which blocks the calling thread.
            int curCallPurchaseApiRetry = 0;
            int verifyPurchaseCode = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), purchases, "year_trial_4.99");
            while (verifyPurchaseCode != 200 && curCallPurchaseApiRetry++ < 6) {
                Log.i(BillingManager.TAG, "mPurchasesListener, curRetry " + curCallPurchaseApiRetry);
                ThreadUtil.sleepQuietly(10 * 1000);
                verifyPurchaseCode = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), purchases, "suc_pay1");
            }
        }
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // A missing result or purchase list ends handling; only when the result exists is its
            // response code sent as PurchasePro_fail, and a null result logs nothing.
            if (result == null || purchases == null) {
                if (result != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("response", result.getResponseCode());
                    FirebaseUtil.sendEvent(getAppContext(), "PurchasePro_fail", bundle);
                }
                return;
            }
            Log.i(BillingManager.TAG, "mPurchasesListener, result / purchases = " + result.getResponseCode() + " / " + purchases);
            // A non-OK code or an empty list does nothing more. On success the VIP state is saved
            // before the screen closes with RESULT_OK; finish only schedules the close, so the
            // steps below still run.
            if (result.getResponseCode() == 0 && purchases.size() > 0) {
                VipActivity.saveVipState(getAppContext(), 1);
                setResult(Activity.RESULT_OK);
                finish();
                FirebaseUtil.logEvent(getAppContext(), "pro_trial_suc");
                // Only the first purchase's product details, taken from SkuPriceCache, are passed
                // to the extra purchase and subscribe logging.
                if (purchases.size() > 0 && billingManager != null) {
                    billingManager.logFacebookPurchase(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                    billingManager.logFacebookSubscribe(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                }
                // The three noise-related sources share one event; the other listed sources map to
                // their own event, a null source logs pro_suc_pay1, and any other value logs no
                // success event here.
                if (!"Mp3DetailView".equals(pageFrom) && !"ResultActivity".equals(pageFrom) && !"RecordDetailsActivity".equals(pageFrom)) {
                    if ("SleepingFragment".equals(pageFrom) || "EditableNoteDetailView".equals(pageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_notes");
                    } else if ("RecordFragment2".equals(pageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_backup");
                    } else if ("SoundSettingChoose".equals(pageFrom) || MusicsFragment.TAG.equals(pageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_music");
                    } else if ("v1_sleep_pro_buy".equals(pageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_sleep_icon");
                    } else if (pageFrom == null) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_pay1");
                    }
                } else {
                    FirebaseUtil.logEvent(getAppContext(), "pro_suc_noises");
                }
                // Verification sleeps between retries, so it is handed to a background thread
                // instead of blocking this callback; the acknowledgement below starts without
                // waiting for it.
                ThreadPoolUtil.executeSingleThread("http://trade-api.example/trade/verify", () -> {
                    verifyPurchaseWithRetry(purchases);
                });
                if (billingManager != null) {
                    billingManager.acknowledgePurchases(purchases, ackListener);
                }
            }
        }
    };

    /**
     * Wraps the SKU detail load for the buy flow: onStart shows the loading dialog, and onError is
     * the step that dismisses it and starts the purchase.
     */
    private TaskListener skuQueryListener = new TaskListener() {
        @Override
        public void onStart() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        public void onSuccess() {
        }

        // handleBuyClick also calls this directly when prices are cached, so it acts as the
        // completion step: with any cached details it launches selectedSkuId, and with an empty
        // cache it tells the user billing is not supported.
        @Override
        public void onError() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Log.i("ExpVipActivity", "mOnQuerySkuDetails, onPostRun, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
            if (!SkuPriceCache.isCacheEmpty()) {
                launchBillingFlow(selectedSkuId);
            } else {
                String billingNotSupport = getAppContext().getResources().getString(R.string.vip_activity_not_support_billing);
                Toast.makeText(getAppContext(), billingNotSupport, Toast.LENGTH_LONG).show();
            }
        }
    };


    @Override
    protected void handleIntent(Intent intent) {
        // Only the listed sources fire a page-show event; others, such as VipDetailsActivity or
        // v1_sleep_pro_buy, and a missing extra fire none.
        pageFrom = intent.getStringExtra("page_from");
        Log.i("ExpVipActivity", "initIntent, mActivityFrom = " + pageFrom);
        if (pageFrom != null) {
            if (pageFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_icon");
            } else if (pageFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_viewmore");
            } else if (pageFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_backup");
            }else if (pageFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Calendar");
            } else if (pageFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_lullabies");
            } else if (pageFrom.equals("ResultActivity") || pageFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_noise");
            }else if (pageFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Sleeping_Notes");
            } else if (pageFrom.equals("Mp3DetailView")){
                FirebaseUtil.logEvent(getAppContext(),"v1_records_noise_propgshow");
            } else if (pageFrom.equals("EditableNoteDetailView")){
                FirebaseUtil.logEvent(getAppContext(),"v1_records_notes_propgshow");
            }
        }
    }

    @Override
    protected void bindListeners() {
        // All six views share one listener, which tells them apart by reference in onClick;
        // initViews must have run first so these fields are set.
        buyContainer.setOnClickListener(clickListener);
        restorePurchaseView.setOnClickListener(clickListener);
        weekLayout.setOnClickListener(clickListener);
        monthLayout.setOnClickListener(clickListener);
        yearLayout.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Besides a purchase or restore, this icon is the only way out, since onKeyDown
            // consumes the hardware back key; it also hides the VIP recommendation.
            if (v == backIcon) {
                VipPrefs.hideVipRecommend();
                finish();
            } else if (v == weekLayout) {
                selectedSkuId = "week_9.99_20210106";
                weekLayout.setSelected(true);
                monthLayout.setSelected(false);
                yearLayout.setSelected(false);
                // The v1_pay_1 events fire only while the VIP recommendation is marked shown; the
                // plain click event always fires.
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_week");
                }
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_WeeklyClick");
                handleBuyClick();
                logPurchaseSource();
            } else if (v == monthLayout) {
                selectedSkuId = "month_14.99_20210106";
                monthLayout.setSelected(true);
                weekLayout.setSelected(false);
                yearLayout.setSelected(false);
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_months");
                }
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_MonthlyClick");
                handleBuyClick();
                logPurchaseSource();
            } else if (v == yearLayout) {
                selectedSkuId = "year_trial_4.99";
                monthLayout.setSelected(false);
                weekLayout.setSelected(false);
                yearLayout.setSelected(true);
                FirebaseUtil.logEvent(getAppContext(), "pro_trial_click");
                handleBuyClick();
                logPurchaseSource();
            } else if (v == buyContainer) {
                FirebaseUtil.logEvent(getAppContext(), "pro_trial_click");
                handleBuyClick();
                logPurchaseSource();
            } else if (v == restorePurchaseView) {
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_restore");
                }
                // The controller is made on the first restore tap and reused afterwards; its
                // callback closes this screen, and onDestroy releases it.
                if (restoreController == null) {
                    restoreController = new PurchaseRestoreController(context);
                    restoreController.setCallback(() -> finishActivity());
                }
                restoreController.restorePurchases();
            }
        }
    };

    private void finishActivity() {
        finish();
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void loadData() {

    }

    /**
     * Empty cache: load the details and let skuQueryListener finish the flow. Filled cache: skip
     * the load and call onError straight away, which launches billing for selectedSkuId.
     */
    private void handleBuyClick() {
        Log.i("ExpVipActivity", "handleBuyClick, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
        if (SkuPriceCache.isCacheEmpty()) {
            BillingManager.getInstance(getAppContext()).loadSkuDetails(skuQueryListener);
        } else {
            skuQueryListener.onError();
        }
    }

    /**
     * Purchase-click counterpart of the page-show events in handleIntent, with two extra sources,
     * VipDetailsActivity and v1_sleep_pro_buy; unlisted or null sources log nothing.
     */
    private void logPurchaseSource() {
        if(pageFrom != null) {
            if (pageFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_icon");
            } else if (pageFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_viewmore");
            } else if (pageFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_backup");
            }else if (pageFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Calendar");
            } else if (pageFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_lullabies");
            } else if (pageFrom.equals("ResultActivity") || pageFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_noise");
            } else if (pageFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Sleeping_Notes");
            } else if (pageFrom.equals("VipDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_Vip_Record_Details");
            } else if (pageFrom.equals("v1_sleep_pro_buy")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_sleep_pro_buy");
            } else if (pageFrom.equals("Mp3DetailView")){
                FirebaseUtil.logEvent(getAppContext(),"v1_records_noise_probuy");
            } else if (pageFrom.equals("EditableNoteDetailView")){
                FirebaseUtil.logEvent(getAppContext(),"v1_records_notes_probuy");
            }
        }
    }

    /**
     * Analytics, toasts and preferences use the application context, which lives longer than this
     * activity.
     */
    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Called from initViews after the price views are found, so the prices shown are whatever
     * SkuPriceCache holds at that moment; nothing in this class calls updatePriceTexts again after
     * details load.
     */
    private void initDefaultSelection() {
        updatePriceTexts();
        selectedSkuId = "year_trial_4.99";
        yearLayout.setSelected(true);
    }

    /**
     * The listener is added before initBilling starts the connection; the isReady log shows
     * whether a connection already existed.
     */
    private void initBilling() {
        billingManager = BillingManager.getInstance(context);
        billingManager.addBillingListener(purchasesListener);
        Log.i("ExpVipActivity", "initBilling, isReady = " + billingManager.isReady());
        billingManager.initBilling();
    }

    private void initBannerAdapter() {
        VipBannerAdapter vipBannerAdapter = new VipBannerAdapter(context);
    }

    private void showLoadingDialog() {
        getActivity();
        // A non-cancelable indeterminate spinner; it is only built here and is shown by
        // skuQueryListener.onStart.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.progress(true, 0);
        builder.content(R.string.record_fragment_loading);
        builder.cancelable(false);
        progressDialog = builder.build();
    }

    @Override
    protected void initViews() {
        // Views are looked up before initDefaultSelection, initBilling and showLoadingDialog,
        // which all use these fields, so keep this order.
        titleBar = findViewById(R.id.title_bar);
        StatusBarUtils.setStatusMargin(titleBar);

        weekLayout = findViewById(R.id.week_layout);
        monthLayout = findViewById(R.id.month_layout);
        yearLayout = findViewById(R.id.year_layout);

        monthPrice = findViewById(R.id.month_price);
        weekPrice = findViewById(R.id.week_price);

        perOfMonth = findViewById(R.id.per_of_mo);
        perOfWeek = findViewById(R.id.per_of_week);


        yearPrice = findViewById(R.id.year_price);
        perOfYear = findViewById(R.id.per_of_year);
        // The per-year line is drawn struck through as the old price.
        perOfYear.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        buyContainer = findViewById(R.id.buy_container);
        restorePurchaseView = findViewById(R.id.restore_purchase_tv);

        backIcon =  findViewById(R.id.back_iv);

        TextView redFlagMediumTxt = findViewById(R.id.red_flag_medium_txt);
        TextView betaPriceTxt = findViewById(R.id.beta_price_text);

        initDefaultSelection();

        initBilling();

        initBannerAdapter();

        showLoadingDialog();

        FirebaseUtil.logEvent(getAppContext(), "pro_trial_pgshow");
    }

    /**
     * Works in two passes: first fallback text from SkuPriceCache.getSkuPrice and fixed yearly
     * strings, then, when store details are cached, the currency code plus micros divided by one
     * million; for example a weekly priceAmountMicros of 9990000 in USD shows as USD 9.99.
     */
    private void updatePriceTexts() {
        String perWeek = getString(R.string.per_week);
        String weekPrice = SkuPriceCache.getSkuPrice("week_9.99_20210106");
        this.weekPrice.setText(weekPrice);
        perOfWeek.setText(weekPrice + perWeek);

        String perMonth = getString(R.string.percent_month);
        String monthPrice = SkuPriceCache.getSkuPrice("month_14.99_20210106");
        this.monthPrice.setText(monthPrice);
        perOfMonth.setText(SkuPriceCache.formatDiscountTitle(monthPrice, 3, perMonth));

        yearPrice.setText(buildYearPriceText("$9.99", "$39.99"));

        // Prefer the prices reported by the store when they are loaded
        if (!SkuPriceCache.isCacheEmpty()) {
            SkuDetails weekDetails = SkuPriceCache.getSkuDetails("week_9.99_20210106");
            if (weekDetails != null) {
                String currency = weekDetails.getPriceCurrencyCode() + " ";
                long weekPriceMicros = weekDetails.getPriceAmountMicros();
                LogUtil.logError("ExpVipActivity", "weekPriceMicro = " + weekPriceMicros, null);
                // Dividing by a float literal yields a float, so the number is printed by
                // Float.toString rather than in the store's formatted style.
                this.weekPrice.setText(currency + weekPriceMicros / 1E06F);
            }
            SkuDetails monthDetails = SkuPriceCache.getSkuDetails("month_14.99_20210106");
            if (monthDetails != null) {
                String currency = monthDetails.getPriceCurrencyCode() + " ";
                long monthPriceMicros = monthDetails.getPriceAmountMicros();
                this.monthPrice.setText(currency + monthPriceMicros / 1E06F);
                // Unlike the monthly price label above, the discount line uses the store's already
                // formatted price string.
                perOfMonth.setText(SkuPriceCache.formatDiscountTitle(monthDetails.getPrice(), 3, perMonth));
            }
            SkuDetails yearDetails = SkuPriceCache.getSkuDetails("year_trial_4.99");
            if (yearDetails != null) {
                String currency = yearDetails.getPriceCurrencyCode() + " ";
                // The yearly label sets the introductory price against the regular price, both
                // turned from micros the same way.
                long firstPriceMicros = yearDetails.getIntroductoryPriceAmountMicros();
                long yearPriceMicros = yearDetails.getPriceAmountMicros();
                yearPrice.setText(buildYearPriceText(currency + firstPriceMicros / 1E06F, currency + yearPriceMicros / 1E06F));
            }
        }
    }

    /**
     * Fills the format string with both prices, each followed by the per-year suffix, and colors
     * the new price's text in #876F0E.
     */
    private SpannableStringBuilder buildYearPriceText(String price, String oldPrice) {
        String format = getString(R.string.exp_vip_activity_year_exp_price);
        String perMonth = getString(R.string.percent_year);
        String target = String.format(format, price + perMonth, oldPrice + perMonth);
        return SpanUtils.createColorSpans(target, Color.parseColor("#876F0E"), price + perMonth);
    }

    @Override
    protected void onDestroy() {
        // Unregisters purchasesListener from the billing manager so it stops calling into this
        // finished activity, and releases the restore controller.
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

    }



    // Swallows the back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Consuming the down event means the screen closes only through the back icon, a
            // finished purchase, an already-owned result or the restore callback.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                return true;
        return super.onKeyDown(keyCode, event);
    }

    private void launchBillingFlow(String skuId) {
        // Relies on initBilling having set billingManager; the SkuDetails come from the cache,
        // which skuQueryListener.onError checks is not empty before calling here.
        BillingManager manager = billingManager;
        getActivity();
        BillingResult res = manager.launchBillingFlow(this, SkuPriceCache.getSkuDetails(skuId));
        if(res != null) {
            Log.i(BillingManager.TAG, "launchBillingFlow, skuId = " + skuId + ", res = " + res.getResponseCode());
            // Code 7 is the billing library's ITEM_ALREADY_OWNED: the user is treated as VIP, the
            // flag is written to the default shared preferences and the screen closes with
            // RESULT_OK. Other codes are only logged here, and the outcome of a started flow
            // arrives in purchasesListener.
            if (res.getResponseCode() == 7) {
                PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putInt("key_int_is_vip", 1).apply();
                setResult(Activity.RESULT_OK);
                finish();
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stored with MMKV, so the flag survives restarts; isCreated returns false until setCreated
     * has stored a value, and setCreated passes back the result of the encode call.
     */
    private static final String KEY_BOO_EXP_VIP_ACTIVITY_IS_CREATED = "ExpVipActivityisCreated";
    public static boolean isCreated() {

        return MmkvUtils.decodeBool(KEY_BOO_EXP_VIP_ACTIVITY_IS_CREATED, false);
    }

    public static boolean setCreated(boolean isCreated) {
        return MmkvUtils.encode(KEY_BOO_EXP_VIP_ACTIVITY_IS_CREATED, isCreated);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.exp_vip_activity;
    }
}

/*
 * Subscription paywall screen: it shows week, month and year plans priced from SkuPriceCache and
 * remote config, starts a Play Billing purchase through the shared BillingManager, and on success
 * stores a VIP flag, sends analytics and verifies the purchase with a server off the main thread.
 * initViews finds the views, fills the prices and registers purchasesListener. Every plan or buy
 * click goes through queryBuyFlow into mOnQuerySkuDetails and then launchBillingFlow, and all of
 * them read the shared skuId field. The back key is swallowed, and the title bar's back arrow is
 * revealed by a delayed message that the first onResume schedules. onDestroy unregisters the
 * listener and drops pending messages.
 */
package com.evdavan.aio.vip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.common.view.convenientbanner.ConvenientBanner;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.MusicsFragment;
import com.garsatix.snore.insomnia.view.TitleBar;
import com.evdavan.aio.vip.adapter.VipBannerAdapter;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.math.MathUtil;
import app.sleep.util.VipPrefs;
import app.task.TaskListener;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;

import java.util.List;

public class VipActivityBetaTest extends BaseActivity<BasePresenter> {
    private TitleBar titleBar ;
    private ConvenientBanner banner;
    private View weekLayout;
    private View monthLayout;
    private View yearLayout;
    private TextView weekPrice;
    private TextView monthPrice;
    private TextView yearPrice;
    private TextView perOfWeek;
    private TextView perOfMonth;
    private TextView perOfYear;
    private View buyContainer;
    private View restoreView;
    private View backView;
    private TextView redFlagText, betaPriceText;
    /**
     * Plan that the next purchase will use. updatePriceText overwrites this start value during
     * initViews, and each plan click overwrites it again; launchBillingFlow reads it only when the
     * SKU query finishes, so the value at that moment is the one that gets bought.
     */
    private String skuId = "month_14.99_20210106";
    /**
     * Set on the first onResume so the back-arrow reveal is scheduled once per activity instance,
     * not on every resume.
     */
    private boolean delayShown;
    private BillingManager billingManager;
    private PurchaseRestoreController restoreController;

    /**
     * Value of the "page_from" intent extra; it picks which show, click and success analytics
     * events are logged, and null has its own success event.
     */
    private String pageFrom;
    /**
     * Built but not shown in initViews; mOnQuerySkuDetails shows and dismisses it around the SKU
     * query.
     */
    private MaterialDialog loadingDialog;
    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the activity.
     * Only message 1 is handled, and it makes the title bar's back arrow visible after the delay
     * set in onResume. The null checks cover a message that arrives before the views are found.
     */
    private Handler leftImgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && titleBar != null && titleBar.getLeftImg() != null) {
                titleBar.getLeftImg().setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Acknowledge result handler; it only logs an analytics event when the acknowledgement returns
     * OK, and other codes are ignored.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_ack_ok");
            }
        }
    };

    /**
     * Receives purchase updates from the shared BillingManager. If the list is non-null, only an
     * OK code with at least one purchase does anything; OK with an empty list, or a non-OK code
     * with a list, is silent. The failure event is sent only when the list is null and the result
     * is not.
     */
    private BillingManager.BillingListener purchasesListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            if (result != null && purchases != null) {
                Log.i(BillingManager.TAG, "mPurchasesListener, result / purchases = " + result.getResponseCode() + " / " + purchases);
                // 购买成功
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases.size() > 0) {
                    // 设置VIP
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putInt("key_int_is_vip", 1).apply();
                    // Setting the result before finish lets a caller that started this screen for
                    // a result see RESULT_OK. The rest of the callback still runs after finish,
                    // because finish only schedules the close.
                    setResult(RESULT_OK);
                    finish();

                    FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");

                    // Only the first purchase's SKU is used to look up details for the two
                    // purchase events, and the lookup goes through the local price cache.
                    if (purchases.size() > 0 && billingManager != null) {
                        billingManager.logFacebookPurchase(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                        billingManager.logFacebookSubscribe(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                    }

                    // Maps the screen that opened the paywall to a success event. A pageFrom that
                    // matches none of these values and is not null logs nothing here.
                    if ("ResultActivity".equals(pageFrom)
                            || "RecordDetailsActivity".equals(pageFrom)
                            || "Mp3DetailView".equals(pageFrom)) {
                        FirebaseUtil.logEvent(getAppContext(), "pro_suc_noises");
                    } else if ("SleepingFragment".equals(pageFrom) || "EditableNoteDetailView".equals(pageFrom)) {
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

                    // 向服务器验证购买
                    ThreadPoolUtil.executeSingleThread("http://billing.example/trade/verify", () -> verifyWithRetry(purchases));

                    // The purchase is acknowledged right after the server verify task is queued.
                    // The acknowledge call does not wait for that verification.
                    if (billingManager != null) {
                        billingManager.acknowledgePurchases(purchases, acknowledgeListener);
                    }
                }
            } else if (result != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("response", result.getResponseCode());
                FirebaseUtil.sendEvent(getAppContext(), "PurchasePro_fail", bundle);
            }
        }

        // Runs on the single-thread pool, so the sleeps never block the UI. It makes one post and
        // then up to six retries while the status is not 200, 10 seconds apart. That gives at most
        // seven posts over about a minute: curRetry is tested before it is incremented, so it
        // passes for 0 through 5.
        private void verifyWithRetry(List<Purchase> purchases) {
            int result = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), purchases, "suc_pay1");
            // do 6 times retry
            int curRetry = 0;
            while (result != 200 && curRetry ++ < 6) {
                Log.i(BillingManager.TAG, "mPurchasesListener, curRetry " + curRetry);
                // sleep 10 s
                ThreadUtil.sleepQuietly(10000L);
                // retry
                result = ApiHelper.postPurchaseCodeWithMusic(getAppContext(), purchases, "suc_pay1");
            }
        }
    };

    /**
     * When the cache is empty it loads SKU details and passes mOnQuerySkuDetails as the callback.
     * When the cache already holds data it calls onError directly, and because the cache is
     * non-empty, onError launches the purchase at once.
     */
    private void queryBuyFlow() {
        Log.i("VipActivityBetaTest", "handleBuyClick, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
        if (SkuPriceCache.isCacheEmpty()) {
            BillingManager.getInstance(getAppContext()).loadSkuDetails(mOnQuerySkuDetails);
        } else {
            mOnQuerySkuDetails.onError();
        }
    }

    /**
     * Copies the field into a local so the call below uses one reference. A null result or any
     * code other than ITEM_ALREADY_OWNED is only logged; a completed purchase arrives later
     * through purchasesListener.
     */
    private void launchBillingFlow(String sku) {
        BillingManager billingManager = this.billingManager;
        getActivity();
        BillingResult result = billingManager.launchBillingFlow(this, SkuPriceCache.getSkuDetails(sku));
        if (result != null) {
            Log.i(BillingManager.TAG, "launchBillingFlow, skuId = " + sku + ", res = " + result.getResponseCode());
            // An already-owned subscription is treated like a success: the VIP flag is stored and
            // the screen closes. No server verification or acknowledgement happens on this path.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putInt("key_int_is_vip", 1).apply();
                setResult(RESULT_OK);
                finish();

                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");
            }
        }
    }

    /**
     * One listener is shared by all six clickable views and branches on view identity. A plan
     * click both selects that plan and starts the purchase at once; the buy button buys whatever
     * skuId already holds.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == backView) {

                // Leaving through the back view marks the recommendation as hidden before closing.
                VipPrefs.hideVipRecommend();
                finishActivity();

            } else if (v == weekLayout) {
                skuId = "week_9.99_20210106";

                weekLayout.setSelected(true);
                monthLayout.setSelected(false);
                yearLayout.setSelected(false);

                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_week");
                }

                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_WeeklyClick");

                queryBuyFlow();
                reportPurchaseSource();
            } else if (v == monthLayout) {
                skuId = "month_14.99_20210106";

                monthLayout.setSelected(true);
                weekLayout.setSelected(false);
                yearLayout.setSelected(false);

                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_months");
                }

                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_MonthlyClick");

                queryBuyFlow();
                reportPurchaseSource();
            } else if (v == yearLayout) {
                skuId = "year_39.99_20210106";

                monthLayout.setSelected(false);
                weekLayout.setSelected(false);
                yearLayout.setSelected(true);

                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_year");
                }

                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_YearlyClick");

                queryBuyFlow();
                reportPurchaseSource();
            } else if (v == buyContainer) {

                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_btnPurchase");
                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_continue");
                }

                queryBuyFlow();
                reportPurchaseSource();
            } else if (v == restoreView) {

                if (VipPrefs.isVipRecommendShown()) {
                    FirebaseUtil.logEvent(getAppContext(), "v1_pay_1_restore");
                }

                // handle pay restore
                if (restoreController == null) {
                    restoreController = new PurchaseRestoreController(context);
                    restoreController.setCallback(() -> finishActivity());
                }
                restoreController.restorePurchases();
            }
        }
    };

    /**
     * Callback for the SKU detail query. onError does the real work here: it dismisses the loading
     * dialog, then either launches billing for the current skuId or shows a "billing not
     * supported" toast. onSuccess is left empty.
     */
    private TaskListener mOnQuerySkuDetails = new TaskListener() {
        @Override
        public void onStart() {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }

        @Override
        public void onError() {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            Log.i("VipActivityBetaTest", "mOnQuerySkuDetails, onPostRun, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());

            // The cache state, not the callback name, decides the outcome. With an empty cache the
            // purchase cannot start, so the user only sees the toast.
            if (!SkuPriceCache.isCacheEmpty()) {

                launchBillingFlow(skuId);

            } else {

                String tip = getAppContext().getResources().getString(R.string.vip_activity_not_support_billing);
                Toast.makeText(getAppContext(), tip, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSuccess() {

        }
    };

    /**
     * Logs which screen led to a plan or buy click; it runs on every such click, whether or not a
     * purchase follows. Unknown or null sources log nothing.
     */
    private void reportPurchaseSource() {
        // 统计从哪个Fragment跳转过来
        if (pageFrom != null) {
            if (pageFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_icon");
            } else if (pageFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_viewmore");
            } else if (pageFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "purchase_records_backup");
            } else if (pageFrom.equals("RecordFragment_Calendar")) {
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
            } else if (pageFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_noise_probuy");
            } else if (pageFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_notes_probuy");
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.vip_activity_beta_test;
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A missing extra leaves pageFrom null, and no show event is logged.
        pageFrom = intent.getStringExtra("page_from");
        Log.i("VipActivityBetaTest", "initIntent, mActivityFrom = " + pageFrom);
        if (pageFrom != null) {
            if (pageFrom.equals("MainActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_icon");
            } else if (pageFrom.equals("RecordFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_viewmore");
            } else if (pageFrom.equals("RecordFragment2")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_records_backup");
            } else if (pageFrom.equals("RecordFragment_Calendar")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Calendar");
            } else if (pageFrom.equals("SoundSettingChoose")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_lullabies");
            } else if (pageFrom.equals("ResultActivity") || pageFrom.equals("RecordDetailsActivity")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_noise");
            } else if (pageFrom.equals("SleepingFragment")) {
                FirebaseUtil.logEvent(getAppContext(), "Proshow_Sleeping_Notes");
            } else if (pageFrom.equals("Mp3DetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_noise_propgshow");
            } else if (pageFrom.equals("EditableNoteDetailView")) {
                FirebaseUtil.logEvent(getAppContext(), "v1_records_notes_propgshow");
            }
        }
    }

    @Override
    protected void loadData() {

    }

    /**
     * Must run after initViews, since every view passed here is found there.
     */
    @Override
    protected void bindListeners() {
        buyContainer.setOnClickListener(clickListener);
        restoreView.setOnClickListener(clickListener);
        weekLayout.setOnClickListener(clickListener);
        monthLayout.setOnClickListener(clickListener);
        yearLayout.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * The views are found before updatePriceText because it writes into them. initBilling
     * registers the purchase listener before any click can start a purchase, and showLoadingDialog
     * only builds the dialog.
     */
    @Override
    protected void initViews() {
        titleBar = (TitleBar)findViewById(R.id.title_bar) ;
        // Hidden here; the delayed message from onResume makes it visible again.
        titleBar.getLeftImg().setVisibility(View.GONE) ;
        StatusBarUtils.setStatusMargin(titleBar) ;

        banner = (ConvenientBanner)findViewById(R.id.banner) ;
        weekLayout = findViewById(R.id.week_layout);
        monthLayout =  findViewById(R.id.month_layout);
        yearLayout =  findViewById(R.id.year_layout);
        monthPrice =  findViewById(R.id.month_price);
        weekPrice =  findViewById(R.id.week_price);
        perOfMonth = findViewById(R.id.per_of_mo);
        perOfWeek = findViewById(R.id.per_of_week);
        yearPrice =findViewById(R.id.year_price);
        perOfYear=findViewById(R.id.per_of_year);
        // Marks the yearly reference price with a strike-through; showDefaultPrices fills in its
        // text.
        perOfYear.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        buyContainer = findViewById(R.id.buy_container);
        restoreView =  findViewById(R.id.restore_purchase_tv);
        backView =  findViewById(R.id.back_iv);
        redFlagText = (TextView) findViewById(R.id.red_flag_medium_txt);
        betaPriceText = (TextView) findViewById(R.id.beta_price_text);

        updatePriceText() ;

        initBilling();
        initBanner();
        showLoadingDialog();

        FirebaseUtil.logEvent(getAppContext(), "PurchasePro_Show");
    }

    /**
     * Default prices are filled first, and then the remote "vip_sku" value picks the plan and the
     * beta price line: "1" picks year, "2" picks month, and any other value picks week. Each
     * branch first shows the cached price string, then replaces it with the currency code plus
     * micros divided by 1e6 when SkuDetails exist. For example, "USD " and 39990000 give "USD
     * 39.99".
     */
    private void updatePriceText() {
        showDefaultPrices();
        skuId = "year_39.99_20210106";
        // Only the year layout is marked selected here, whichever plan the branches below then put
        // into skuId.
        yearLayout.setSelected(true);

        String vipSku = FirebaseRemoteConfig.getInstance().getString("vip_sku");
        LogUtil.logError("VipActivityBetaTest", "onPrepare, vip_sku = " + vipSku, null);
        String tipHint = getAppContext().getString(R.string.vip_detail_activity_billed_weekly);
        if ("1".equals(vipSku)) {
            skuId = "year_39.99_20210106";
            String substitute_suffix = getString(R.string.percent_year);
            String text = SkuPriceCache.getSkuPrice("year_39.99_20210106");
            String substitute = getAppContext().getString(R.string.per_week);
            betaPriceText.setText(text + substitute_suffix + ", " + tipHint);

            SkuDetails year = SkuPriceCache.getSkuDetails("year_39.99_20210106");
            if (year != null) {
                String symbol = "" + year.getPriceCurrencyCode() + " ";
                long pMicro = year.getPriceAmountMicros();
                // Weekly share of the yearly price with two decimals, for example 39990000 / 1e6 /
                // 52 = 0.769, formatted as "0.77". This value and substitute are not placed in
                // betaPriceText; only text is, and the next lines reassign it.
                text = String.format("%.2f", year.getPriceAmountMicros() / 1E06F / 52.0);
                substitute = symbol + text + getString(R.string.per_week);
                text = symbol + pMicro / 1E06F;

                betaPriceText.setText(text + substitute_suffix + ", " + tipHint);
            }
        } else if ("2".equals(vipSku)) {
            skuId = "month_14.99_20210106";
            String substitute_suffix = getString(R.string.percent_month);
            String text = SkuPriceCache.getSkuPrice("month_14.99_20210106");
            String substitute = getAppContext().getString(R.string.per_week);
            betaPriceText.setText(text + substitute_suffix + ", " + tipHint);

            SkuDetails month = SkuPriceCache.getSkuDetails("month_14.99_20210106");
            if (month != null) {
                String symbol = "" + month.getPriceCurrencyCode() + " ";
                long pMicro = month.getPriceAmountMicros();
                // Same weekly share for the month plan, with 4 weeks per month: 14990000 / 1e6 / 4
                // = 3.7475, formatted as "3.75".
                text = String.format("%.2f", month.getPriceAmountMicros() / 1E06F / 4.0);
                substitute = symbol + text + getString(R.string.per_week);
                text =  symbol + pMicro / 1E06F;

                betaPriceText.setText(text + substitute_suffix + ", " + tipHint);
            }
        } else {
            skuId = "week_9.99_20210106";
            String substitute_suffix = getString(R.string.per_week);
            String text = SkuPriceCache.getSkuPrice("week_9.99_20210106");

            betaPriceText.setText(text + substitute_suffix + ", " + tipHint);

            SkuDetails week = SkuPriceCache.getSkuDetails("week_9.99_20210106");
            if (week != null) {
                String symbol = "" + week.getPriceCurrencyCode() + " ";
                long pMicro = week.getPriceAmountMicros();
                text = symbol + pMicro / 1E06F;
                betaPriceText.setText(text + substitute_suffix + ", " + tipHint);
            }
        }
    }

    /**
     * Fills the banner from the adapter's own items and starts auto-scrolling.
     */
    private void initBanner(){
        VipBannerAdapter adapter =new VipBannerAdapter(context);
        banner.setPages(adapter, adapter.loadBannerItems()) ;
        banner.startTurning() ;
    }

    /**
     * BillingManager is a shared instance, so the listener added here stays attached to it until
     * onDestroy removes it.
     */
    private void initBilling() {
        billingManager = BillingManager.getInstance(context);
        billingManager.addBillingListener(purchasesListener);
        Log.i("VipActivityBetaTest", "initBilling, isReady = " + billingManager.isReady());
        billingManager.initBilling();
    }

    /**
     * Built with an indeterminate progress bar and cancelable set to false, so the user cannot
     * dismiss it while the SKU query is running.
     */
    private void showLoadingDialog() {
        getActivity();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.progress(true, 0);
        builder.content(R.string.record_fragment_loading);
        builder.cancelable(false);
        loadingDialog = builder.build();
    }

    /**
     * First pass uses the cached price strings and fixed yearly reference texts. If the cache has
     * data, each plan whose SkuDetails exist is then rewritten as currency code plus micros in
     * major units.
     */
    private void showDefaultPrices() {
        String substitute = getString(R.string.per_week);
        String text = SkuPriceCache.getSkuPrice("week_9.99_20210106");
        weekPrice.setText(text);
        perOfWeek.setText(text+substitute);

        substitute = getString(R.string.percent_month);
        text = SkuPriceCache.getSkuPrice("month_14.99_20210106");
        monthPrice.setText(text);
        // The third argument is passed through to SkuPriceCache.formatDiscountTitle together with
        // the monthly price string and suffix.
        perOfMonth.setText(SkuPriceCache.formatDiscountTitle(text, 3, substitute));

        text = SkuPriceCache.getSkuPrice("year_39.99_20210106");
        yearPrice.setText(text);
        perOfYear.setText("$119.99");
        redFlagText.setText(getString(R.string.vip_activity_year_save, "$80"));

        if (!SkuPriceCache.isCacheEmpty()) {
            SkuDetails details = SkuPriceCache.getSkuDetails("week_9.99_20210106");
            if (details != null) {
                String symbol = "" + details.getPriceCurrencyCode() + " ";
                long pMicro = details.getPriceAmountMicros();
                LogUtil.logError("VipActivityBetaTest", "weekPriceMicro = " + pMicro, null);
                text = symbol + pMicro / 1E06F;
                weekPrice.setText(text);
            }

            details = SkuPriceCache.getSkuDetails("month_14.99_20210106");
            if (details != null) {
                String symbol = "" + details.getPriceCurrencyCode() + " ";
                long pMicro = details.getPriceAmountMicros();
                text = symbol + pMicro / 1E06F;
                monthPrice.setText(text);

                // Uses the store's formatted price string here, not the micros-based text just
                // placed in monthPrice.
                perOfMonth.setText(SkuPriceCache.formatDiscountTitle(details.getPrice(), 3, substitute));
            }

            details = SkuPriceCache.getSkuDetails("year_39.99_20210106");
            if (details != null) {
                String symbol = "" + details.getPriceCurrencyCode() + " ";
                long pMicro = details.getPriceAmountMicros();
                text = symbol + pMicro / 1E06F;
                yearPrice.setText(text);

                // strike-through price: three times the yearly price
                long tripleMicro = 3L * pMicro;
                // Worked example: 39990000 micros gives tripleMicro 119970000, shown as "USD
                // 119.97". The savings label divides each term by 1000000 with integer division
                // before subtracting, so 119 - 39 gives "USD 80", and the fractional parts are
                // dropped.
                perOfYear.setText(symbol + tripleMicro / 1E06F);
                redFlagText.setText(getString(R.string.vip_activity_year_save,
                        symbol + String.valueOf(tripleMicro / 1000000L - pMicro / 1000000L)));
            }
        }

    }
    private void finishActivity() {
        finish();
    }
    /**
     * The listener is removed from the shared BillingManager so it stops calling into this
     * activity after it is destroyed. Pending handler messages are cleared so the delayed
     * back-arrow reveal cannot run afterwards.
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

        if (leftImgHandler != null) {
            leftImgHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the back key
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the event, so the system back key never closes this screen.
            // The exits are the back view, a successful or already-owned purchase, and the restore
            // callback.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // remote config support
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The value is clamped to 0 through 100 and used as seconds: 5 gives a 5000 ms delay, 250
        // becomes 100 and gives 100000 ms, and a negative value becomes 0, so the reveal is
        // immediate.
        long closeDelay = config.getLong("vip_close_delay_time");
        long closeDelayTime = MathUtil.clampLong(closeDelay, 0L, 100L);

        if (!delayShown) {
            delayShown = true;
            Message message = leftImgHandler.obtainMessage(1);
            leftImgHandler.sendMessageDelayed(message, closeDelayTime * 1000L);
        }
    }

}

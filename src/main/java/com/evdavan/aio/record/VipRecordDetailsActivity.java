/*
 * Shows one recorded sleep section as a vertical stack of detail views or, when the intent carries
 * no section id, a fixed demonstration night with an upgrade button wired to in-app billing.
 * onCreate reads the id first, then either loads the section from SampleDbHelper or builds the
 * demo data and starts billing. initViews then builds five ResultDetailView sections from the same
 * RecordData, and later lifecycle calls are forwarded to each of them. A successful purchase
 * stores a VIP flag in the default SharedPreferences, closes the screen with RESULT_OK, posts the
 * purchase to the server with retries and acknowledges it. On destroy, the section report is
 * pushed in the background unless the sleep repository already has that section.
 */
package com.evdavan.aio.record;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.base.BaseActivity;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.sleep.data.SleepRepositoryFactory;
import app.threadpool.ThreadPoolUtil;
import app.ui.ImmersiveBarUtil;
import app.task.ThreadUtil;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.App;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.aio.vip.BillingManager;
import com.evdavan.aio.vip.SkuPriceCache;
import com.evdavan.model.SampleDbHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class VipRecordDetailsActivity extends BaseActivity {

    private static final String TAG = "VipDetailsActivity";

    /**
     * Only assigned in initViews, after the null check on recordData, so it stays null whenever no
     * section views were built; onKeyDown relies on this.
     */
    public View progressContainer;
    private View emptyContainer;
    private TextView debugText;
    private ViewGroup scrollContainer;

    /**
     * Holds the five section views in a fixed order; index 2 must stay the Mp3DetailView because
     * updatePushedState and onKeyDown fetch it by position.
     */
    private ArrayList<ResultDetailView> sectionViews;
    private RecordFragment.RecordData recordData;
    /**
     * -1 is both the intent default and the marker for the demo screen; the analytics calls in
     * onPostCreate and finish compare against exactly -1.
     */
    public long sectionEndId = -1;

    /**
     * Only set in demo mode through initBilling, and cleared again in onDestroy, so every use
     * outside the click path checks it for null first.
     */
    private BillingManager billingManager;


    @Override
    protected int getLayoutResId() {
        return R.layout.vip_record_detail_activity;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate, and loadSectionFromIntent runs before initViews,
        // because initViews returns early while recordData is still null.
        super.setTitle(R.string.record_details_activity_title);
        super.onCreate(savedInstanceState);
        loadSectionFromIntent();

        initViews();
        FirebaseUtil.logEvent(getAppContext(), "ad_details_pgshow");
    }

    private void loadSectionFromIntent() {
        if (getIntent() != null) {
            sectionEndId = getIntent().getLongExtra("extra_section_end_id", -1);
            Log.i(getLogTag(), "SCORE::initIntent, mCurrentSectionEndId = " + sectionEndId);
            // A non-negative id loads the stored section; any negative id, including a missing
            // extra, builds the demo screen instead. If the query gives no data, initViews builds
            // nothing and all forwarding loops are skipped.
            if (sectionEndId >= 0) {
                recordData = SampleDbHelper.getInstance(getAppContext()).querySection(sectionEndId);
            } else {
                initStageData(); // fake stage-chart data for vip activity
            }
        }
    }


    /**
     * Demo path: starts billing, shows the empty container and the upgrade button, and fills
     * recordData with a fixed night so the chart views have something to draw.
     */
    private void initStageData() {
        Log.e("VipDetailsActivity", "initFakeModels");
        initBilling();
        emptyContainer = findViewById(R.id.empty_container);
        // The title bar and the status bar get the same colour so the top of the demo screen reads
        // as one band.
        findViewById(R.id.title_bar_container).setBackgroundColor(getColorCompat(R.color.color_010913));
        ImmersiveBarUtil.setColor(this, getColorCompat(R.color.color_010913));

        // clickListener is a field initialised at construction, so it is already non-null here,
        // before any view exists.
        findViewById(R.id.button_container).setOnClickListener(clickListener);

        emptyContainer.setVisibility(View.VISIBLE);
        recordData = new RecordFragment.RecordData();
        // Copies the negative id into sectionStartId, so the debug text and the repository checks
        // on destroy see that value.
        recordData.sectionStartId = sectionEndId;

        // From 23:00 today to 07:00 tomorrow, which is the same 8 hours as duration: 8 × 3600 ×
        // 1000 = 28,800,000 ms.
        recordData.startTime = getDayBoundaryMillis(true);
        recordData.endTime = getDayBoundaryMillis(false);

        recordData.duration = 8 * 3600 * 1000L;
        recordData.efficiency = 25.0F;
        recordData.hours = 8;
        recordData.count = 64;

        recordData.levels = "[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]";
        // Half-hour interval: 30 × 60 × 1000 = 1,800,000 ms.
        recordData.interval = 30 * 60 * 1000L;

        // Each sample is a fresh ContentValues holding a "max" value and a "stage_color" taken
        // from one of the four vip_status colours (awake, light, deep, rem). Samples are appended
        // in list order, so their order is the order along the night.
        ContentValues value0, value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12, value13, value14, value15, value16, value17, value18, value19, value20, value21, value22, value23, value24, value26, value27, value28, value29, value30, value31, value32, value33, value34, value35, value36, value37, value38, value39, value40, value41;
        value0 = new ContentValues();
        value0.put("max", 90);
        value0.put("stage_color", getResources().getColor(R.color.vip_status_awake));
        recordData.samples.add(value0);
        value1 = new ContentValues();
        value1.put("max", 63);
        value1.put("stage_color", getResources().getColor(R.color.vip_status_awake));
        recordData.samples.add(value1);

        value2 = new ContentValues();
        value2.put("max", 41);
        value2.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value2);
        value3 = new ContentValues();
        value3.put("max", 41);
        value3.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value3);
        value4 = new ContentValues();
        value4.put("max", 48);
        value4.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value4);
        value5 = new ContentValues();
        value5.put("max", 69);
        value5.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value5);
        value6 = new ContentValues();
        value6.put("max", 69);
        value6.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value6);
        value7 = new ContentValues();
        value7.put("max", 52);
        value7.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value7);
        value8 = new ContentValues();
        value8.put("max", 33);
        value8.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value8);
        value9 = new ContentValues();
        value9.put("max", 33);
        value9.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value9);
        value10 = new ContentValues();
        value10.put("max", 36);
        value10.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value10);
        value11 = new ContentValues();
        value11.put("max", 36);
        value11.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value11);
        value12 = new ContentValues();
        value12.put("max", 62);
        value12.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value12);
        value13 = new ContentValues();
        value13.put("max", 62);
        value13.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value13);
        value14 = new ContentValues();
        value14.put("max", 39);
        value14.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value14);
        value15 = new ContentValues();
        value15.put("max", 39);
        value15.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value15);
        value16 = new ContentValues();
        value16.put("max", 65);
        value16.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value16);
        value17 = new ContentValues();
        value17.put("max", 50);
        value17.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value17);
        value18 = new ContentValues();
        value18.put("max", 40);
        value18.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value18);
        value19 = new ContentValues();
        value19.put("max", 46);
        value19.put("stage_color", getResources().getColor(R.color.vip_status_rem));
        recordData.samples.add(value19);
        value20 = new ContentValues();
        value20.put("max", 56);
        value20.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value20);
        value21 = new ContentValues();
        value21.put("max", 41);
        value21.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value21);
        value22 = new ContentValues();
        value22.put("max", 41);
        value22.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value22);
        value23 = new ContentValues();
        // These two entries store a float for "max", while the rest store ints.
        value23.put("max", 67.7f);
        value23.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value23);
        value24 = new ContentValues();
        value24.put("max", 67.7f);
        value24.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value24);
        value26 = new ContentValues();
        value26.put("max", 46);
        value26.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value26);
        value27 = new ContentValues();
        value27.put("max", 52);
        value27.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value27);
        value28 = new ContentValues();
        value28.put("max", 41);
        value28.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value28);
        value29 = new ContentValues();
        value29.put("max", 55);
        value29.put("stage_color", getResources().getColor(R.color.vip_status_rem));
        recordData.samples.add(value29);
        value30 = new ContentValues();
        value30.put("max", 51);
        value30.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value30);
        value31 = new ContentValues();
        value31.put("max", 44);
        value31.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value31);
        value32 = new ContentValues();
        value32.put("max", 44);
        value32.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value32);
        value33 = new ContentValues();
        value33.put("max", 37);
        value33.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value33);
        value34 = new ContentValues();
        value34.put("max", 29);
        value34.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value34);
        value35 = new ContentValues();
        value35.put("max", 34);
        value35.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value35);
        value36 = new ContentValues();
        value36.put("max", 34);
        value36.put("stage_color", getResources().getColor(R.color.vip_status_deep));
        recordData.samples.add(value36);
        value37 = new ContentValues();
        value37.put("max", 50);
        value37.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value37);
        value38 = new ContentValues();
        value38.put("max", 54);
        value38.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value38);
        value39 = new ContentValues();
        value39.put("max", 41);
        value39.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value39);
        value40 = new ContentValues();
        value40.put("max", 50);
        value40.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value40);
        value41 = new ContentValues();
        value41.put("max", 45);
        value41.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value41);

        // value41 is reused as a variable only; each assignment creates a new ContentValues, so
        // the list receives separate objects and not the same one several times.
        value41 = new ContentValues();
        value41.put("max", 47);
        value41.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value41);

        value41 = new ContentValues();
        value41.put("max", 40);
        value41.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value41);

        value41 = new ContentValues();
        value41.put("max", 40);
        value41.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value41);

        value41 = new ContentValues();
        value41.put("max", 34);
        value41.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value41);

        value41 = new ContentValues();
        value41.put("max", 34);
        value41.put("stage_color", getResources().getColor(R.color.vip_status_light));
        recordData.samples.add(value41);
        // Reassigning value3 and value4 does not touch the entries added earlier, which keep their
        // own objects. These two awake samples close the night, making 48 entries in all.
        value3 = new ContentValues();
        value3.put("max", 52);
        value3.put("stage_color", getResources().getColor(R.color.vip_status_awake));
        recordData.samples.add(value3);
        value4 = new ContentValues();
        value4.put("max", 69);
        value4.put("stage_color", getResources().getColor(R.color.vip_status_awake));
        recordData.samples.add(value4);
    }

    /**
     * 获取日期边界毫秒：
     *
     * @param now true: 当天，false：次日
     * @return 当日 23:00:00 / 次日 07:00:00 毫秒
     */
    private long getDayBoundaryMillis(boolean now) {
        // Uses the default time zone and the current moment, then overwrites the time fields.
        // Example: called at 10:15 on the 31st with now = false gives the 1st of the next month at
        // 07:00:00.000, because adding a DATE rolls the month over.
        Calendar calendar = Calendar.getInstance();
        if (!now) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, now ? 23 : 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void initViews() {
        if (recordData == null) {
            return;
        }

        // Each section view receives the same RecordData instance, so they all describe one
        // section.
        sectionViews = new ArrayList<>();
        sectionViews.add(new RecordChartView(this, recordData));
        sectionViews.add(new DurGoalDetailView(this, recordData));
        sectionViews.add(new Mp3DetailView(this, recordData));
        sectionViews.add(new NoteDetailView(this, recordData));
        sectionViews.add(new FactorDetailView(this, recordData));

        scrollContainer = findViewById(R.id.scroll_container);
        for (int i = 0; sectionViews != null && i < sectionViews.size(); i++) {
            // Each createView is wrapped on its own, so one failing section is skipped and the
            // rest still get added to the scroll container.
            try {
                scrollContainer.addView(sectionViews.get(i).createView());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        progressContainer = findViewById(R.id.progress_container);
        debugText = findViewById(R.id.debug_text);
        // The debug label is visible only in debug builds and shows sectionStartId, which is
        // negative on the demo screen.
        debugText.setVisibility(App.isDebug ? View.VISIBLE : View.GONE);
        if (recordData != null) {
            debugText.setText(String.valueOf(recordData.sectionStartId));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forwarded only after the activity's own post-create, with the same per-section catch as
        // in initViews.
        for (int i = 0; sectionViews != null && i < sectionViews.size(); i++) {
            try {
                sectionViews.get(i).onPostCreate();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (sectionEndId != -1) {
            FirebaseUtil.logEvent(getAppContext(), "Re_Dtls_Pro_Show");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The views are built from the section in onCreate, so the new section gets a screen of its own.
        finish();
        startActivity(intent);
    }

    /**
     * Reachable only on the demo screen, because the listener is attached in initStageData after
     * initBilling, so billingManager is set when launchBillingFlow runs.
     */
    private void onUpgradeClick(View view) {
        if (view.getId() == R.id.button_container) {
            FirebaseUtil.logEvent(getAppContext(), "Re_Dtls_View_Upgrade");
            // Without cached prices there are no product details to launch with, so a toast is
            // shown instead.
            if (!SkuPriceCache.isCacheEmpty()) {
                launchBillingFlow(skuId);
            } else {
                String msg = getAppContext().getResources().getString(R.string.vip_activity_not_support_billing);
                Toast.makeText(getAppContext(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The one product offered by the upgrade button; the same id is looked up in SkuPriceCache
     * before the flow is launched.
     */
    private String skuId = "year_39.99_20210106";
    private View.OnClickListener clickListener = this::onUpgradeClick;

    private void initBilling() {
        billingManager = BillingManager.getInstance(this);
        // onDestroy removes this exact listener instance, so the field must not be replaced while
        // it is registered.
        billingManager.addBillingListener(purchasesListener);
        Log.i(TAG, "initBilling, isReady = " + billingManager.isReady());
        billingManager.initBilling();
    }

    private BillingManager.BillingListener purchasesListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
            // A null list with a result means the purchase failed or was cancelled and is reported
            // with its response code. A non-zero code with a non-null list matches neither branch
            // and records nothing.
            if (billingResult != null && purchaseList != null) {
                Log.i(BillingManager.TAG, "mPurchasesListener, result / purchases = " + billingResult.getResponseCode() + " / " + purchaseList);
                // Needs response code 0, a non-empty list and at least one entry in PURCHASED
                // state; anything else leaves the screen open.
                if (billingResult.getResponseCode() == 0 && purchaseList.size() > 0 && hasPurchased(purchaseList)) {
                    // The VIP flag is written first so it is stored before the screen closes;
                    // finish only schedules the close, so the steps below still run.
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putInt("key_int_is_vip", 1).apply();
                    setResult(RESULT_OK);
                    finish();
                    FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");
                    if (purchaseList.size() > 0 && billingManager != null) {
                        // Only the first purchase's product is looked up for these two logging
                        // calls.
                        billingManager.logFacebookPurchase(SkuPriceCache.getSkuDetails(purchaseList.get(0).getSku()));
                        billingManager.logFacebookSubscribe(SkuPriceCache.getSkuDetails(purchaseList.get(0).getSku()));
                    }
                    // send to server
                    ThreadPoolUtil.executeSingleThread("http://backend.example/trade/verify", () -> pushPurchasesWithRetry(purchaseList));
                    // ack purchase
                    if (billingManager != null) {
                        // Acknowledgement is sent separately from the server post; the null check
                        // covers the listener firing after onDestroy has cleared billingManager.
                        billingManager.acknowledgePurchases(purchaseList, acknowledgeListener);
                    }
                }
            } else if (billingResult != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("response", billingResult.getResponseCode());
                FirebaseUtil.sendEvent(getAppContext(), "PurchasePro_fail", bundle);
            }
        }
        // Returns on the first PURCHASED entry and skips null entries; an empty list, or one with
        // only non-purchased entries, gives false.
        private boolean hasPurchased(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
            return false;
        }

        // Blocking, so it runs on the single worker thread. One first attempt plus at most 6
        // retries, each after 10 seconds: if every post fails, 7 posts are made over about a
        // minute; the first HTTP 200 stops the loop.
        private void pushPurchasesWithRetry(List<Purchase> purchases) {
            int resCode = ApiHelper.postPurchaseCode(getAppContext(), purchases);
            int retry = 0;
            while (resCode != HttpURLConnection.HTTP_OK && retry < 6) {
                Log.i(BillingManager.TAG, "mPurchasesListener, curRetry " + ++retry);
                ThreadUtil.sleepQuietly(10000L);
                resCode = ApiHelper.postPurchaseCode(getAppContext(), purchases);
            }
        }
    };

    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // Only a response code of 0 is logged; other results are ignored.
            if (billingResult.getResponseCode() == 0) {
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_ack_ok");
            }
        }
    };

    private void launchBillingFlow(String skuId) {
        // The flow is launched with the cached details for skuId; the purchase outcome arrives
        // through purchasesListener, not through this return value.
        BillingResult result = billingManager.launchBillingFlow(this, SkuPriceCache.getSkuDetails(skuId));
        if (result != null) {
            Log.i(BillingManager.TAG, "launchBillingFlow, skuId = " + skuId + ", res = " + result.getResponseCode());
            // Response code 7 is treated as an existing purchase: the VIP flag is set and the
            // screen closes with RESULT_OK, without the server post or acknowledgement done in
            // purchasesListener.
            if (result.getResponseCode() == 7) {
                PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putInt("key_int_is_vip", 1).apply();
                setResult(RESULT_OK);
                finish();
                FirebaseUtil.logEvent(getAppContext(), "PurchasePro_success");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1002 with RESULT_OK closes this screen with RESULT_OK as well; the result is
        // still forwarded to every section below.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        if (sectionViews != null) {
            for (ResultDetailView view : sectionViews) {
                view.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void uploadSleepReport() {
        if (recordData == null) {
            return;
        }
        if (sectionViews == null) {
            return;
        }
        // The check is repeated when the task runs on the worker thread, so a section that is
        // recorded in between is not pushed again.
        if (!SleepRepositoryFactory.getInstance().hasSection(recordData.sectionStartId)) {
            ThreadPoolUtil.executeSingleThread("http://backend.example/basis/sleep_report", this::updatePushedState);
        }
    }

    private void updatePushedState() {
        // Runs after onDestroy, which detaches the sections but leaves sectionViews and recordData
        // set, so the Mp3DetailView counters can still be read.
        if (!SleepRepositoryFactory.getInstance().hasSection(recordData.sectionStartId) && sectionViews.get(2) instanceof Mp3DetailView) {
            Mp3DetailView mp3DetailView = (Mp3DetailView) sectionViews.get(2);
            // The push outcome is stored as 1 for success and 0 for failure against the section
            // id; if the repository update fails, a non-fatal exception is sent to Crashlytics.
            int success = ApiHelper.pushSectionModels(getAppContext(), recordData, mp3DetailView.mp3Count, mp3DetailView.totalSize) ? 1 : 0;
            long sectionId = recordData.sectionStartId;
            long firstId = recordData.startTime;
            long lastId = recordData.endTime;
            boolean updated = SleepRepositoryFactory.getInstance().updateRatings(sectionId, success);
            if (!updated) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("SyncDbHelper updatePushed result is " + updated));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister first and then drop the references, so no billing callback reaches this
        // screen after it is destroyed.
        if (billingManager != null) {
            billingManager.removeBillingListener(purchasesListener);
            billingManager = null;
        }
        acknowledgeListener = null;
        purchasesListener = null;
        for (int i = 0; sectionViews != null && i < sectionViews.size(); i++) {
            sectionViews.get(i).detach();
        }
        // Done last, after the sections are detached, because it only needs recordData and the
        // Mp3DetailView counters.
        uploadSleepReport();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult, requestCode, grantResults=" + requestCode + ", " + Arrays.toString(grantResults));
        // Every section sees each permission result and must pick out its own request code.
        for (int i = 0; sectionViews != null && i < sectionViews.size(); i++) {
            sectionViews.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; sectionViews != null && i < sectionViews.size(); i++) {
            sectionViews.get(i).onResume();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for every finish of a real section, including the ones from onActivityResult,
        // onNewIntent and the purchase paths.
        if (sectionEndId != -1) {
            FirebaseUtil.logEvent(getAppContext(), "Re_Dtls_View_MoreReports_back");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // progressContainer is null when initViews returned early, so this short-circuits before
        // sectionViews, which would also be null, is read.
        if (KeyEvent.KEYCODE_BACK == keyCode && progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
            progressContainer.setVisibility(View.GONE);
            // The size check guarantees that index 2 exists before it is read.
            if (sectionViews.size() > 2 && sectionViews.get(2) instanceof Mp3DetailView) {
                Mp3DetailView detailView = (Mp3DetailView) sectionViews.get(2);
                if (detailView != null && detailView.shareTask != null) {
                    detailView.shareTask.cancel(true);
                    LogUtil.logVerbose(TAG, "onKeyDown, mShareTask cancel");
                }
            }
            // The back key is consumed, so closing the progress overlay and cancelling the share
            // does not also close the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

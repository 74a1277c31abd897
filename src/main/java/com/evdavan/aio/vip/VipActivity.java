/*
 * Shows a subscription paywall with week, month and year plans, fills their prices from
 * SkuPriceCache and starts Play Billing purchases through the BillingManager singleton.
 * handleIntent reads the entry page, purchase source and vipSku; initViews binds the views,
 * preselects the year plan, registers purchasesListener and builds the loading dialog;
 * bindListeners routes the six tappable views to clickListener. A plan tap or the buy button runs
 * handleBuyClick, then skuQueryListener, then launchBillingFlow. The result arrives in
 * purchasesListener, which stores the VIP flag, closes the screen, logs analytics, reports the
 * purchases to the server and acknowledges them.
 */
package com.evdavan.aio.vip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import app.common.SpanUtils;
import app.analytics.FirebaseUtil;
import app.math.MathUtil;
import app.task.TaskListener;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;
import app.log.LogUtil;
import app.context.IntentUtils;
import app.sleep.util.UserCache;
import app.sleep.util.VipPrefs;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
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

import java.util.List;

public class VipActivity extends BaseActivity<BasePresenter> {

	private ConvenientBanner bannerView;

	private View weekLayout;
	private View monthLayout;
	private View yearLayout;

	private TextView weekPriceText;
	private TextView monthPriceText;
	private TextView yearPriceText;

	private TextView perOfWeekText;
	private TextView perOfMonthText;
	private TextView perOfYearText;

	private View buyContainer;
	private View backView;

	/**
	 * SKU that launchBillingFlow buys when a purchase starts; plan taps overwrite it, and
	 * initViews replaces this month default with the year SKU through selectYearPlan.
	 */
	private String selectedSku = "month_14.99_20210106";

	private BillingManager billingManager;
	/**
	 * Logs the acknowledgement event only when the acknowledge call returns response code 0; any
	 * other code is dropped without logging.
	 */
	private AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener(){
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult result) {
			if (result.getResponseCode() == 0) {
				FirebaseUtil.logEvent(appContext(), "PurchasePro_ack_ok");
			}
		}
	};

	/**
	 * Layout variant from the "vip_sku" extra, 0 when absent: 0 shows a struck-through yearly
	 * reference price, 5 greys that line, other non-zero values show a per-week and per-month
	 * breakdown, and 6 or 7 hide the week or month plan in onPostCreate.
	 */
	private int vipSku = 0;
	private String pageFrom; // 从什么页面进入；purchaseFrom，从什么来源进入购买；
	private String purchaseFrom;

	private TextView redFlagText;

    private TitleBar titleBar;
	private View restorePurchaseView;
	private PurchaseRestoreController restoreController;
	private MaterialDialog loadingDialog;
    /**
     * Makes onResume schedule the delayed reveal of the title bar's left image once per activity
     * instance, not on every return to the foreground.
     */
    private boolean delayStarted;
    /**
     * Created while the activity is built, so its messages run on that thread; message 1 makes the
     * title bar's left image, hidden in initViews, visible again.
     */
    private Handler closeHandler = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
				if (titleBar != null && titleBar.getLeftImg() != null) {
                    titleBar.getLeftImg().setVisibility(View.VISIBLE);
                }
            }
        }
    };

	@Override
	protected int getLayoutId() {
		return R.layout.vip_activity;
	}

	@Override
	protected BasePresenter createPresenter() {
		return null;
	}

	@Override
	protected void loadData() {

	}

	/**
	 * These static helpers read and write plan and VIP state in default SharedPreferences, so
	 * other screens can use them without an instance; apply() writes asynchronously.
	 */
	public static void saveVipSku(Context context, String sku) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("key_int_vip_sku", sku).apply();
	}
	public static void saveVipType(Context context, int type) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt("key_int_vip_type", type).apply();
	}

	private Context appContext() {
		return getApplicationContext();
	}

	public static String getVipSku(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when no SKU has been saved.
		return sp.getString("key_int_vip_sku", "");
	}
	public static int getVipType(Context context, int defaultType) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt("key_int_vip_type", defaultType);
	}

	/**
	 * With an empty SKU cache it asks BillingManager to load details, with skuQueryListener as the
	 * callback. With a filled cache it calls skuQueryListener.onError() directly, and that is the
	 * method that launches the purchase.
	 */
	private void handleBuyClick() {
        Log.i("VipActivity", "handleBuyClick, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
		if (SkuPriceCache.isCacheEmpty()) {
			BillingManager.getInstance(appContext()).loadSkuDetails(skuQueryListener);
		} else {
			skuQueryListener.onError();
		}
	}

	/**
	 * Callback for the SKU query: onStart shows the loading dialog, onError hides it and either
	 * launches the billing flow for selectedSku or shows a not-supported toast, and onSuccess does
	 * nothing. Throwables from both dialog paths are caught and discarded.
	 */
	private TaskListener skuQueryListener = new TaskListener() {
		@Override
		public void onStart() {
			try {
				if (loadingDialog != null) {
					loadingDialog.show();
				}
			} catch (Throwable e) {

			}
		}

		@Override
		public void onError() {
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Log.i("VipActivity", "mOnQuerySkuDetails, onPostRun, getSkuDetailsCount = " + SkuPriceCache.getCacheSize());
				// Checked again because this can run after a load attempt that left the cache
				// empty.
				if (!SkuPriceCache.isCacheEmpty()) {
					launchBillingFlow(selectedSku);
				} else {
					String text = appContext().getResources().getString(R.string.vip_activity_not_support_billing);
					Toast.makeText(appContext(), text, Toast.LENGTH_LONG).show();
				}
			} catch (Throwable e) {

			}
		}

		@Override
		public void onSuccess() {

		}
	};



	/**
	 * Logs a "purchase_" event keyed by pageFrom each time a purchase starts; a null or unlisted
	 * pageFrom logs nothing. handleIntent logs the matching "Proshow_" events when the page opens.
	 */
	private void trackPurchaseSource() {
		if (pageFrom != null) {
			if (pageFrom.equals("MainActivity")) {
				FirebaseUtil.logEvent(appContext(), "purchase_records_icon");
			} else if (pageFrom.equals("RecordFragment")) {
				FirebaseUtil.logEvent(appContext(), "purchase_records_viewmore");
			} else if (pageFrom.equals("RecordFragment2")) {
				FirebaseUtil.logEvent(appContext(), "purchase_records_backup");
			} else if (pageFrom.equals("RecordFragment_Calendar")) {
				FirebaseUtil.logEvent(appContext(), "purchase_Calendar");
			} else if (pageFrom.equals("SoundSettingChoose")) {
				FirebaseUtil.logEvent(appContext(), "purchase_lullabies");
			} else if (pageFrom.equals("ResultActivity") || pageFrom.equals("RecordDetailsActivity")) {
				FirebaseUtil.logEvent(appContext(), "purchase_noise");
			} else if (pageFrom.equals("SleepingFragment")) {
				FirebaseUtil.logEvent(appContext(), "purchase_Sleeping_Notes");
			} else if (pageFrom.equals("VipDetailsActivity")) {
				FirebaseUtil.logEvent(appContext(), "purchase_Vip_Record_Details");
			} else if (pageFrom.equals("v1_sleep_pro_buy")) {
				FirebaseUtil.logEvent(appContext(), "v1_sleep_pro_buy");
			} else if (pageFrom.equals("Mp3DetailView")) {
				FirebaseUtil.logEvent(appContext(), "v1_records_noise_probuy");
			} else if (pageFrom.equals("EditableNoteDetailView")) {
				FirebaseUtil.logEvent(appContext(), "v1_records_notes_probuy");
			}
		}
	}


	/**
	 * Fills the price labels and marks the year plan selected without clearing the other two
	 * layouts.
	 */
	private void selectYearPlan() {
		refreshPrices();
		selectedSku = "year_39.99_20210106";
		yearLayout.setSelected(true);
	}

	/**
	 * Fills the auto-scrolling banner with the adapter's items and starts rotation.
	 */
	private void initBanner() {
		VipBannerAdapter adapter = new VipBannerAdapter(context);
		bannerView.setPages(adapter, adapter.loadBannerItems());
		bannerView.startTurning();
	}

	/**
	 * Registers purchasesListener before initBilling so results from the shared BillingManager
	 * reach this screen; onDestroy removes it again.
	 */
	private void initBilling() {
		billingManager = BillingManager.getInstance(context);
		billingManager.addBillingListener(purchasesListener);
		Log.i("VipActivity", "initBilling, isReady = " + billingManager.isReady());
		billingManager.initBilling();
	}

	private BillingManager.BillingListener purchasesListener = new BillingManager.BillingListener() {

		// Posts the purchases with purchaseFrom and retries while the returned code is not 200:
		// one first try plus up to 6 retries 10 seconds apart, so at most 7 posts and about 60
		// seconds of sleep. It blocks, so it runs on the executor thread below.
		private void verifyPurchases(List<Purchase> purchases) {
			int retry = 0;
			int code = ApiHelper.postPurchaseCodeWithMusic(appContext(), purchases, purchaseFrom);
			while (code != 200 && retry < 6) {
				retry++;
				Log.i(BillingManager.TAG, "mPurchasesListener, curRetry " + retry);
				ThreadUtil.sleepQuietly(10 * 1000);
				code = ApiHelper.postPurchaseCodeWithMusic(appContext(), purchases, purchaseFrom);
			}
		}

		@Override
		public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			// Both arguments must be non-null to count as an update. A non-null result with a null
			// list goes to the failure branch and logs its response code; a non-null pair with a
			// non-zero code or an empty list does nothing.
			if (result != null && purchases != null) {
				Log.i(BillingManager.TAG, "mPurchasesListener, result / purchases = " + result.getResponseCode() + " / " + purchases);
				if (result.getResponseCode() == 0 && purchases.size() > 0) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext());
					// Stored under the same key that saveVipState and launchBillingFlow write.
					sp.edit().putInt("key_int_is_vip", 1).apply();
					setResult(RESULT_OK);
					// finish() only queues the close, so the logging, server report and
					// acknowledgement below still run.
					finish();
					FirebaseUtil.logEvent(appContext(), "PurchasePro_success");
					if (purchases.size() > 0) {
					    if (billingManager != null) {
							// Only the first purchase's SKU is looked up in SkuPriceCache for
							// these two logs.
							billingManager.logFacebookPurchase(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
							billingManager.logFacebookSubscribe(SkuPriceCache.getSkuDetails(purchases.get(0).getSku()));
                        }
					}
					// Success events are split by entry page: an unlisted non-null page logs none
					// of these, and a null pageFrom logs "pro_suc_pay1".
					if ("Mp3DetailView".equals(pageFrom) || "ResultActivity".equals(pageFrom) || "RecordDetailsActivity".equals(pageFrom)) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_noises");
					} else if ("SleepingFragment".equals(pageFrom) || "EditableNoteDetailView".equals(pageFrom)) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_notes");

					} else if ("RecordFragment2".equals(pageFrom)) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_backup");
					} else if ("SoundSettingChoose".equals(pageFrom) || MusicsFragment.TAG.equals(pageFrom)) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_music");
					} else if ("v1_sleep_pro_buy".equals(pageFrom)) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_sleep_icon");
					} else if (pageFrom == null) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_pay1");
					}

					if ("suc_history".equals(purchaseFrom)) {
						FirebaseUtil.logEvent(appContext(), "trend_pro_suc");
					} else if ("pro_suc_old".equals(purchaseFrom)) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_old");
					} else if ("pro_suc_more".equals(purchaseFrom)) {
						FirebaseUtil.logEvent(appContext(), "pro_suc_more");
					}

					// Report the purchases to the server off the main thread, retrying on failure
					ThreadPoolUtil.executeSingleThread("http://vip-api.example/trade/verify", () -> {
						verifyPurchases(purchases);
					});
					// Acknowledgement is requested right away on this thread, without waiting for
					// the server report.
					if (billingManager != null) {
						billingManager.acknowledgePurchases(purchases, ackListener);
					}
				}
			} else {
				if (result != null) {
					Bundle params = new Bundle();
					params.putInt("response", result.getResponseCode());
					FirebaseUtil.sendEvent(appContext(), "PurchasePro_fail", params);
				}
			}

		}
	};

	/**
	 * Builds an indeterminate, non-cancelable progress dialog without showing it; skuQueryListener
	 * shows and dismisses it and skips both while loadingDialog is null.
	 */
	private void showLoadingDialog() {
		getActivity();
		MaterialDialog.Builder mdBuilder = new MaterialDialog.Builder(this);
		mdBuilder.progress(true, 0);
		mdBuilder.content(R.string.record_fragment_loading);
		mdBuilder.cancelable(false);
		loadingDialog = mdBuilder.build();
	}

	/**
	 * One listener for the views wired in bindListeners; it picks the branch by comparing the
	 * clicked view with the stored fields.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == backView) {
				VipPrefs.hideVipRecommend();
				finish();
			} else if (view == weekLayout) {
				selectedSku = "week_9.99_20210106";
				weekLayout.setSelected(true);
				monthLayout.setSelected(false);
				yearLayout.setSelected(false);
				if (VipPrefs.isVipRecommendShown()) {
					FirebaseUtil.logEvent(appContext(), "v1_pay_1_week");
				}
				FirebaseUtil.logEvent(appContext(), "PurchasePro_WeeklyClick");
				handleBuyClick();
				trackPurchaseSource();
			} else if (view == monthLayout) {
				selectedSku = "month_14.99_20210106";
				monthLayout.setSelected(true);
				weekLayout.setSelected(false);
				yearLayout.setSelected(false);
				if (VipPrefs.isVipRecommendShown()) {
					FirebaseUtil.logEvent(appContext(), "v1_pay_1_months");
				}
				FirebaseUtil.logEvent(appContext(), "PurchasePro_MonthlyClick");
				handleBuyClick();
				trackPurchaseSource();
			} else if (view == yearLayout) {
				selectedSku = "year_39.99_20210106";
				monthLayout.setSelected(false);
				weekLayout.setSelected(false);
				yearLayout.setSelected(true);
				if (VipPrefs.isVipRecommendShown()) {
					FirebaseUtil.logEvent(appContext(), "v1_pay_1_year");
				}
				FirebaseUtil.logEvent(appContext(), "PurchasePro_YearlyClick");
				handleBuyClick();
				trackPurchaseSource();
			} else if (view == buyContainer) {
				FirebaseUtil.logEvent(appContext(), "PurchasePro_btnPurchase");
				if (VipPrefs.isVipRecommendShown()) {
					FirebaseUtil.logEvent(appContext(), "v1_pay_1_continue");
				}
				handleBuyClick();
				trackPurchaseSource();
			} else if (view == restorePurchaseView) {
				if (VipPrefs.isVipRecommendShown()) {
					FirebaseUtil.logEvent(appContext(), "v1_pay_1_restore");
				}
				// Created on the first restore tap and reused after that; its callback closes this
				// screen, and onDestroy releases it.
				if (restoreController == null) {
					restoreController = new PurchaseRestoreController(context);
					restoreController.setCallback(()-> finishActivity());
				}
				restoreController.restorePurchases();
			}
		}

		private void finishActivity() {
			finish();
		}
	};

	@Override
	protected void handleIntent(Intent intent) {
		// Missing extras leave pageFrom and purchaseFrom null and vipSku 0, the default layout.
		pageFrom = intent.getStringExtra("page_from");
		purchaseFrom = intent.getStringExtra("purchase_from");
		vipSku = intent.getIntExtra("vip_sku", 0);
		Log.i("VipActivity", "handleIntent, mActivityFrom, mPurchaseFrom, mVipSku = " + pageFrom + ", " + purchaseFrom + ", " + vipSku);
		if (pageFrom != null) {
			if (pageFrom.equals("MainActivity")) {
				FirebaseUtil.logEvent(appContext(), "Proshow_records_icon");
			} else if (pageFrom.equals("RecordFragment")) {
				FirebaseUtil.logEvent(appContext(), "Proshow_records_viewmore");
			} else if (pageFrom.equals("RecordFragment2")) {
				FirebaseUtil.logEvent(appContext(), "Proshow_records_backup");
			} else if (pageFrom.equals("RecordFragment_Calendar")) {
				FirebaseUtil.logEvent(appContext(), "Proshow_Calendar");
			} else if (pageFrom.equals("SoundSettingChoose")) {
				FirebaseUtil.logEvent(appContext(), "Proshow_lullabies");
			} else if (pageFrom.equals("ResultActivity") || pageFrom.equals("RecordDetailsActivity")) {
				FirebaseUtil.logEvent(appContext(), "Proshow_noise");
			} else if (pageFrom.equals("SleepingFragment")) {
				FirebaseUtil.logEvent(appContext(), "Proshow_Sleeping_Notes");
			} else if (pageFrom.equals("Mp3DetailView")) {
				FirebaseUtil.logEvent(appContext(), "v1_records_noise_propgshow");
			} else if (pageFrom.equals("EditableNoteDetailView")) {
				FirebaseUtil.logEvent(appContext(), "v1_records_notes_propgshow");
			}
		}
	}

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
	protected void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		// Stays hidden until the delayed message scheduled in onResume makes it visible.
		titleBar.getLeftImg().setVisibility(View.GONE);
		StatusBarUtils.setStatusMargin(titleBar);

		bannerView = (ConvenientBanner) findViewById(R.id.banner);
		weekLayout = findViewById(R.id.week_layout);
		monthLayout = findViewById(R.id.month_layout);
		yearLayout = findViewById(R.id.year_layout);
		monthPriceText = (TextView) findViewById(R.id.month_price);
		weekPriceText = (TextView) findViewById(R.id.week_price);
		perOfMonthText = (TextView) findViewById(R.id.per_of_mo);
		perOfWeekText = (TextView) findViewById(R.id.per_of_week);
		yearPriceText = (TextView) findViewById(R.id.year_price);
		perOfYearText = (TextView) findViewById(R.id.per_of_year);
		// If handleIntent has not set vipSku, the field is 0 and the struck-through red style is
		// used.
		if (vipSku == 0) {
			perOfYearText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			perOfYearText.setTextColor(Color.parseColor("#FE225E"));
		} else if (vipSku == 5) {
			perOfYearText.setTextColor(IntentUtils.getColor3(appContext(), R.color.white_transparent_50));
		}
		buyContainer = findViewById(R.id.buy_container);
		restorePurchaseView = findViewById(R.id.restore_purchase_tv);
		backView = findViewById(R.id.back_iv);
		redFlagText = (TextView) findViewById(R.id.red_flag_medium_txt);

		// Must come after the findViewById calls above, because refreshPrices writes to those text
		// views.
		selectYearPlan();
		initBilling();
		initBanner();
		showLoadingDialog();
		FirebaseUtil.logEvent(appContext(), "PurchasePro_Show");
	}

	@Override
	protected void onDestroy() {
		// Removes this screen's listener from the BillingManager singleton so later purchase
		// results no longer reach it, releases the restore controller and drops a pending close
		// message.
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
        if (closeHandler != null) {
            closeHandler.removeCallbacksAndMessages(null);
        }
	}

	/**
	 * Sets fallback labels first, from SkuPriceCache.getSkuPrice and fixed strings; when SKU
	 * details are cached, overwrites them with currency code plus price. Micros are divided by
	 * 1,000,000 as a float, so 30,000,000 micros shows as "USD 30.0", not "30.00".
	 */
	private void refreshPrices() {
		String unit = getString(R.string.per_week);
		String text = SkuPriceCache.getSkuPrice("week_9.99_20210106");
		weekPriceText.setText(text);
		perOfWeekText.setText(text + unit);
		unit = getString(R.string.percent_month);
		text = SkuPriceCache.getSkuPrice("month_14.99_20210106");
		monthPriceText.setText(text);
		perOfMonthText.setText(SkuPriceCache.formatDiscountTitle(text, 3, unit));
		text = SkuPriceCache.getSkuPrice("year_39.99_20210106");
		yearPriceText.setText(text);
		if (vipSku == 0) {
			perOfYearText.setText("$119.99");
		} else {
			perOfYearText.setText(SpanUtils.formatString(appContext(), R.string.vip_activity_per_week_and_month,
					"$0.74",
					"$3.33"));
		}
		redFlagText.setText(getString(R.string.vip_activity_year_save, "$80"));
		if (!SkuPriceCache.isCacheEmpty()) {
			SkuDetails weekSkuDetails = SkuPriceCache.getSkuDetails("week_9.99_20210106");
			if (weekSkuDetails != null) {
				String priceUnit = weekSkuDetails.getPriceCurrencyCode() + " ";
				long weekPriceMicro = weekSkuDetails.getPriceAmountMicros();
				LogUtil.logVerbose("VipActivity", "weekPriceMicro = " + weekPriceMicro);
				weekPriceText.setText(priceUnit + weekPriceMicro / 1000000.0f);
			}
			SkuDetails monthSkuDetails = SkuPriceCache.getSkuDetails("month_14.99_20210106");
			if (monthSkuDetails != null) {
				String priceUnit = monthSkuDetails.getPriceCurrencyCode() + " ";
				long monthPriceMicro = monthSkuDetails.getPriceAmountMicros();
				monthPriceText.setText(priceUnit + monthPriceMicro / 1000000.0f);
				String percentUnit = getString(R.string.percent_month);
				perOfMonthText.setText(SkuPriceCache.formatDiscountTitle(monthSkuDetails.getPrice(), 3, percentUnit));
			}
			SkuDetails yearSkuDetails = SkuPriceCache.getSkuDetails("year_39.99_20210106");
			if (yearSkuDetails != null) {
				String priceUnit = yearSkuDetails.getPriceCurrencyCode() + " ";
				long yearPriceMicro = yearSkuDetails.getPriceAmountMicros();
				yearPriceText.setText(priceUnit + (yearPriceMicro / 1000000.0f));
				if (vipSku == 0) {
					// For vipSku 0 the reference line shows three times the year price: 30,000,000
					// micros gives "USD 90.0".
					perOfYearText.setText(priceUnit + yearPriceMicro * 3 / 1000000.0f);
				} else {
					// Spreads the year price over 52 weeks and 12 months with two decimals: 30.0
					// gives "0.58" per week and "2.50" per month.
					String perWeekPriceStr = String.format("%.2f", (yearPriceMicro / 1000000.0f) / 52.0);
					String perMonthPriceStr = String.format("%.2f", (yearPriceMicro / 1000000.0f) / 12.0);
					perOfYearText.setText(SpanUtils.formatString(appContext(), R.string.vip_activity_per_week_and_month,
							priceUnit + perWeekPriceStr,
							priceUnit + perMonthPriceStr));
				}
				// Long division cuts each part before subtracting: 29,990,000 micros gives 89 - 29
				// = "60".
				String savePrice = String.valueOf(yearPriceMicro * 3 / 1000000 - yearPriceMicro / 1000000);
				String text2 = getString(R.string.vip_activity_year_save, priceUnit + savePrice);
				redFlagText.setText(text2);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key press, so the hardware back button does not close the paywall; the
		// screen closes through backView, a purchase or a restore.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns UserCache's VIP flag, not the state of the billing connection.
	 */
	public static boolean isBillingAvailable(Context context) {
		if (UserCache.isVip(context)) {
			return true;
		}
		return false;
	}

	/**
	 * Response code 7 from the launch is handled like a finished purchase: VIP flag stored,
	 * RESULT_OK, close and success event. Other codes are only logged here; real purchases arrive
	 * in purchasesListener.
	 */
	private void launchBillingFlow(String skuId) {
		BillingManager billingManager = this.billingManager;
		getActivity();

        BillingResult launchResult = billingManager.launchBillingFlow(this, SkuPriceCache.getSkuDetails(skuId));
        if (launchResult != null) {
            Log.i(BillingManager.TAG, "launchBillingFlow, skuId = " + skuId + ", res = " + launchResult.getResponseCode());
            if (launchResult.getResponseCode() == 7) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext());
                sp.edit().putInt("key_int_is_vip", 1).apply();
                setResult(RESULT_OK);
                finish();
                FirebaseUtil.logEvent(appContext(), "PurchasePro_success");
            }
        }
	}

	public static void saveVipState(Context context, int isVip) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt("key_int_is_vip", isVip).apply();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 6 hides the week plan and 7 the month plan; any other value keeps all three visible.
		switch (vipSku) {
			case 0:
				break;
			case 6:
				weekLayout.setVisibility(View.GONE);
				break;
			case 7:
				monthLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        // The remote value is used as seconds and clamped to 0..100, so the left image appears at
        // most 100 seconds after the first resume; 0 sends the message immediately.
        long delayTime = FirebaseRemoteConfig.getInstance().getLong("vip_close_delay_time");
        delayTime = MathUtil.clampLong(delayTime, 0, 100);
        if ( !delayStarted){
            delayStarted = true;
            Message msg = closeHandler.obtainMessage(1);
            closeHandler.sendMessageDelayed(msg, delayTime * 1000);
        }
	}
}

/*
 * Wraps one Google Play Billing client for subscriptions behind a process-wide singleton.
 * `initBilling` builds and connects the shared client, and its two callback objects forward
 * connection and purchase events to every registered `BillingListener`. The query, acknowledge and
 * purchase-flow methods all use that shared client and quietly do nothing while it is null.
 * `loadSkuDetails` instead builds its own short-lived client to fill `SkuPriceCache`, and reports
 * back through a `TaskListener` after a wait of about ten seconds at most. `endConnection` drops
 * both the client and the singleton, so the next `getInstance` starts over with empty listener
 * lists.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.appevents.AppEventsLogger;
import com.garsatix.snore.common.utils.LogUtils;

import app.analytics.FirebaseUtil;
import app.task.TaskListener;
import app.task.ThreadUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BillingManager {
	/**
	 * Also used as a log-tag prefix by other classes, such as `VipHalfActivity`, which appends
	 * "VHA".
	 */
	public static String TAG = "IabHelper";

	private List<PurchasesUpdatedListener> purchasesUpdatedListeners = new ArrayList<>();
	private List<BillingListener> billingListeners = new ArrayList<>();
	private BillingClient billingClient;
	private static BillingManager instance;
	private Context appContext;
	/**
	 * Subscription product IDs that `loadSkuDetails` asks Play Billing to describe. The list is
	 * public, static and mutable, and the static block below clears it before adding the fixed
	 * entries.
	 */
	public static List<String> skuIds = new ArrayList<>();
	static {
		skuIds.clear();
		skuIds.add("year_39.99_20210106");
		skuIds.add("weekly_4.99");
		skuIds.add("week_9.99_20210106");
		skuIds.add("month_14.99_20210106");
		skuIds.add("monthly_19.99");
		skuIds.add("yearly_19.99");
		skuIds.add("year_trial_4.99");
	}

	/**
	 * Installed as the purchases listener of the shared client only. Each update goes first to
	 * `purchasesUpdatedListeners`, then to every `BillingListener` in the order they were added.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
			LogUtils.dTag(TAG, "onPurchasesUpdated, mPurchasesUpdatedListeners = " + purchasesUpdatedListeners.size());
			for (int i = 0; purchasesUpdatedListeners != null && i < purchasesUpdatedListeners.size(); i++) {
				purchasesUpdatedListeners.get(i).onPurchasesUpdated(billingResult, list);
			}

			for (int i = 0; billingListeners != null && i < billingListeners.size(); i++) {
				billingListeners.get(i).onPurchasesUpdated(billingResult, list);
			}
		}
	};

	/**
	 * Passed to `startConnection` by `initBilling`. A null setup result is logged as "null" but is
	 * still forwarded to the listeners unchanged.
	 */
	private BillingClientStateListener billingStateListener = new BillingClientStateListener() {
		@Override
		public void onBillingServiceDisconnected() {
			LogUtils.dTag(TAG, "onBillingServiceDisconnected");
			for (int i = 0; billingListeners != null && i < billingListeners.size(); i++) {
				billingListeners.get(i).onBillingServiceDisconnected();
			}
		}

		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			String str = billingResult == null ? "null" :
					" code = " + billingResult.getResponseCode() + " message = " + billingResult.getDebugMessage();
			LogUtils.dTag(TAG, "billingResult = " + str);

			for (int i = 0; billingListeners != null && i < billingListeners.size(); i++) {
				billingListeners.get(i).onBillingSetupFinished(billingResult);
			}
		}
	};

	/**
	 * Keeps the application context rather than the caller's context, so the singleton does not
	 * hold on to an Activity passed in.
	 */
	private BillingManager(Context context) {
		LogUtils.dTag(TAG, "IabHelper");
		appContext = context.getApplicationContext();
	}

	/**
	 * Double-checked creation: the context is used only when the instance is first built, and
	 * later calls ignore their argument. After `endConnection`, the next call builds a new
	 * manager.
	 */
	public static BillingManager getInstance(Context context) {
		if (instance == null) {
			synchronized (BillingManager.class) {
				if (instance == null) {
					instance = new BillingManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Acknowledges only purchases in state 1, which is PURCHASED in Play Billing, and only those
	 * not yet acknowledged. Pending purchases are skipped. A null list throws
	 * `NullPointerException` at `size()`.
	 */
	public void acknowledgePurchases(final List<Purchase> purchases, final AcknowledgePurchaseResponseListener acknowledgeListener) {
		LogUtils.dTag(TAG, "acknowledgePurchase, purchases = " + purchases);

		for (int i = 0; i < purchases.size(); i++) {
			Purchase purchase = purchases.get(i);
			if (purchase.getPurchaseState() == 1) {
				if (!purchase.isAcknowledged()) {
					AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
					builder.setPurchaseToken(purchase.getPurchaseToken());
					AcknowledgePurchaseParams params = builder.build();
					// With no connected client, nothing is sent and `acknowledgeListener` is never
					// called for that purchase.
					if (billingClient != null) {
						billingClient.acknowledgePurchase(params, acknowledgeListener);
					}
				}
			}
		}
	}

	public void addBillingListener(BillingListener listener) {
		LogUtils.dTag(TAG, "addBillingListener");
		billingListeners.add(listener);
	}

	/**
	 * After this, `billingClient` is null, so the query and flow methods become no-ops until
	 * `initBilling` runs again on a fresh `getInstance`. Listeners registered before this call are
	 * not carried over.
	 */
	public void endConnection() {
		LogUtils.dTag(TAG, "endConnection");
		if (billingClient != null) {
			billingClient.endConnection();
			billingClient = null;
		}

		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Loads subscription details into `SkuPriceCache`. It calls `taskListener.onStart`, then
	 * `onSuccess` on the worker thread, then `onError` on the main thread once the wait ends.
	 * `onError` runs whether or not details arrived, so the listener must inspect the cache
	 * itself.
	 */
	public long loadSkuDetails(final TaskListener taskListener) {
		// The latch works as a timeout counter. The background loop removes one count per second,
		// so it gives up after about 10 seconds unless the details response drains it first.
		final CountDownLatch latch = new CountDownLatch(10);
		try {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if (taskListener != null) taskListener.onStart();
				}

				@Override
				protected Void doInBackground(Void... voids) {
					if (taskListener != null) taskListener.onSuccess();
					while (latch.getCount() > 0) {
						latch.countDown();
						ThreadUtil.sleepQuietly(1000);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (taskListener != null) taskListener.onError();
				}
			}.execute();

			// This is a separate client with a no-op purchases listener. It is not stored in
			// `billingClient`, so purchases made later never pass through it.
			BillingClient.Builder builder = BillingClient.newBuilder(appContext);
			builder.enablePendingPurchases();
			builder.setListener(new PurchasesUpdatedListener() {
				@Override
				public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {}
			});
			final BillingClient client = builder.build();
			if (!client.isReady()) {
				client.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingServiceDisconnected() {

					}

					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						int code = billingResult.getResponseCode();
						// Response code 0 is OK. On any other setup result, no query is made and
						// only the ten-second timeout ends the wait.
						if (code == 0) {
							SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
							paramsBuilder.setSkusList(skuIds);
							paramsBuilder.setType("subs");
							SkuDetailsParams params = paramsBuilder.build();
							client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
									if (list != null) {
										for (int i = 0; i < list.size(); i++) {
											SkuPriceCache.cacheSkuDetails(list.get(i));
										}

										// Draining the latch to zero makes the background loop
										// exit at its next check, within about a second, so
										// `onError` fires early.
										while (latch.getCount() > 0) {
											latch.countDown();
										}
									}
								}
							});
						}
					}
				});
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Read right after the asynchronous work starts, so the result reflects the cache before
		// this query has answered, not after.
		return SkuPriceCache.getCacheSize();
	}

	/**
	 * Synchronized so that concurrent calls cannot build two shared clients. An existing client is
	 * reused, and a connection is started only when it is not ready. The outcome arrives through
	 * `billingStateListener`.
	 */
	public synchronized void initBilling() {
		LogUtils.dTag(TAG, "initBilling");
		if (billingClient == null) {
			BillingClient.Builder builder = BillingClient.newBuilder(appContext);
			builder.setListener(purchasesUpdatedListener);
			builder.enablePendingPurchases();
			billingClient = builder.build();
		}

		if (!billingClient.isReady()) {
			billingClient.startConnection(billingStateListener);
		}
	}

	public boolean isReady() {
		return billingClient != null && billingClient.isReady();
	}

	/**
	 * Returns null when the client was never built or when the launch throws. In the throwing
	 * case, the cache size and error message are sent to Firebase.
	 */
	public BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails) {
		Log.i(TAG, "launchBillingFlow, skuDetails = " + skuDetails);

		BillingResult result = null;
		try {
			Log.i(TAG, "launchBillingFlow, mBillingClient = " + billingClient);
			if (billingClient != null) {
				Log.i(TAG, "launchBillingFlow, isReady = " + billingClient.isReady());
				BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
				flowBuilder.setSkuDetails(skuDetails);
				BillingFlowParams flowParams = flowBuilder.build();
				result = billingClient.launchBillingFlow(activity, flowParams);
			}
		} catch (Throwable e) {
			e.printStackTrace();

			// Wrapped in its own try so that a failure while reporting cannot escape this method.
			try {
				int skuDetailsCount = SkuPriceCache.getCacheSize();
				FirebaseUtil.logMessage(TAG, "launchBillingFlow, skuDetailsCount, Throwable = "
						+ skuDetailsCount + ", " + e.getMessage());
			} catch (Throwable ignored) { }
		}

		Log.i(TAG, "launchBillingFlow, res = " + result);
		return result;
	}

	public void logFacebookPurchase(SkuDetails skuDetails) {
		try {
			// Play prices are in micros. For example, 4,990,000 micros divided by 1,000,000 gives
			// 4.99.
			float price = skuDetails.getPriceAmountMicros() / 1000000f;
			BigDecimal bigDecimal = BigDecimal.valueOf(price);
			String cur = skuDetails.getPriceCurrencyCode();
			// `Currency.getInstance` throws for an unknown ISO code. The catch below then swallows
			// it, and no event is logged.
			Currency currency = Currency.getInstance(cur);
			AppEventsLogger.newLogger(appContext).logPurchase(bigDecimal, currency, new Bundle());

			Log.i(TAG, "logFacebookPurchaseEvent, purchaseAmount, currency = "
					+ bigDecimal + ", " + currency);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void logFacebookSubscribe(SkuDetails skuDetails) {
		try {
			// The product ID, not a real order ID, is sent as `fb_order_id`.
			String orderId = skuDetails.getSku();
			String currency = skuDetails.getPriceCurrencyCode();
			double price = skuDetails.getPriceAmountMicros() / 1000000f;

			Bundle params = new Bundle();
			params.putString("fb_order_id", orderId);
			params.putString("fb_currency", currency);
			AppEventsLogger logger = AppEventsLogger.newLogger(appContext);
			logger.logEvent("Subscribe", price, params);

			Log.i(TAG, "logFacebookSubscribeEvent, orderId, currency, price = "
					+ orderId + ", " + currency + ", " + price);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subscriptions only. If there is no client, the listener is never called.
	 */
	public void queryPurchaseHistory(PurchaseHistoryResponseListener listener) {
		LogUtils.dTag(TAG, "queryPurchaseHistory");
		if (billingClient != null) {
			billingClient.queryPurchaseHistoryAsync("subs", listener);
		}
	}

	/**
	 * Returns null when no client has been built. The caller must check for null before reading
	 * the result.
	 */
	public Purchase.PurchasesResult queryPurchases() {
		LogUtils.dTag(TAG, "queryPurchases");
		Purchase.PurchasesResult purchaseList = null;
		if (billingClient != null) {
			purchaseList = billingClient.queryPurchases("subs");
		}
		return purchaseList;
	}

	/**
	 * If either `skuIds` or the client is null, no query is sent and the listener is never called.
	 */
	public void querySkuDetails(List<String> skuIds, SkuDetailsResponseListener listener) {
		LogUtils.dTag(TAG, "querySkuDetails");
		if (skuIds != null) {
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
			builder.setSkusList(skuIds);
			builder.setType("subs");
			if (billingClient != null) {
				billingClient.querySkuDetailsAsync(builder.build(), listener);
			}
		}
	}

	public void removeBillingListener(BillingListener listener) {
		LogUtils.dTag(TAG, "removeBillingListener");
		billingListeners.remove(listener);
	}

	/**
	 * Adapter with empty defaults, so a subclass overrides only the callbacks it needs. Instances
	 * receive events after being passed to `addBillingListener`.
	 */
	public static abstract class BillingListener {
		public void onBillingServiceDisconnected() {}

		public void onBillingSetupFinished(BillingResult billingResult) {}

		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {}
	}
}

/*
 * Hosts the app's five main pages in a non-swipeable pager driven by a bottom navigation bar, and
 * keeps the pager, the bar and the saved page index in step. After the views are built,
 * onPostCreate starts billing, the upgrade check, the rewarded-ad load and a background token
 * fetch followed by a data sync. Event-bus subscribers and a main-thread Handler react to page
 * requests, history refreshes and subscription-state changes by switching pages, toggling two
 * overlay masks on the history page, or showing a subscription dialog. Billing and preference
 * listeners record the purchase state, and onDestroy detaches them and clears any queued Handler
 * messages.
 */
package com.evdavan.aio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.annotations.ComponentMarker;
import app.activity.ActivityStackHolder;
import app.bus.EventBusUtils;
import app.bus.EventMessage;
import app.sleep.util.ClickListenerHook;
import app.sleep.data.SleepRepositoryFactory;
import app.common.DialogUtil;
import app.context.IntentUtils;
import app.log.LogUtil;
import app.analytics.FirebaseUtil;
import app.threadpool.ThreadPoolUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.common.utils.NetworkUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.lullabies.LullabiesFragment;
import com.garsatix.snore.insomnia.lullabies.MusicsFragment;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.factor.FactorDbHelper;
import com.evdavan.aio.record.ViewGroupHolder;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.result.SleepScoreHolder;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.aio.vip.BillingManager;
import com.evdavan.aio.vip.DialogState;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.aio.vip.SkuPriceCache;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.aio.vip.VipHalfActivity;
import com.evdavan.control.ad.admob.RewardedAdWrapper;
import com.evdavan.control.upgrade.UpgradeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.android.support.v4.view.PagerAdapterBase;
import util.android.support.v4.view.NoScrollViewPager;

@ComponentMarker
public class MainActivity extends BaseActivity<BasePresenter> {
	/**
	 * Page index to navigation item, in the same order as the fragments array and the cases in
	 * onNavItemSelected, so index 3 is the history page everywhere; reordering one of the three
	 * breaks the other two.
	 */
	private static final int[] navigationItemIds = {
			R.id.navigation_sleep,
			R.id.navigation_record,
			R.id.navigation_lullabies,
			R.id.navigation_history,
			R.id.navigation_more
	};

	public static class HistoryRefreshEvent {}

	public static class ShowVipTypeDialogEvent {}

	/**
	 * Serves a fixed fragment list to the pager; setFragments replaces the list and tells the
	 * pager to reload.
	 */
	private static class MainFragmentAdapter extends PagerAdapterBase {
		private List<Fragment> fragmentList;

		MainFragmentAdapter(FragmentManager fm, ViewPager viewPager) {
			super(fm, viewPager);
		}

		public void setFragments(List<Fragment> fragments) {
			this.fragmentList = fragments;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fragmentList != null ? fragmentList.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return (Fragment) super.instantiateItem(container, position);
		}

		/**
		 * Returns null for any position at or past the list size, including every position while
		 * no list has been set.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			if (fragmentList != null && position < fragmentList.size()) {
				f = fragmentList.get(position);
			}
			return f;
		}

		/**
		 * POSITION_NONE makes the pager treat every page as removed on each notifyDataSetChanged
		 * and re-instantiate it.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	public static int sLastLaunchCount;

	public NoScrollViewPager viewPager;
	private Fragment[] fragments;
	private MainFragmentAdapter pagerAdapter;

	private String pageFrom;
	public static int defaultPage = 1;
	/**
	 * Index of the selected page; onPageSelected updates it, onSaveInstanceState stores it under
	 * "pos", and initNavigation uses it to choose the first highlighted item.
	 */
	private int currentPage = 0;

	private BottomNavigationView bottomNavigation;

	private SleepFragment sleepFragment;
	private RecordFragment recordFragment;
	private MoreFragment moreFragment;
	private LullabiesFragment lullabiesFragment;
	private RecordsHistoryFragment historyFragment;
	/**
	 * Gates initVipTypeDialog so its dialog check runs at most once per activity instance.
	 */
	private Boolean firstVipDialog = true;

	@Override
	protected int getLayoutId() {
		return R.layout.main_activity;
	}

	@Override
	protected BasePresenter createPresenter() {
		return null;
	}

	/**
	 * Reads the requested page (0, the sleep page, when the extra is absent) and the caller name,
	 * which initUpgrade later checks; initViews calls this before onPostCreate, so pageFrom is
	 * already set when the upgrade check runs.
	 */
	@Override
	protected void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		int index = intent.getIntExtra("page_index", 0);

		pageFrom = intent.getStringExtra("page_from");

		selectPage(index);
	}

	/**
	 * A restored activity with no "pos" entry opens on page 1, while a fresh one starts from the
	 * field default of 0.
	 */
	@Override
	protected void restoreState(Bundle savedInstanceState) {
		currentPage = savedInstanceState.getInt("pos", 1);
	}

	@Override
	protected void initViews() {
		viewPager = (NoScrollViewPager) findViewById(R.id.view_pager);
		bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);

		initFragments();
		initNavigation();

		handleIntent(getIntent());
	}

	@Override
	protected void bindListeners() {
	}

	/**
	 * Wires the bar and adds extra click handling for the sleep and lullabies items; any failure
	 * is printed and sent to the analytics log so the screen still opens.
	 */
	private void initNavigation() {
		try {
			bottomNavigation.setOnNavigationItemSelectedListener(navListener);

			bottomNavigation.setItemIconTintList(null);
			// Selecting the item here also fires navListener, which moves the pager to the
			// restored page.
			bottomNavigation.setSelectedItemId(navigationItemIds[currentPage]);

			// The bar's first child holds one view per menu item, so each item view can be matched
			// by its menu id and given its own click hook.
			ViewGroup navMenuView = (ViewGroup) bottomNavigation.getChildAt(0);
			for (int i = 0; i < navMenuView.getChildCount(); i++) {
				View itemView = navMenuView.getChildAt(i);
				int itemId = itemView.getId();
				if (itemId == R.id.navigation_lullabies) {
					ClickListenerHook.interceptClick(itemView, v -> onLullabiesButtonClick(v));
				} else if (itemId == R.id.navigation_sleep) {
					ClickListenerHook.interceptClick(itemView, v -> startSleepingIfReady(v));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseUtil.logMessage("MainActivity", e.getMessage());
		}
	}

	/**
	 * Launches SleepingActivity and returns true only when the sleep repository reports that
	 * everything is pushed; otherwise returns false and nothing is launched here.
	 */
	private boolean startSleepingIfReady(View view) {
		if (SleepRepositoryFactory.getInstance().isAllPushed()) {
			IntentUtils.startActivity(getAppContext(), SleepingActivity.class);
			return true;
		}
		return false;
	}

	/**
	 * Only records the tap as an analytics event and returns false.
	 */
	private boolean onLullabiesButtonClick(View v) {
		FirebaseUtil.logEvent(context, "v1_music");
		return false;
	}

	private BottomNavigationView.OnNavigationItemSelectedListener navListener
			= item -> onNavItemSelected(item);

	/**
	 * Maps each menu id to its pager index. The loop between bar and pager stops after one round:
	 * for example, tapping history calls selectPage(3), the pager fires onPageSelected(3), and
	 * syncBottomNavSelection finds the history item already selected.
	 */
	private boolean onNavItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.navigation_sleep:
				selectPage(0);
				return true;
			case R.id.navigation_record:
				selectPage(1);
				return true;
			case R.id.navigation_lullabies:
				selectPage(2);
				return true;
			case R.id.navigation_history:
				selectPage(3);
				return true;
			case R.id.navigation_more:
				selectPage(4);
				return true;
		}
		return false;
	}

	private void initAds() {
		RewardedAdWrapper wrapper = RewardedAdWrapper.getInstance(getAppContext());
		wrapper.loadAd(getAppContext());
	}

	/**
	 * Runs the upgrade check only when the activity was opened from the splash or guide screen;
	 * the task's result comes back through mUpgradeHelperResultListener.
	 */
	private void initUpgrade() {
		LogUtil.logVerbose("UpgradeHelper", "initUpgrade, mPageFrom = " + pageFrom);
		if (!TextUtils.isEmpty(pageFrom)
				&& ("SplashActivity".equals(pageFrom) || "GuideActivity".equals(pageFrom))) {
			mUpgradeTask = new UpgradeHelper.CheckTask(getAppContext());
			mUpgradeTask.listener = mUpgradeHelperResultListener;
			mUpgradeTask.execute();
		}
	}

	/**
	 * Creates the five pages in navigationItemIds order and hands them to the adapter; swiping is
	 * disabled, so pages change only through selectPage.
	 */
	private void initFragments() {
		sleepFragment = new SleepFragment();
		recordFragment = new RecordFragment();
		moreFragment = new MoreFragment();
		lullabiesFragment = new LullabiesFragment();
		historyFragment = new RecordsHistoryFragment();

		fragments = new Fragment[]{
				sleepFragment,
				recordFragment,
				lullabiesFragment,
				historyFragment,
				moreFragment
		};

		pagerAdapter = new MainFragmentAdapter(getSupportFragmentManager(), viewPager);
		viewPager.setAdapter(pagerAdapter);
		// With five pages, a limit of 3 keeps up to three pages on each side alive, so from page 0
		// the pages 1 to 3 stay loaded and page 4 does not.
		viewPager.setOffscreenPageLimit(3);
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setScrollEnabled(false);

		List<Fragment> fragmentList = new ArrayList<>(Arrays.asList(fragments));
		pagerAdapter.setFragments(fragmentList);
	}

	/**
	 * Reads the stored subscription type, with 0 as the default, and passes it to
	 * showVipTypeDialogIfNeeded on the first call only.
	 */
	private void initVipTypeDialog() {
		int vipType = VipActivity.getVipType(getAppContext(), 0);
		Log.i("MainActivity", "initVipTypeDialog, vipType = " + vipType);
		if (firstVipDialog) {
			firstVipDialog = false;
			showVipTypeDialogIfNeeded(vipType);
		}
	}

	/**
	 * Returns true only for a live activity whose stored subscription type is -4 or -3, the two
	 * types for which showVipTypeDialog opens a dialog; it shows nothing itself.
	 */
	public static boolean isVipDialogNeeded(Activity activity) {
		boolean dialogNeeded = false;
		if (activity != null && !activity.isFinishing()) {
			String skuId = VipActivity.getVipSku(activity);
			String packageName = activity.getPackageName();
			String url = String.format("https://play.google.com/store/account/subscriptions?sku=%1s&package=%2s", skuId, packageName);

			Log.i("MainActivity", "showVipTypeDialog, url = " + url);
			int vipType = VipActivity.getVipType(activity, 0);
			if (vipType == -4 || vipType == -3) {
				dialogNeeded = true;
			}
		}
		return dialogNeeded;
	}

	/**
	 * Each page change records the index, moves the bar's highlight to match and refreshes the
	 * history masks for the new page.
	 */
	private ViewPager.SimpleOnPageChangeListener pageChangeListener
			= new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			Log.i("MainActivity", "PST::onPageSelected, position = " + position);
			currentPage = position;
			syncBottomNavSelection(position);
			updateHistoryMasks(position);
		}
	};

	/**
	 * Skips the pager call when the page is already current, so no redundant page-change callback
	 * fires. Switching is immediate, without animation.
	 */
	private void selectPage(int position) {
		if (viewPager != null && viewPager.getCurrentItem() != position) {
			viewPager.setCurrentItem(position, false);
		}
	}

	/**
	 * Changes the bar only when it differs from the pager, which keeps the nav listener from
	 * firing again for the same page.
	 */
	private void syncBottomNavSelection(int position) {
		if (bottomNavigation != null) {
			int expectedItemId = navigationItemIds[position];
			if (bottomNavigation.getSelectedItemId() != expectedItemId) {
				bottomNavigation.setSelectedItemId(expectedItemId);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key in both branches, so the default back handling never runs from
		// this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// While a sleep session is running, go to the launcher instead of closing the app
			if (ActivityStackHolder.getInstance().isRunning(SleepingActivity.class)) {
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(homeIntent);
				finish();
			} else {
				ActivityStackHolder.getInstance().finishAll();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("MainActivity", "FactorSet::onActivityResult, request=" + requestCode + ", result=" + resultCode);

		// Request code 1 always clears the selected factors; only an OK result also switches to
		// the record page.
		if (1 == requestCode) {
			FactorDbHelper.getInstance(getAppContext()).resetFactorSelected();
			if (RESULT_OK == resultCode) {
				selectPage(1);
			}
		}

		VipActivity.isBillingAvailable(getAppContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("MainActivity", "CLK::LD::onCreate");
		super.onCreate(savedInstanceState);

		// Counts every onCreate in a private preference file, starting from 0 when no count exists
		// yet.
		SharedPreferences prefs = getSharedPreferences("MainActivitySharedPreferences", Context.MODE_PRIVATE);
		long v = prefs.getLong("onCreateCount", 0);
		prefs.edit().putLong("onCreateCount", v + 1).apply();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after initViews. initHistoryMasks has to run before any mask update for page 3 can
		// work, and the token sync runs on a single background thread so the network call stays
		// off the main thread.
		FactorDbHelper.getInstance(getAppContext()).resetFactorSelected();
		ThreadPoolUtil.executeSingleThread("MainActivity", this::syncUpgradeToken);
		initHistoryMasks();
		initBilling();
		initUpgrade();
		initAds();
	}

	/**
	 * Fetches a token, stores it under "UpgradeHelper_token" in the default preferences, and then
	 * syncs with it. Writing that key also reaches mPrefListener, which ignores it.
	 */
	private void syncUpgradeToken() {
		if (getAppContext() == null) {
			return;
		}
		String token = UpgradeHelper.requestToken(getAppContext(), "https://backend.example/basis/init");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		prefs.edit().putString("UpgradeHelper_token", token).apply();
		Log.i(SyncHelper.TAG, "onPostCreate, syncThread");
		syncData(token);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MainActivity", "CLK::LD::onResume");
	}

	/**
	 * Stores the current page before the superclass saves the rest of the state; restoreState
	 * reads it back under the same "pos" key.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("pos", currentPage);
		super.onSaveInstanceState(outState);
	}

	private UpgradeHelper.CheckTask mUpgradeTask;
	private ViewGroupHolder historyMask;
	private ViewGroupHolder subscribeMask;

	@Override
	protected void onDestroy() {
		Log.i("MainActivity", "CLK::LD::onDestroy");
		super.onDestroy();

		// Detaches the upgrade callback so a check that finishes later cannot show a dialog on
		// this destroyed activity.
		if (mUpgradeTask != null) {
			mUpgradeTask.listener = null;
		}
		if (mBillingHelper != null) {
			mBillingHelper.removeBillingListener(mBillingListener);
			mBillingHelper.endConnection();
		}
		if (mBillingListener != null) {
			mBillingListener = null;
		}
		if (skuDetailsListener != null) {
			skuDetailsListener = null;
		}
		PreferenceManager.getDefaultSharedPreferences(getAppContext())
				.unregisterOnSharedPreferenceChangeListener(mPrefListener);
		releaseResources();
		App.isVip = false;
		// Drops queued dialog and refresh messages so none run against the finished activity.
		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
		}
		App.isFirstRun = true;
	}

	private void releaseResources(){
	}

	public Context getAppContext() {
		return getApplicationContext();
	}

	@Subscribe
	public void onEventMainThread(RecordFragment.NoDataEvent recordEmptyEvent) {
		if (recordEmptyEvent.noData) {
			FirebaseUtil.logEvent(getAppContext(), "Records_noData_Show");
		}
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SleepScoreHolder scoreHolder) {
		selectPage(1);
	}

	/**
	 * Code 101 carries the target page index in obj, which must be an Integer; any other type
	 * fails the cast, and null fails the unboxing.
	 */
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EventMessage message) {
		if (message.code == 101) {
			selectPage((Integer) message.obj);
		}
	}

	/**
	 * This subscriber uses the bus's default delivery thread, so it forwards the refresh as
	 * message 2 to messageHandler, whose handleMessage updates the masks on the thread that owns
	 * the views.
	 */
	@Subscribe
	public void onEventMainThread(HistoryRefreshEvent refreshEvent) {
		if (messageHandler != null) {
			final Message message = messageHandler.obtainMessage(2);
			message.sendToTarget();
		}
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ShowVipTypeDialogEvent dialogEvent) {
		Log.i("MainActivity", "onEventMainThread, ShowVipTypeDialogEvent");
		initVipTypeDialog();
	}

	/**
	 * Acts only while the history page is showing. If second is false, both masks are hidden; if
	 * second is true, first chooses between the history mask (true) and the subscribe mask
	 * (false), and the matching analytics event is logged.
	 */
	@Subscribe
	public void onEventMainThread(RecordsHistoryFragment.FlagPair flagPair) {
		try {
			Log.i("MainActivity", "PST::onEventMainThread, HistoryFragment.EmptyEvent, mCurrentPage = " + currentPage);
			if (historyMask != null && currentPage == 3) {
				if (flagPair.second) {
					historyMask.setVisible(flagPair.first);
					subscribeMask.setVisible(!flagPair.first);
					if (flagPair.first) {
						FirebaseUtil.logEvent(getAppContext(), "Trend_Pro_Monitor_Show");
					} else {
						FirebaseUtil.logEvent(getAppContext(), "Trend_Subscribe_Show");
					}
				} else {
					historyMask.setVisible(false);
					subscribeMask.setVisible(false);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread, so it is bound to the main looper. Codes -4, -3 and 4 open the
	 * hold, pause and grace dialogs, and 2 refreshes the history masks for the current page.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MainActivity.this != null && !isFinishing()) {
				String skuId = VipActivity.getVipSku(MainActivity.this);
				String packageName = MainActivity.this.getPackageName();
				String url = String.format("https://play.google.com/store/account/subscriptions?sku=%1s&package=%2s", skuId, packageName);

				Log.i("MainActivity", "handleMessage, url = " + url);
				if (msg.what == -4) {
					showHoldDialog(MainActivity.this, url);
				} else if (msg.what == -3) {
					showPauseDialog(MainActivity.this, url);
				} else if (msg.what == 4) {
					showGraceDialog(MainActivity.this, url);
				} else if (msg.what == 2) {
					updateHistoryMasks(currentPage);
				}
			}
		}
	};

	private UpgradeHelper.UpgradeCallback mUpgradeHelperResultListener = (needUpgrade, config) -> onUpgradeResult(needUpgrade, config);

	/**
	 * Shows the upgrade dialog only when the check reports that an upgrade is needed; any error
	 * from the dialog is printed and swallowed.
	 */
	private void onUpgradeResult(boolean needUpgrade, UpgradeHelper.UpgradeConfig config) {
		try {
			LogUtil.logVerbose("UpgradeHelper", "mUpgradeHelperResultListener, needUpgrade = " + needUpgrade);
			if (needUpgrade) {
				UpgradeHelper.showUpgradeDialog(MainActivity.this, config);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private BillingManager mBillingHelper;
	private BillingManager.BillingListener mBillingListener
			= new BillingManager.BillingListener() {
		// Posts the purchases through ApiHelper and keeps the returned stage, index and message as
		// the stored state, type and sku, but only when the rating is 200. It blocks on the call,
		// so it is run on a background thread.
		private void verifyPurchases(List list) {
			DialogState dialogState = ApiHelper.postPurchases(getAppContext(), list);
			if (dialogState.rating == 200) {
				VipActivity.saveVipState(getApplicationContext(), dialogState.stage);
				VipActivity.saveVipType(getApplicationContext(), dialogState.index);
				VipActivity.saveVipSku(getApplicationContext(), dialogState.message);
			}
		}

		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			Log.i("MainActivity", "onBillingSetupFinished, result = " + (billingResult != null ? billingResult.getResponseCode() : billingResult));
			if (billingResult == null){
				return;
			}
			// A response code of 0 is the billing library's OK. Only then are sku details
			// requested and the existing purchases sent off for verification.
			if (billingResult.getResponseCode() == 0) {
				if (mBillingHelper != null) {
					mBillingHelper.querySkuDetails(BillingManager.skuIds, skuDetailsListener);
					Log.i("MainActivity", "onBillingSetupFinished, isReady = " + mBillingHelper.isReady());

					Purchase.PurchasesResult ret = mBillingHelper.queryPurchases();
					if (ret != null) {
						List list = ret.getPurchasesList();
						if (list != null) {
							ThreadPoolUtil.executeSingleThread("http://backend.example/trade/verify", () -> {
								verifyPurchases(list);
							});
						}
					}
				}
			}
		}

		private boolean hasCompletedPurchase(List<Purchase> purchases) {
			for (Purchase purchase : purchases) {
				if (purchase != null
						&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					return true;
				}
			}
			return false;
		}

		// Saves state 1 only when the update succeeded and at least one purchase is in the
		// PURCHASED state; pending or null entries alone change nothing.
		@Override
		public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			if (result != null && purchases != null) {
				if (result.getResponseCode() == 0 && hasCompletedPurchase(purchases)) {
					FirebaseUtil.logEvent(context, "sleepday_pro_suc");
					VipActivity.saveVipState(getAppContext(), 1);
				}
			}
		}
	};

	/**
	 * Held in a field because the preference registry keeps listeners only weakly. A change to the
	 * vip key posts the default bus code and, if billing is available, runs a sync with the stored
	 * token on a background thread.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener
			= new SharedPreferences.OnSharedPreferenceChangeListener() {
		private void syncToken() {
			Log.i(SyncHelper.TAG, "onSharedPreferenceChanged, syncThread");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
			String key = prefs.getString("UpgradeHelper_token", null);
			syncData(key);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("key_int_is_vip".equals(key)) {
				EventBusUtils.postDefaultCode();

				boolean vip = VipActivity.isBillingAvailable(getAppContext());
				if (vip) {
					ThreadPoolUtil.executeSingleThread("MainActivity", this::syncToken);
				}
			} else if ("key_int_vip_type".equals(key)) {
				Log.i("MainActivity", "mBillingListener, mPrefListener");
			}
		}
	};

	/**
	 * On an OK response, passes every returned sku to both SkuPriceCache methods; a null result, a
	 * non-zero code or a null list leaves the cache untouched.
	 */
	private SkuDetailsResponseListener skuDetailsListener
			= new SkuDetailsResponseListener() {
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
			Log.d("MainActivity", "onSkuDetailsResponse, result = "
					+ (billingResult == null ? "" : billingResult.getResponseCode() + "  msg = " + billingResult.getDebugMessage())
					+ "\n" + skuDetailsList);

			if (billingResult != null
					&& billingResult.getResponseCode() == 0
					&& skuDetailsList != null) {
				for (SkuDetails skuDetails : skuDetailsList) {
					SkuPriceCache.cacheSkuDetails(skuDetails);
					SkuPriceCache.saveSkuDetails(skuDetails);
				}
			}
		}
	};

	/**
	 * Syncs only when billing is available. With no network it shows a toast instead, and with a
	 * null or empty token it does nothing.
	 */
	private void syncData(String token) {
		if (VipActivity.isBillingAvailable(getAppContext())) {
			boolean netOk = NetworkUtils.isNetWorkEnable(context);
			if (!netOk) {
				showToast(R.string.sync_no_network);
			} else {
				if (!TextUtils.isEmpty(token)) {
					SyncHelper.sync(getAppContext(), token);
				}
			}
		}
	}

	/**
	 * On page 1 it only logs when there are no records. On page 3 the checks run in order: for
	 * example, history sub-page 1 with empty month data shows the history mask and hides the
	 * subscribe mask. When no sample or empty data applies and billing is unavailable, the
	 * subscribe mask is shown; otherwise both are hidden. Any other page hides both, and any
	 * exception is printed and swallowed.
	 */
	private void updateHistoryMasks(int position) {
		try {
			if (position == 1 && RecordFragment.isNoData) {
				FirebaseUtil.logEvent(getAppContext(), "Records_noData_Show");
			}
			if (position == 3) {
				if (RecordsHistoryFragment.currentPage == 0 && HistoryWeekFragment.isSampleData) {
					historyMask.setVisible(true); if (subscribeMask.isVisible()) subscribeMask.setVisible(false);
					FirebaseUtil.logEvent(getAppContext(), "Trend_Pro_Monitor_Show");
				}
				else if (RecordsHistoryFragment.currentPage == 1 && HistoryMonthFragment.isEmptyData) {
					historyMask.setVisible(true); if (subscribeMask.isVisible()) subscribeMask.setVisible(false);
					FirebaseUtil.logEvent(getAppContext(), "Trend_Pro_Monitor_Show");
				}
				else if (RecordsHistoryFragment.currentPage == 2 && (HistoryWeekFragment.isSampleData || HistoryMonthFragment.isEmptyData)) {
					historyMask.setVisible(true); if (subscribeMask.isVisible()) subscribeMask.setVisible(false);
					FirebaseUtil.logEvent(getAppContext(), "Trend_Pro_Monitor_Show");
				}
				else if (!VipActivity.isBillingAvailable(getAppContext())) {
					subscribeMask.setVisible(true);
					if (historyMask.isVisible()) historyMask.setVisible(false);
					FirebaseUtil.logEvent(getAppContext(), "Trend_Subscribe_Show");
				} else {
					historyMask.setVisible(false); subscribeMask.setVisible(false);
				}
			} else {
				if (historyMask != null) {
					historyMask.setVisible(false);
				}
				if (subscribeMask != null) {
					subscribeMask.setVisible(false);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles taps on the mask buttons. Tapping the history mask goes to the sleep page when the
	 * week data is a sample or billing is available. Other history-mask taps, and every
	 * subscribe-mask tap, try a hold or pause dialog first. If neither applies, they open the
	 * half-screen or full subscription screen, depending on VipHalfActivity.isNeedShow.
	 */
	private final View.OnClickListener maskClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LogUtil.logVerbose("MainActivity", "onClick, v = " + v);
			if (v == historyMask.subView) {
				if (HistoryWeekFragment.isSampleData) {
					if (viewPager != null) {
						viewPager.setCurrentItem(0, false);
					}
				} else {
					boolean isAvailable = VipActivity.isBillingAvailable(getAppContext());
					if (isAvailable) {
						if (viewPager != null) {
							viewPager.setCurrentItem(0, false);
						}
					} else {
						FirebaseUtil.logEvent(getAppContext(), "trend_buy_click");
						boolean show = showVipTypeDialog(getActivity());
						if (!show) {
							if (VipHalfActivity.isNeedShow(context)) {
								Intent vipIntent = new Intent(context, VipHalfActivity.class);
								vipIntent.putExtra("page_from", MusicsFragment.TAG);
								vipIntent.putExtra("purchase_from", "suc_history");
								MainActivity.this.startActivity(vipIntent);
							} else {
								Intent vipIntent = new Intent(context, MainMenuVipActivity.class);
								vipIntent.putExtra("page_from", MusicsFragment.TAG);
								vipIntent.putExtra("purchase_from", "suc_history");
								MainActivity.this.startActivity(vipIntent);
							}
						}
					}
				}
			} else if (v == subscribeMask.subView || v == subscribeMask.valueText) {
				FirebaseUtil.logEvent(getAppContext(), "trend_buy_click");
				boolean show = showVipTypeDialog(getActivity());
				if (!show) {
					if (VipHalfActivity.isNeedShow(context)) {
						Intent vipIntent = new Intent(context, VipHalfActivity.class);
						vipIntent.putExtra("page_from", MusicsFragment.TAG);
						vipIntent.putExtra("purchase_from", "suc_history");
						MainActivity.this.startActivity(vipIntent);
					} else {
						Intent vipIntent = new Intent(context, MainMenuVipActivity.class);
						vipIntent.putExtra("page_from", MusicsFragment.TAG);
						vipIntent.putExtra("purchase_from", "suc_history");
						MainActivity.this.startActivity(vipIntent);
					}
				}
			}
		}
	};

	/**
	 * Type 4 is sent on every call. Any other type is sent once only: for example, -3 stores true
	 * under "VipTypeDialogShowed-3" and sends message -3 for the pause dialog, and later calls
	 * find the flag set and send nothing.
	 */
	private void showVipTypeDialogIfNeeded(int vipType) {
		String key = "VipTypeDialogShowed" + vipType;
		if (vipType == 4) {
			final Message message = messageHandler.obtainMessage(vipType);
			message.sendToTarget();
		} else {
			boolean shown = MmkvUtils.decodeBool(key, false);
			if (!shown) {
				MmkvUtils.encode(key, Boolean.TRUE);
				final Message message = messageHandler.obtainMessage(vipType);
				message.sendToTarget();
			}
		}
	}

	/**
	 * Opens the hold dialog for type -4 or the pause dialog for type -3 and returns true. It
	 * returns false for any other type or a finishing activity, which lets callers fall back to
	 * the purchase screen.
	 */
	public static boolean showVipTypeDialog(Activity activity) {
		boolean dialogNeeded = false;
		if (activity != null && !activity.isFinishing()) {
			String skuId = VipActivity.getVipSku(activity);
			String packageName = activity.getPackageName();
			String url = String.format("https://play.google.com/store/account/subscriptions?sku=%1s&package=%2s", skuId, packageName);

			Log.i("MainActivity", "showVipTypeDialog, url = " + url);
			int vipType = VipActivity.getVipType(activity, 0);
			if (vipType == -4) {
				dialogNeeded = true;
				showHoldDialog(activity, url);
			} else if (vipType == -3) {
				dialogNeeded = true;
				showPauseDialog(activity, url);
			}
		}
		return dialogNeeded;
	}

	private static void showGraceDialog(Activity activity, String url) {
		showVipDialog(activity, url,
				R.string.main_activity_type_grace_content,
				R.string.home_upgrade_dialog_positive_btn,
				R.string.main_activity_type_grace_neg);
	}

	private static void showHoldDialog(Activity activity, String url) {
		showVipDialog(activity, url,
				R.string.main_activity_type_hold_content,
				R.string.main_activity_type_grace_pos,
				R.string.main_activity_type_grace_neg);
	}

	private static void showPauseDialog(Activity activity, String url) {
		showVipDialog(activity, url,
				R.string.main_activity_type_pause_content,
				R.string.main_activity_type_pause_pos,
				R.string.main_activity_type_grace_neg);
	}

	/**
	 * Builds a two-button dialog from string resources. The positive button opens the
	 * subscription-management url, and the negative button only dismisses the dialog. It does
	 * nothing for a null or finishing activity.
	 */
	private static void showVipDialog(final Activity activity,
			final String url,
			int contentId,
			int posId,
			int negId) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		String content = activity.getString(contentId);
		String pos = activity.getString(posId);
		String neg = activity.getString(negId);
		DialogUtil.showDialog(activity, null, content, pos,
				neg,
				R.color.primary_blue_color, R.color.primary_gray_color, -1,
				true, true,
				new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						if (activity != null) {
							IntentUtils.openUrl(activity, url);
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog) {

					}
				}, null);
	}

	/**
	 * Binds both overlay holders to their layout containers, starts them hidden and routes their
	 * buttons, and the subscribe text, to maskClickListener.
	 */
	private void initHistoryMasks() {
		App.isVip = true;

		historyMask = new ViewGroupHolder("HM::HistoryMask");
		historyMask.view = findViewById(R.id.history_empty_mask_container);
		historyMask.setVisible(false);
		historyMask.subView = historyMask.view.findViewById(R.id.button_container);
		historyMask.subView.setOnClickListener(maskClickListener);
		historyMask.titleText = (TextView) historyMask.view.findViewById(R.id.button_text);
		historyMask.valueText = (TextView) historyMask.view.findViewById(R.id.text);
		historyMask.titleText.setText(R.string.record_fragment_button);
		historyMask.valueText.setText(R.string.history_requirement);
		historyMask.subView.setOnClickListener(maskClickListener);
		subscribeMask = new ViewGroupHolder();
		subscribeMask.view = findViewById(R.id.history_subscribe_mask_container);
		subscribeMask.setVisible(false);
		subscribeMask.subView = subscribeMask.view.findViewById(R.id.button_container);
		subscribeMask.subView.setOnClickListener(maskClickListener);
		subscribeMask.valueText = (TextView) subscribeMask.view.findViewById(R.id.tv_subscribe);
		subscribeMask.valueText.setOnClickListener(maskClickListener);
		subscribeMask.titleText = (TextView) subscribeMask.view.findViewById(R.id.button_text);
		String free = getAppContext().getResources().getString(R.string.history_free);
		String subscribe = getAppContext().getResources().getString(R.string.vip_activity_buy_now);
		subscribeMask.valueText.setText(free);
		subscribeMask.titleText.setText(subscribe);
	}

	/**
	 * Starts the shared billing manager with this activity's listener and registers the preference
	 * listener; onDestroy undoes both.
	 */
	private void initBilling() {
		mBillingHelper = BillingManager.getInstance(context);
		mBillingHelper.addBillingListener(mBillingListener);
		mBillingHelper.initBilling();
		PreferenceManager.getDefaultSharedPreferences(getAppContext())
				.registerOnSharedPreferenceChangeListener(mPrefListener);
	}
}

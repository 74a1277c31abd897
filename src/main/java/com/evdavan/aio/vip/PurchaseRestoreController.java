/*
 * Restores an earlier subscription from the billing purchase history and confirms it with the
 * server. The constructor registers a setup listener on the shared BillingManager and starts
 * billing. restorePurchases checks the network and billing readiness, shows a progress dialog and
 * queries the history. An OK history with entries is posted off the main thread by
 * verifyPurchases, which sets or clears key_int_is_vip from the returned stage and posts the
 * result dialog through AppExecutors, and the success dialog's OK button fires RestoreCallback.
 * release unregisters the listener and clears the context and callback, after which the null
 * checks skip dialogs and verification.
 */
package com.evdavan.aio.vip;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import app.ui.progress.ProgressDialog;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.garsatix.snore.common.utils.AppExecutors;
import com.garsatix.snore.common.utils.CollectionUtils;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.common.utils.NetworkUtils;
import util.android.widget.ToastUtils2;
import com.garsatix.snore.insomnia.R;

import app.threadpool.ThreadPoolUtil;

import java.net.HttpURLConnection;
import java.util.List;

public class PurchaseRestoreController {
    private Context context;
    private BillingManager billingHelper;
    private RestoreCallback callback;

    public PurchaseRestoreController(Context context) {
        this.context = context;
        initBilling(context);
    }

    /**
     * Dismisses any visible progress first, while progressDialog is still set; the cleared context
     * then makes later dialog and verification steps do nothing.
     */
    public void release() {
        dismissProgress();
        if (billingHelper != null) {
            billingHelper.removeBillingListener(billingSetupListener);
            billingHelper = null;
        }
        context = null;
        callback = null;
        billingSetupListener = null;
    }


    /**
     * Only logs the setup outcome; readiness is checked again in restorePurchases rather than
     * stored here.
     */
    private BillingManager.BillingListener billingSetupListener
            = new BillingManager.BillingListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            LogUtils.d("PurchaseRestoreControl", "onBillingSetupFinished, result = " +
                    (billingResult != null ? billingResult.getResponseCode() : "null"));
            if (billingResult != null && context != null && billingHelper != null
                    && billingResult.getResponseCode() == BillingResponseCode.OK) {
                LogUtils.d("PurchaseRestoreControl", "onBillingSetupFinished, isReady = " + billingHelper.isReady());
            }
        }
    };

    public void restorePurchases() {
        if (NetworkUtils.isNetWorkEnable(context)) {
            // If billing is not ready yet, for example while setup is still running, the user gets
            // the failure dialog and nothing is retried.
            if (billingHelper != null && billingHelper.isReady()) {
                showProgress();
                billingHelper.queryPurchaseHistory(purchaseHistoryListener);
            } else {
                showRestoreDialog(R.string.purchase_restore_failed, null);
            }
        } else {
            ToastUtils2.showResToast(context, R.string.sync_no_network, 0);
        }
    }

    private PurchaseHistoryResponseListener purchaseHistoryListener = new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult,
                                              List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
            LogUtils.d(BillingManager.TAG, "onPurchaseHistoryResponse, result = " +
                    (billingResult != null ? billingResult.getResponseCode() : billingResult)
                    + ", purchases = " + (purchaseHistoryRecordList == null ? null : purchaseHistoryRecordList.size()));  //purchaseHistoryRecordList返回历史购买结果
            handleHistoryResult(billingResult, purchaseHistoryRecordList);
        }
    };

    private void handleHistoryResult(
            BillingResult billingResult,
            List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        // An OK response with an empty history is handled like an error: the failure dialog is
        // shown and the progress is dismissed.
        if (billingResult != null && billingResult.getResponseCode()
                == BillingResponseCode.OK
                && !CollectionUtils.isEmpty(purchaseHistoryRecordList)) {  //若响应为ok，同时购买记录不为空
            // After release this branch does nothing; release has already dismissed the progress.
            if (context != null && billingHelper != null) {
                ThreadPoolUtil.executeSingleThread("http://purchase-api.example/trade/verify", () -> verifyPurchases(purchaseHistoryRecordList));
            }
        } else {
            showRestoreDialog(R.string.purchase_restore_failed, null);
            dismissProgress();
        }
    }

    private void verifyPurchases(
            List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext != null) {
            //DialogState 里储存了购买状态和请求的结果
            DialogState dialogState = ApiHelper.postPurchases(appContext, purchaseHistoryRecordList);
            // Only an HTTP 200 reply changes anything; any other status leaves the flag unchanged,
            // shows no dialog and leaves the progress dialog as it is.
            if (dialogState.rating == HttpURLConnection.HTTP_OK) {
                //请求成功时，按返回的状态更新会员标记
                if (dialogState.stage == 1) {  //若stage=1
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putInt("key_int_is_vip", 1).apply();
                } else if (dialogState.stage == 0) {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putInt("key_int_is_vip", 0).apply();
                }
                // The result dialog is posted through AppExecutors and is not shown from this
                // worker thread.
                AppExecutors.getInstance().post(() -> {
                    showRestoreResult(dialogState);
                });
            }
        }
    }

    /**
     * Any stage other than 1, including 0, is reported to the user as a failed restore.
     */
    private void showRestoreResult(DialogState dialogState) {
        if (dialogState.stage == 1) {//购买状态为1，弹通知对话框
            showRestoreDialog(R.string.purchase_restore_success, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onRestored();
                    }
                }
            });
        } else {
            showRestoreDialog(R.string.purchase_restore_failed, null);
        }
        dismissProgress();
    }

    /**
     * Skipped after release. okListener may be null, in which case the OK button only closes the
     * dialog through autoDismiss.
     */
    private void showRestoreDialog(int contentId, MaterialDialog.ButtonCallback okListener) {
        if (context != null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.backgroundColorRes(R.color.secondary_bg);
            builder.content(contentId);
            builder.contentColorRes(R.color.primary_gray_color);
            builder.neutralText(R.string.dialog_ok);
            builder.buttonsGravity(GravityEnum.END);
            builder.neutralColorRes(R.color.primary_blue_color);
            builder.autoDismiss(true);
            builder.callback(okListener);
            builder.cancelable(false);
            MaterialDialog materialDialog = builder.build();
            materialDialog.show();
        }
    }

    private void initBilling(Context context) {
        billingHelper = BillingManager.getInstance(context);
        billingHelper.addBillingListener(billingSetupListener);
        billingHelper.initBilling();
    }

    public void setCallback(RestoreCallback callback) {
        this.callback = callback;
    }

    private ProgressDialog progressDialog;

    /**
     * Needs a FragmentActivity context for its fragment manager; with any other context nothing is
     * shown. The dialog is created once and reused.
     */
    private void showProgress() {
        if (context != null && context instanceof FragmentActivity) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog();
                progressDialog.setMessage(context.getString(R.string.purchase_checking));
            }
            FragmentActivity activity = (FragmentActivity) context;
            progressDialog.showDialog(activity.getSupportFragmentManager());
        }
    }

    /**
     * Does nothing when no dialog was ever created or when it is not showing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismissDialog();
        }
    }

    public interface RestoreCallback {
        void onRestored();
    }
}

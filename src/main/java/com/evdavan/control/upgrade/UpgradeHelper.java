/*
 * Decides in the background whether the installed app should be upgraded and shows the resulting
 * prompt. CheckTask takes a token from default shared preferences or, if none is stored, requests
 * one from the init endpoint and stores it. With a token, it posts app details to the upgrade
 * endpoint, parses the JSON reply into an UpgradeConfig and checks whether the installed version
 * code falls in its range. The result reaches the UpgradeCallback in onPostExecute on the main
 * thread. showUpgradeDialog turns a config into a dialog whose buttons open the download URL or
 * decline, and declining closes the activity when the upgrade is forced.
 */
package com.evdavan.control.upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;

import app.analytics.FirebaseUtil;
import app.common.DialogUtil;
import app.common.PrefsUtils;
import app.context.IntentUtils;
import app.context.PackageUtils;
import app.download.HttpClientUtil;

import com.evdavan.aio.vip.BillingManager;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.util.device.id.AidUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UpgradeHelper {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static class UpgradeConfig {
        /**
         * With the -1 defaults, the range check in doInBackground fails for any non-negative
         * version code when nothing was parsed.
         */
        int toVersion = -1;
        int fromVersion = -1;
        String apkUrl;
        String dialogTitle;
        String dialogBody;
        /**
         * When true, canCancel becomes false and the negative button finishes the activity.
         */
        boolean forceExit = false;
    }

    public interface UpgradeCallback {
        public void onCheckFinished(boolean isNeedToUpgrade, UpgradeConfig config);
    }


    public static class CheckTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private boolean needUpgrade = false;
        private UpgradeConfig config = new UpgradeConfig();
        /**
         * Set by the caller before execute; if it is left null, the result is dropped.
         */
        public UpgradeCallback listener;

        public CheckTask(Context context) {
            Log.i("UpgradeHelper", "CheckTask");
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("UpgradeHelper", "doInBackground");

            String token = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString("UpgradeHelper_token", null);

            // A failed request writes null, which leaves no stored token, so the next check asks
            // again; once a token is stored, every later check reuses it.
            if (token == null) {
                token = requestToken(context, "https://upgrade.example/basis/init");
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .edit()
                        .putString("UpgradeHelper_token", token)
                        .apply();
            }

            if (token != null) {
                config = loadUpgradeConfig(context, token, "https://upgrade.example/basis/upgrade");

                int currentVersion = PackageUtils.getVersionCode(context);

                Log.i("UpgradeHelper", "doInBackground, from_version - to_version=" + config.fromVersion + " - " + config.toVersion);

                // Upgrade only when the installed version lies in [from_version, to_version)
                if (currentVersion < config.toVersion && currentVersion >= config.fromVersion) {
                    // For from_version 10 and to_version 15, installed codes 10 through 14 set
                    // needUpgrade, while 9 and 15 do not.
                    needUpgrade = true;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Log.i("UpgradeHelper", "CheckAsyncTask, needUpgrade=" + needUpgrade);

            if (listener != null) {
                listener.onCheckFinished(needUpgrade, config);
            }
        }
    }

    /**
     * An empty reply returns the defaults. Fields are filled in order, and a missing key or bad
     * value stops at that field, so earlier fields keep their parsed values and later ones keep
     * their defaults.
     */
    private static UpgradeConfig loadUpgradeConfig(Context context, String token, String api) {

        UpgradeConfig config = new UpgradeConfig();

        try {

            String response = requestUpgradeResponse(context, api, token);

            if (!TextUtils.isEmpty(response)) {
                JSONObject object = new JSONObject(response);

                Log.i("UpgradeHelper", "loadConfig, json = " + object);

                // Versions are read as strings and passed to Integer.parseInt, so text that is not
                // an integer throws and is caught below.
                config.toVersion = Integer.parseInt(object.getString("to_version"));
                config.fromVersion = Integer.parseInt(object.getString("from_version"));
                config.apkUrl = object.getString("apk_url");
                config.dialogTitle = object.getString("dialog_title");
                config.dialogBody = object.getString("dialog_body");
                config.forceExit = object.getBoolean("force_exit");
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();

            Log.w("UpgradeHelper", "loadConfig, Throwable = " + throwable);
        }

        return config;
    }

    /**
     * Posts the install id, an empty gaid, and the version name and code as JSON, with the token
     * in a header. Returns the trimmed body only for HTTP 200, and null for any other code, a
     * timeout or an error.
     */
    private static String requestUpgradeResponse(Context context, String api, String token) {

        String res = null;

        try {

            Log.i("UpgradeHelper", "loadResponse, api = " + api);

            JSONObject object = new JSONObject();
            object.put("aid", AidUtil.getAid(context));
            object.put("gaid", "");
            object.put("ver_name", PackageUtils.getVersionName(context));
            object.put("ver_code", PackageUtils.getVersionCode(context));

            Log.i("UpgradeHelper", "loadResponse\uff0cpost = " + object);

            Request.Builder builder = new Request.Builder();
            builder.addHeader("token", token);
            builder.post(RequestBody.create(JSON_MEDIA_TYPE, object.toString()));
            builder.url(api);
            Request request = builder.build();

            Log.i("UpgradeHelper", "loadResponse\uff0cRequest = " + request);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Connect, read and write each get a 5 second timeout; a timeout throws and yields
            // null.
            clientBuilder.connectTimeout(5, TimeUnit.SECONDS);
            clientBuilder.readTimeout(5, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(5, TimeUnit.SECONDS);
            Response response = clientBuilder.build().newCall(request).execute();

            Log.i("UpgradeHelper", "loadResponse\uff0cresponse = " + response);

            if (response.code() == 200) {

                Log.i("UpgradeHelper", "loadResponse\uff0cresponse.body() = " + response.body());

                res = response.body().string().trim();

                Log.i("UpgradeHelper", "loadResponse\uff0cres = " + res);
            }
            response.close();

        } catch (Throwable throwable) {
            throwable.printStackTrace();

            Log.w("UpgradeHelper", "loadResponse\uff0cThrowable = " + throwable);
        }

        return res;
    }

    /**
     * Posts device make, model, OS release, time zone, version code, and the install referrer with
     * its install time read from MMKV storage. The trimmed body of an HTTP 200 reply is the token;
     * any other outcome returns null.
     */
    public static String requestToken(Context context, String api) {

        String token = null;

        try {

            Log.i("UpgradeHelper", "loadToken, api = " + api);

            JSONObject object = new JSONObject();
            object.put("aid", AidUtil.getAid(context));
            object.put("gaid", "");
            object.put("dmf", Build.MANUFACTURER);
            object.put("dml", Build.MODEL);
            object.put("androidVer", Build.VERSION.RELEASE);
            object.put("timezone", PrefsUtils.getTimeZone());
            object.put("ver_code", PackageUtils.getVersionCode(context));

            String referrer = MmkvUtils.decodeString("key_install_referrer");
            long referrer_install_time = MmkvUtils.decodeLong("key_install_referrer_install_time");

            object.put("referrer", referrer);
            object.put("referrer_install_time", referrer_install_time);

            Log.i(BillingManager.TAG, "loadToken\uff0cpost = " + object);

            Request.Builder builder = new Request.Builder();
            builder.post(RequestBody.create(JSON_MEDIA_TYPE, object.toString()));
            builder.url(api);
            Request request = builder.build();

            Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(request).execute();

            Log.i(BillingManager.TAG, "loadToken\uff0cresponse = " + response);

            if (response.code() == 200) {
                token = response.body().string().trim();

                // Only the token's length is logged, not its value.
                Log.i(BillingManager.TAG, "loadToken\uff0cres length = " + token.length());
            }
            response.close();


        } catch (Throwable throwable) {
            throwable.printStackTrace();

            Log.w(BillingManager.TAG, "loadToken\uff0cThrowable = " + throwable);
        }

        return token;
    }

    public static void showUpgradeDialog(final Activity activity, UpgradeConfig config) {

        // A null activity or config shows nothing.
        if (activity == null || config == null) {
            return;
        }

        String positive = activity.getResources().getString(R.string.home_upgrade_dialog_positive_btn);
        String negative = activity.getResources().getString(R.string.main_activity_type_grace_neg);

        // canCancel is the inverse of forceExit and is passed to the dialog helper together with
        // the config's title and body.
        boolean canCancel = !config.forceExit;

        DialogUtil.showDialogWithStrings(activity, config.dialogTitle, config.dialogBody, positive, negative, canCancel, false, new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                if (dialog != null) dialog.dismiss();

                FirebaseUtil.logEvent(activity, "Update_Popup_btnExit");

                // On a forced upgrade, declining closes the calling activity.
                if (config.forceExit) {
                    activity.finish();
                }
            }

            @Override
            public void onPositive(MaterialDialog dialog) {

                // The dialog is not dismissed here; the config's URL is opened and an analytics
                // event is logged.
                IntentUtils.openUrl(activity, config.apkUrl);

                FirebaseUtil.logEvent(activity, "Update_Popup_btnUpdate");

            }
        });

        // The show event is sent once the dialog has been requested, with the MD5 of the app
        // signature as its sign parameter.
        Bundle params = new Bundle();
        params.putString("sign", PackageUtils.getSignatureMd5(activity));
        FirebaseUtil.sendEvent(activity, "Update_Popup_Show", params);
    }
}

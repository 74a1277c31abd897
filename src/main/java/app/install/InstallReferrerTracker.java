/*
 * Connects to the Play install referrer service and, when setup succeeds, reads the referrer and
 * then closes the connection. The raw referrer and the install start time go to local key-value
 * storage. A shortened, symbol-free form of the referrer is stored as an analytics user property.
 * It is shortened by renaming the utm keys, replacing each symbol with an underscore and
 * truncating the result.
 */
package app.install;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.math.MathUtil;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.common.utils.MmkvUtils;

public class InstallReferrerTracker {

    /**
     * Returns the singleton instance.
     */
    public static InstallReferrerTracker getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Set by startConnection; used by readInstallReferrer, and by endConnection, which does
     * nothing while it is null.
     */
    private InstallReferrerClient referrerClient;
    private boolean connecting;

    private InstallReferrerTracker() {
    }

    private static class SingletonHolder {
        private static final InstallReferrerTracker instance = new InstallReferrerTracker();
    }

    private String replaceSymbols(String input, String replaceStr) {
        try {
            // Matches any character that is neither a word character nor in the CJK ideograph
            // range. The reluctant quantifier makes each match a single character, so every symbol
            // is replaced on its own; for example "a=b&&c" with "_" becomes "a_b__c".
            String regEx = "([^\\u4e00-\\u9fa5\\w])+?";
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(regEx);

            java.util.regex.Matcher m = p.matcher(input);

            input = m.replaceAll(replaceStr);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If the pattern work fails, the input is returned unchanged.
        return input;
    }

    private String truncate(String s, int maxLength) {
        try {
            if (!TextUtils.isEmpty(s) && s.length() > 0) {
                // The cut point is maxLength - 1, clamped to the length; with 28, a
                // 40-character input keeps its first 27 characters.
                int edge = maxLength - 1;
                s = s.substring(0, MathUtil.clampInt(edge, 0, s.length()));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return s;
    }

    private void readInstallReferrer(Context context) throws RemoteException {
        // Any failure while reading or storing is caught here, so nothing reaches the caller
        // despite the throws clause.
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            String referrer = response.getInstallReferrer();
            LogUtil.logVerbose("InstallReferrer", "getInstallReferrer, referrerUrl = " + referrer);

            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long installBeginTime = response.getInstallBeginTimestampSeconds();
            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
            LogUtil.logVerbose("InstallReferrer", "getInstallReferrer, referrerClickTime = " + referrerClickTime);
            LogUtils.d(referrer, referrerClickTime, installBeginTime, instantExperienceLaunched);
            // The raw referrer is stored before any reshaping; only the user property gets the
            // processed form.
            MmkvUtils.encode("key_install_referrer", referrer);
            MmkvUtils.encode("key_install_referrer_install_time", installBeginTime);

            if (!TextUtils.isEmpty(referrer)) {
                // Example: "utm_source=store&utm_medium=organic" becomes "US=store&UM=organic",
                // then "US_store_UM_organic" (19 characters), which passes truncate unchanged.
                String cropReferrer = referrer.replaceAll("utm_source", "US");
                cropReferrer = cropReferrer.replaceAll("utm_medium", "UM");
                String withoutSymbol = replaceSymbols(cropReferrer, "_");
                String subString = truncate(withoutSymbol, 28);
                FirebaseUtil.setUserProperty(context, "utm_medium", subString);
                Log.i("InstallReferrer", "getInstallReferrer, withoutSymbol + subString = " + subString);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void endConnection() {
        if (referrerClient != null) {
            referrerClient.endConnection();
        }
    }

    public void startConnection(Context context) {
        // Each call replaces the stored client with a new one built from the application context.
        referrerClient = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
        referrerClient.startConnection(
                new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        LogUtil.logVerbose("InstallReferrer", "onInstallReferrerSetupFinished, responseCode = " + responseCode);

                        connecting = false;
                        // Code 0 is the library's OK response; any other code leaves the referrer
                        // unread and the connection open.
                        if (responseCode == 0) {
                            // Connection established
                            try {
                                readInstallReferrer(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The connection is ended after the single read, whether the read
                            // succeeded or its failure was caught.
                            endConnection();
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        LogUtil.logVerbose("InstallReferrer", "onInstallReferrerServiceDisconnected");
                        connecting = false;
                    }
                });
    }

}

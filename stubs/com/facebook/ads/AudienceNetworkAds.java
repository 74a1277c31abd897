// Stand-in for Facebook Audience Network's AudienceNetworkAds (an ad service, not served here):
// initialisation only logs and reports to the listener; no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

/**
 * Initialises the (absent) ad network: {@link InitSettingsBuilder#initialize()} marks it done and
 * tells the listener that no ads are served.
 */
public class AudienceNetworkAds {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final String message;

        InitResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            initialized = true;
            Log.i("AudienceNetworkAds", "initialize");
            if (listener != null) {
                listener.onInitialized(new InitResult("Audience Network stand-in: no ads are served"));
            }
        }
    }
}

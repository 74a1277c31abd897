/*
 * Routes a tap on a pushed notification. It reads the "uri" extra and starts the splash screen
 * when the extra is absent. Http links go to a viewer, and class: links go to the class route. It
 * then finishes at once, so it leaves no screen of its own behind.
 */
package com.evdavan.aio.firebase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evdavan.aio.SplashActivity;

import app.activity.base.ActivityCounter;
import app.context.IntentUtils;
import app.log.LogUtil;

public class MessageRouterActivity extends Activity {


    private String getIntentUri() {
        String res = null;
        Intent intent = getIntent();
        if (intent != null) {
            res = intent.getStringExtra("uri");
        }
        LogUtil.logVerbose("MessageRouterActivity", "getIntentUri, res = " + res);
        return res;
    }

    private void routeIntent() {
        String intentUri = getIntentUri();
        if (intentUri == null) {
            // 启动主界面。
            routeToSplash();
        } else {
            // A uri that starts with neither prefix opens nothing, and the activity just finishes.
            if (intentUri.startsWith("class:")) {
                openClassRoute(intentUri);
            } else if (intentUri.startsWith("http:")) {
                // 打开指定网页
                openHttpUri(intentUri);
            }
        }
    }

    private void openHttpUri(String uri) {
        // Any failure, such as no app being able to view the link, is printed and swallowed so
        // that the router still finishes.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private void routeToSplash() {
        Log.i("MessageRouterActivity", "onCreate, CommonLifecycleCount.mCount = " + ActivityCounter.count);
        // The splash screen starts only when no activity is counted as running; a tap while the
        // app is open just closes this router.
        if (ActivityCounter.count == 0) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // Required because the start goes through the application context rather than this
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentUtils.startActivitySafely(getApplicationContext(), intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeIntent();
        // Finishing right after routing keeps this router off the back stack.
        finish();
    }

    private void openClassRoute(String intentUri_private) {

    }
    
}

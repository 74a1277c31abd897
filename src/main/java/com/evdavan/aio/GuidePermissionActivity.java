/*
 * Guide screen that asks for microphone permission when its grant button is tapped, then closes
 * with RESULT_OK and logs whether access was granted. bindListeners uses mGrantButton, so
 * initViews must run before it.
 */
package com.evdavan.aio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.insomnia.R;

import app.analytics.FirebaseUtil;

public class GuidePermissionActivity extends BaseActivity<BasePresenter> {

    private View mGrantButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_permission;
    }

    @Override
    protected void bindListeners() {
        mGrantButton.setOnClickListener(v -> onGrantClicked(v));
    }

    @Override
    protected void initViews() {
        mGrantButton = findViewById(R.id.btn_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onPostCreate: " + context);
        super.onPostCreate(savedInstanceState);
        FirebaseUtil.logEvent(context, "Sleep_Guide3_Show");
    }

    @Override
    protected BasePresenter createPresenter() {
        // This screen has no presenter.
        return null;
    }

    private void onGrantClicked(View v) {
        FirebaseUtil.logEvent(context, "Sleep_Guide3_btnGrant");
        requestRecordAudioPermission();
    }

    /**
     * Checks the permission for this package first. If it is already granted, nothing is requested
     * and the screen stays open. Request code 1001 ties the request to the check in
     * onRequestPermissionsResult.
     */
    private void requestRecordAudioPermission() {
        PackageManager pm = context.getPackageManager();
        boolean granted =
                pm.checkPermission(Manifest.permission.RECORD_AUDIO,
                        context.getPackageName())
                        == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            getActivity();
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.RECORD_AUDIO},
                    1001);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(TAG, "onRequestPermissionsResult, grantResults=" + grantResults);

        // RESULT_OK is set whether or not permission was granted. An empty grantResults array, as
        // on an interrupted request, closes the screen without logging an outcome.
        if (requestCode == 1001) {
            try {
                setResult(RESULT_OK);
                finish();
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        FirebaseUtil.logEvent(context, "Sleep_Guide3_Micro_Denied");
                    } else {
                        FirebaseUtil.logEvent(context, "Sleep_Guide3_Micro_Granted");
                    }
                }
            } catch (Throwable e) {}
        }
    }
}

/*
 * Shows a full-screen mask layout that closes when tapped, and after creation records in default
 * shared preferences that the mask has been shown.
 */
package com.evdavan.aio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.garsatix.snore.insomnia.R;

import app.ui.ImmersiveBarUtil;

public class RecordMaskActivity extends Activity {

    private View maskView;

    /**
     * The listener is attached only to maskView, so the identity check holds for it and any tap on
     * the mask finishes the activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == maskView) {
                finish();
            }
        }
    };

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Static so other screens can set or reset the flag; apply() writes asynchronously.
     */
    public static void setDetailShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("RecordMaskActivity_key_detail_showed", shown).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        maskView = inflater.inflate(R.layout.record_fragment_detail_mask, null);
        maskView.setOnClickListener(clickListener);
        setContentView(maskView);
        ImmersiveBarUtil.init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The flag is set as soon as the activity has been created, so showing the mask counts
        // even if it is never tapped.
        setDetailShown(getAppContext(), true);
    }
}

/*
 * Shows the sound settings layout and offers a static check of the activated preference, which
 * reads as true until something saves false.
 */
package com.evdavan.aio.df_sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.activity.base.BaseActivity;

import com.garsatix.snore.insomnia.R;

public class SoundSettingActivity extends BaseActivity {

    public static boolean isActivated(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true is returned when the key was never written, so a fresh install reads
        // as activated.
        return preferences.getBoolean("CommonActivity_key_activated", true);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.df_sound_setting_activity;
    }

    @Override
    protected String getLogTag() {
        return "CommonActivity";
    }
}

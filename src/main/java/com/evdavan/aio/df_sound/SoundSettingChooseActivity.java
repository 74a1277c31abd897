/*
 * Configures a recycler screen for choosing a sound setting. It supplies the screen layout, the
 * per-item layout, the recycler view id and a linear layout manager to the base recycler activity
 * through its overrides. The base class uses these values to build the screen.
 */
package com.evdavan.aio.df_sound;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.garsatix.snore.insomnia.R;

import app.activity.base.BaseRecyclerActivity;

public class SoundSettingChooseActivity extends BaseRecyclerActivity {
    @Override
    protected String getLogTag() {
        return "SoundSettingChoose";
    }

    @Override
    protected BaseRecyclerActivity.ItemAdapter createAdapter() {
        return null;
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        // A LinearLayoutManager built with only a context lays items out vertically.
        return new LinearLayoutManager(getAppContext());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.df_sound_setting_choose_activity;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.recycler;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.df_sound_setting_choose_item;
    }

    @Override
    protected void onItemClick(View view, int position) {

    }
}

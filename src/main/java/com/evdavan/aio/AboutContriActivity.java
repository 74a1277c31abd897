/*
 * Shows the contributors screen: it sets its title before the base onCreate runs, supplies its
 * layout, and reports the same log tag as the about screen.
 */
package com.evdavan.aio;

import android.os.Bundle;

import app.activity.base.BaseActivity;

import com.garsatix.snore.insomnia.R;

public class AboutContriActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.about_activity_contributors);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.about_contri_activity;
    }

    @Override
    protected String getLogTag() {
        return "AboutActivity";
    }

}

package com.garsatix.snore.common.view.convenientbanner.holder;

import android.view.View;

/**
 * One banner page: finds its views once and shows the page's item in updateUI.
 */
public abstract class Holder<T> {

    public Holder(View itemView) {
        initView(itemView);
    }

    protected abstract void initView(View itemView);

    public abstract void updateUI(T data);
}

package com.garsatix.snore.common.base;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup base: shows getLayoutId() at its wrapped size and closes on an outside touch.
 * shouldDimBackground() is the subclasses' say on dimming the screen behind; the app's only popup
 * says no, so nothing is dimmed.
 */
public abstract class BasePopupWindow extends PopupWindow {
    protected Activity context;

    public BasePopupWindow(Activity context) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        setContentView(LayoutInflater.from(context).inflate(getLayoutId(), null));
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
        initListeners();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void initListeners() {
    }

    protected boolean shouldDimBackground() {
        return false;
    }

    public View findView(int id) {
        return getContentView().findViewById(id);
    }
}

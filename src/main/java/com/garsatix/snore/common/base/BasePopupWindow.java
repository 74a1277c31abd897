package com.garsatix.snore.common.base;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Popup base: shows getLayoutId() at its wrapped size and closes on an outside touch. Unless
 * shouldDimBackground() says no, the activity is dimmed while a drop-down is shown.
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
        return true;
    }

    public View findView(int id) {
        return getContentView().findViewById(id);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        if (shouldDimBackground()) {
            setWindowAlpha(0.5f);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (shouldDimBackground()) {
            setWindowAlpha(1f);
        }
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = context.getWindow().getAttributes();
        params.alpha = alpha;
        context.getWindow().setAttributes(params);
    }
}

package com.garsatix.snore.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog base: a DialogFragment that shows getLayoutId() in the theme of getThemeId() (0 keeps the
 * default dialog theme), then runs initViews and setupListeners.
 */
public abstract class BaseActivity2 extends DialogFragment {
    private View rootView;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void setupListeners() {
    }

    protected int getThemeId() {
        return 0;
    }

    /** The window animation style; -1 keeps the theme's. */
    protected int getAnimStyle() {
        return -1;
    }

    protected float getDimAmount() {
        return 0.5f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getThemeId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        setupListeners();
        return rootView;
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Lays the dialog window out at full size with the dim amount and animation style of this
     * dialog.
     */
    protected void setupBaseViews() {
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setDimAmount(getDimAmount());
        if (getAnimStyle() != -1) {
            window.setWindowAnimations(getAnimStyle());
        }
    }

    public void showDialog(FragmentManager manager) {
        if (!isAdded()) {
            show(manager, getClass().getSimpleName());
        }
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public void dismissDialog() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}

package com.garsatix.snore.common.utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps views of screens drawn under a transparent status bar clear of it.
 */
public class StatusBarUtils {

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** Sets the view's top margin to the status bar height. */
    public static void setStatusMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = getStatusBarHeight();
            view.setLayoutParams(params);
        }
    }

    /** Sets the view's height to the status bar height. */
    public static void setStatusHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = getStatusBarHeight();
        view.setLayoutParams(params);
    }
}

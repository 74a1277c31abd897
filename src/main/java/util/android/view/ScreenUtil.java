/*
 * Static helpers that read a context's display metrics and change the layout params, visibility or
 * enabled state of views. Values in dp are converted with dpToPx before they are set.
 */
package util.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Display metrics and small view helpers.
 */
public class ScreenUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, truncated
        // to 26.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The view's bounds on screen.
     */
    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        // Screen coordinates include the status bar and any window offset, unlike getLeft and
        // getTop.
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Sets the view's width and height in dp.
     */
    public static void setViewSize(View view, int widthDp, int heightDp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The view must already have layout params, because they are changed in place and then set
        // again to request a new layout.
        params.width = dpToPx(view.getContext(), widthDp);
        params.height = dpToPx(view.getContext(), heightDp);
        view.setLayoutParams(params);
    }

    public static void setVisible(View view, boolean visible) {
        // Hidden views are set to GONE, so they also give up their space in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * Enables or disables the view and every view inside it.
     */
    public static void setEnabledAll(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledAll(group.getChildAt(i), enabled);
            }
        }
    }
}

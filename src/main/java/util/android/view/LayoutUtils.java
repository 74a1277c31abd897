/*
 * Registers a global layout listener that removes itself before running the task, so the task runs
 * once even if more layout passes follow.
 */
package util.android.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs code once, after the next layout of a view.
 */
public class LayoutUtils {

    public static void runAfterLayout(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run();
            }
        });
    }
}

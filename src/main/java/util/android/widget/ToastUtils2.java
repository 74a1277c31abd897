/*
 * Shows toasts from a string or a string resource, and runs code on the main thread through a
 * Handler on the main looper. The OnMainThread variant therefore can be called from background
 * threads.
 */
package util.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 功能描述：toast工具类
 */
public class ToastUtils2 {

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThreadDelayed(runnable, 0L);
    }

    /**
     * Creates a new main-looper Handler per call. A delay of 0 or below still posts to the queue
     * rather than running immediately, even on the main thread.
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long delay) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (delay > 0) {
            mainHandler.postDelayed(runnable, delay);
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void showResToast(Context context, int resId, int length) {
        // Nothing is shown for a null context or a resId of -1.
        if (context != null && resId != -1) {
            showToast(context, context.getString(resId), length);
        }
    }

    public static void showShortToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * @param msg            要显示的字符串
     * @param displayTimeMsc 要显示的时长
     */
    public static void showToast(Context context, String msg, int displayTimeMsc) {
        // Any failure from building or showing the toast is printed and swallowed, so callers
        // never see an exception.
        try {
            Toast.makeText(context, msg, displayTimeMsc).show();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public static void showShortToastOnMainThread(Context context, String msg) {
        runOnMainThread(() -> showShortToast(context, msg));
    }
}

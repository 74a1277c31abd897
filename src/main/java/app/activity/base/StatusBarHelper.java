/*
 * Pads a view's top edge by the gap between the top of the window's visible frame and the top of
 * the content frame, as measured on the activity's window.
 */
package app.activity.base;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class StatusBarHelper
{
    /**
     * Example: a content frame top of 210 and a visible-frame top of 63 give 147 as the title bar
     * height.
     */
    private static int getTitleBarHeight(Activity activity) {
        Rect rctg = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rctg);
        int mStatusBarHeight = rctg.top;// 状态栏高度
        int mTitleBarHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - mStatusBarHeight;// 标题栏/ActionBar高度
        Log.i("*** Sampleuser :: ", "StatusBar Height= " + mStatusBarHeight
                + " , TitleBar Height = " + mTitleBarHeight);
        return mTitleBarHeight;
    }

    public void applyTopPadding(Activity activity, View view)
    {
        view.setPadding(0, getTitleBarHeight(activity), 0, 0);
    }
}

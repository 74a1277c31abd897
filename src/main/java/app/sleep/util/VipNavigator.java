/*
 * Sends the user to the main screen's tab 2 or to a VIP screen. Each VIP entry asks
 * VipHalfActivity.isNeedShow whether to open the half-screen page or the full MainMenuVipActivity.
 * openVipPage passes page_from and purchase_from extras. The two result methods copy a caller's
 * Bundle and deliver the result to the launching activity or fragment under requestCode.
 */
package app.sleep.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.activity.ActivityStackHolder;
import app.bus.EventBusUtils;

import com.evdavan.aio.MainActivity;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.aio.vip.VipHalfActivity;

/**
 * VIP页跳转工具类
 */
public class VipNavigator {

    /**
     * 切换到主页tab (page_index=2)
     */
    public static void openHomeTab(Activity activity) {
        Activity top = ActivityStackHolder.getInstance().getTopActivity();
        // Comparing class names detects a MainActivity already on top. In that case event bus code
        // 2 is posted instead of starting another MainActivity.
        if (top != null && TextUtils.equals(top.getClass().getName(), MainActivity.class.getName())) {
            EventBusUtils.postIntCode(2);
        } else {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("page_index", 2);
            // NEW_TASK is added here even though an Activity does the launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * 启动VIP页（半屏或全屏）
     *
     * @param context      上下文
     * @param pageFrom     来源页面标识
     * @param purchaseFrom 购买来源标识
     */
    public static void openVipPage(Context context, String pageFrom, String purchaseFrom) {
        Intent intent;
        if (VipHalfActivity.isNeedShow(context)) {
            intent = new Intent(context, VipHalfActivity.class);
            intent.putExtra("page_from", pageFrom);
            intent.putExtra("purchase_from", purchaseFrom);
        } else {
            intent = new Intent(context, MainMenuVipActivity.class);
            intent.putExtra("page_from", pageFrom);
            intent.putExtra("purchase_from", purchaseFrom);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, so that flag is added only in the else branch.
        if (context instanceof Activity) {
            ((Activity) context).startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 从Activity中启动VIP页（用于需要startActivityForResult的场景）
     */
    public static void startVipForResult(Activity activity, Context context, Bundle bundle, int requestCode) {
        try {
            if (VipHalfActivity.isNeedShow(context)) {
                Intent intent = new Intent(context, VipHalfActivity.class);
                // context builds the Intent but activity launches it, so the result arrives in
                // activity's onActivityResult with requestCode.
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, requestCode);
            } else {
                Intent intent = new Intent(context, MainMenuVipActivity.class);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (Throwable e) {
            // Any throwable, including one from the launch, is only printed, and the caller gets
            // no sign of it.
            e.printStackTrace();
        }
    }

    /**
     * 从Fragment中启动VIP页
     */
    public static void startVipFromFragment(Fragment fragment, Context context, Bundle bundle, int requestCode) {
        try {
            if (VipHalfActivity.isNeedShow(context)) {
                Intent intent = new Intent(context, VipHalfActivity.class);
                intent.putExtras(bundle);
                // Launching through the fragment sends the result to the fragment's
                // onActivityResult with requestCode.
                fragment.startActivityForResult(intent, requestCode);
            } else {
                Intent intent = new Intent(context, MainMenuVipActivity.class);
                intent.putExtras(bundle);
                fragment.startActivityForResult(intent, requestCode);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

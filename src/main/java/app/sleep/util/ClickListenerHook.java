/*
 * Puts an interceptor in front of a view's current click listener. Reflection reaches View's
 * non-public listener holder and reads its click listener. It then stores a lambda that asks the
 * interceptor first and calls the old listener unless the interceptor returns true.
 */
package app.sleep.util;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 利用反射拦截View点击
 */
public class ClickListenerHook {
    public static void interceptClick(View view, ClickInterceptor interceptor) {
        try {
            // 1. 获取View的ListenerInfo对象
            Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
            getListenerInfo.setAccessible(true);
            Object listenerInfo = getListenerInfo.invoke(view);
            // 2. 获取内部类 ListenerInfo
            Class<?> listenerInfoClz = Class.forName("android.view.View$ListenerInfo");
            // 3. 获取 mOnClickListener 字段
            Field mOnClickListener = listenerInfoClz.getDeclaredField("mOnClickListener");
            mOnClickListener.setAccessible(true);
            // 4. 获取原始监听器，可能会为空
            View.OnClickListener origin = (View.OnClickListener) mOnClickListener.get(listenerInfo);
            // 5. 替换为代理监听器
            View.OnClickListener replace = v -> {
                // A null interceptor never consumes the click. A null origin, meaning no listener
                // was set before, means only the interceptor runs.
                boolean shouldConsume = interceptor != null && interceptor.onClick(v);
                if (null != origin && !shouldConsume) {
                    origin.onClick(v);
                }
            };
            // A second call on the same view wraps the first proxy, so the newest interceptor runs
            // first.
            mOnClickListener.set(listenerInfo, replace);
        } catch (Exception e) {
            // Reflection failures are only printed. The field is written as the last step, so
            // after a failure the view keeps its old listener.
            e.printStackTrace();
        }
    }

    public interface ClickInterceptor {
        /**
         * 是否自己处理点击事件
         * - true: 自己处理，不回调到原始监听器
         * - false: 不自己处理，回调到原始监听器
         */
        boolean onClick(View v);
    }
}

/*
 * Extends ActivityCallback with refresh, progress (current out of a maximum) and text message
 * notifications.
 */
package app.sleep.callback;

import com.garsatix.snore.common.base.ActivityCallback;

/**
 * @Description: 通用回调接口
 */
public interface SleepCallback extends ActivityCallback {

    void onRefresh();

    void onProgress(int progress, int maxProgress);

    void onMessage(String message);
}

/*
 * Reads and writes two MMKV boolean flags. isVipRecommendShown returns true until hideVipRecommend
 * stores false, and markFirstLaunchDone writes a flag that no method here reads.
 */
package app.sleep.util;

import com.garsatix.snore.common.utils.MmkvUtils;

/**
 * VIP推荐页相关的MMKV存储工具类
 * 统一管理 key_display_vip_rec 和 key_app_first_launch
 */
public class VipPrefs {

    public static boolean isVipRecommendShown() {
        return MmkvUtils.decodeBool("key_display_vip_rec", true);
    }

    public static void markFirstLaunchDone() {
        MmkvUtils.encode("key_app_first_launch", Boolean.FALSE);
    }

    /**
     * 标记VIP推荐页已展示，之后不再显示
     */
    public static void hideVipRecommend() {
        MmkvUtils.encode("key_display_vip_rec", Boolean.FALSE);
    }
}

/*
 * Keeps one User in memory, loaded lazily from MMKV as JSON and written back through saveUser.
 * registerUserObserver attaches a callback to the cached user so that each property change saves
 * that user. isVip reads a separate flag from the default SharedPreferences.
 */
package app.sleep.util;

import android.content.Context;
import android.databinding.Observable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garsatix.snore.common.utils.JsonConverter;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.entity.User;

/**
 * 用户缓存工具类
 */
public class UserCache {
    private static String userKey = "sleep_snore_insomnia_user";
    private static User cachedUser;
    private static Observable.OnPropertyChangedCallback propertyCallback;
    private static volatile boolean initialized = false;

    public static synchronized User getUser() {
        // Empty stored text, or a null result from fromJson, falls back to a new unsaved User, so
        // a returned user is never null.
        if (cachedUser == null) {
            String userStr = MmkvUtils.decodeString(userKey, "");
            if (!TextUtils.isEmpty(userStr)) {
                cachedUser = JsonConverter.fromJson(userStr, User.class);
            }
            if (cachedUser == null) {
                cachedUser = new User();
            }
        }
        return cachedUser;
    }

    /**
     * 注册用户观察者（只执行一次）
     */
    public static void registerUserObserver() {
        if (initialized) {
            return;
        }
        if (propertyCallback == null) {
            propertyCallback = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    // Each property change writes the whole user to MMKV again.
                    if (sender instanceof User) {
                        saveUser((User) sender);
                    }
                }
            };
        }
        getUser().addOnPropertyChangedCallback(propertyCallback);
        initialized = true;
    }

    public static boolean isVip(Context context) {
        int vip = 0;
        try {
            vip = PreferenceManager.getDefaultSharedPreferences(context).getInt("key_int_is_vip", 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Only a stored 1 counts as VIP. A missing key or a read error gives false.
        return vip == 1;
    }

    public static synchronized void saveUser(User user) {
        // A null user is ignored. The cache is replaced only when the write succeeds, so a failed
        // encode keeps the previous user.
        if (null != user && MmkvUtils.encode(userKey, JsonConverter.toJson(user))) {
            cachedUser = user;
        }
    }
}

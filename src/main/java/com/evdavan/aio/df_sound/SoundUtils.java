/*
 * Shared static helpers for the sound feature. The chosen sound is stored as JSON in MMKV under
 * one key, and the length choice is stored as an index in the default SharedPreferences. The
 * string array of length names and the cache directory path are computed once and kept in static
 * fields. Bundled audio assets are copied into the cache, alarm and lullaby directories so they
 * can be played without a download.
 */
package com.evdavan.aio.df_sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.audio.AudioPlayManager;

import app.file.FileUtil;
import app.log.LogUtil;

import com.garsatix.snore.common.utils.FileUtils;
import com.garsatix.snore.common.utils.JsonConverter;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabiesPresenterImpl;
import com.evdavan.aio.AlarmSoundActivity;

import java.io.File;

public class SoundUtils {
    // 10, 20, 30, 45 and 60 minutes in milliseconds
    public static final long[] durationOptions = new long[]{600000L, 1200000L, 1800000L, 2700000L, 3600000L};
    /**
     * Loaded from resources on the first call and reused after that; later calls ignore their
     * context.
     */
    private static String[] lengthNames;
    public static String videoCachePath;

    public static String[] getLengthNames(Context context) {
        if (lengthNames == null) {
            lengthNames = context.getResources().getStringArray(R.array.df_sound_setting_length_names);
        }
        return lengthNames;
    }

    /**
     * Returns null when nothing is stored or when an empty string was saved, which is what
     * saveSoundSource(null) writes; otherwise it parses the stored JSON back into a MusicsModel.
     */
    public static MusicsModel getSoundSource() {
        String res = MmkvUtils.decodeString("key_sound_source");
        MusicsModel source;
        if (!TextUtils.isEmpty(res)) {
            source = JsonConverter.fromJson(res, MusicsModel.class);
        } else {
            source = null;
        }
        return source;
    }

    /**
     * Builds the path once from the first context's cache dir and keeps it. The trailing slash
     * lets callers append a bare file name, as isSoundFileCached does.
     */
    public static String getVideoCachePath(Context context) {
        if (videoCachePath == null) {
            String appCacheDir = context.getCacheDir().getAbsolutePath();
            videoCachePath = appCacheDir + "/android-video-cache/";
        }
        return videoCachePath;
    }

    /**
     * Copies the default sound into the cache dir and the alarm tone into the alarm dir on every
     * call. The lullaby list is copied only when its file is missing, so an existing list is kept.
     */
    public static void initAssetsSound(Context context) {
        LogUtil.logVerbose("SoundUtils", "AVC::initAssetsSound");
        FileUtils.copyAssetsToDir(context, "Sweet_dreams.mp3", getVideoCachePath(context));
        FileUtils.copyAssetsToDir(context, "Exciting_Morning.mp3", AlarmSoundActivity.getAlarmDir(context) + "/");
        String lulPath = LullabiesPresenterImpl.getLullabiesFilePath(context);
        if (!FileUtil.fileExists(lulPath)) {
            FileUtils.copyAssetsToDir(context, "lullabies/lullabies.json", LullabiesPresenterImpl.getAppDataPath(context));
        }
    }

    /**
     * Compares the player's current URL with the saved sound's fileUrl. Returns false when no
     * sound is saved, and true when both URLs are null, since TextUtils.equals treats two nulls as
     * equal.
     */
    public static boolean isSameSound(Context context) {
        MusicsModel oldSound = getSoundSource();
        boolean res = false;
        if (oldSound != null) {
            String cache = AudioPlayManager.getInstance().getCurrentUrl();
            String data = oldSound.fileUrl;
            Log.i("SoundUtils", "AVC::SND::isSameSound, data, cache = " + cache + ", " + data);
            res = android.text.TextUtils.equals(cache, data);
        }
        Log.i("SoundUtils", "AVC::SND::isSameSound, res = " + res);
        return res;
    }

    /**
     * Checks only that a file exists at the cache path plus filename, not its size or whether it
     * is complete.
     */
    public static boolean isSoundFileCached(Context context, String filename) {
        String filePath = getVideoCachePath(context) + filename;
        File file = new File(filePath);
        boolean res = file.exists();
        return res;
    }

    public static int getLengthIndex(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns index 1 when no length was saved.
        int res = preferences.getInt("SoundSettingLengthActivity_key_int_length", 1);
        return res;
    }

    /**
     * Builds the built-in default sound, whose file name matches the asset copied by
     * initAssetsSound, and saves it as the current source before returning it.
     */
    public static MusicsModel createDefaultSound() {
        MusicsModel model = new MusicsModel();
        model.setMusicId(9L);
        model.setName("Sweet dreams");
        model.setTime("02:10");
        model.setCover("https://d3r8mhnsi638l9.cloudfront.net/st/Calming/cover_sweet_dreams.png");
        model.setFileName("Sweet_dreams.mp3");
        model.fileUrl = "https://d341paqzup2eor.cloudfront.net/Sweet_dreams.mp3";

        String[] lulClassifies = LullabiesPresenterImpl.sLullabiesClassify;
        // Takes the second classify only when at least two exist; otherwise the classify stays
        // unset.
        if (lulClassifies.length >= 2) {
            model.setClassify(lulClassifies[1]);
        }

        saveSoundSource(model);
        return model;
    }

    /**
     * A null source is stored as an empty string, which getSoundSource reads back as null.
     */
    public static void saveSoundSource(MusicsModel data) {
        if (data == null) {
            MmkvUtils.encode("key_sound_source", "");
        } else {
            MmkvUtils.encode("key_sound_source", JsonConverter.toJson(data));
        }
    }

    public static void saveLengthIndex(Context context, int index) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory value at once and writes it to disk asynchronously.
        preferences.edit()
                .putInt("SoundSettingLengthActivity_key_int_length", index)
                .apply();
    }
}

/*
 * Turns volume readings into sleep stages by comparing them with a base level plus two offsets,
 * and maps stages to and from color resources in a regular and a VIP palette, optionally tallying
 * stages into a RecordData. The level and offsets are static, so constructing any instance reloads
 * them from the default SharedPreferences, and the static checks then use those values, or the
 * defaults if no instance has been built. getStage yields only EMPTY, DEEP, LIGHT or AWAKE; REM
 * appears only through the color lookups.
 */
package com.evdavan.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.stage.SleepStage;

import app.math.MathUtil;

public class VolumeHelper {

    /**
     * These defaults match the preference defaults; they are shared by all instances and replaced
     * by the constructor.
     */
    public static float baseDb = 25.0f;
    public static float deltaDeep = 5.0f;
    public static float deltaLight = 25.0f;

    /**
     * 15 and 30 minutes in milliseconds, which is 900000 and 1800000.
     */
    public static long minDurationMs = 15 * 60 * 1000L;
    public static long maxDurationMs = 30 * 60 * 1000L;

    /**
     * Each field is assigned as soon as it is read, so a failure partway, such as a
     * ClassCastException from a key stored with another type, keeps the fields already loaded and
     * the old values for the rest.
     */
    public VolumeHelper(Context context) {
        try {
            baseDb = PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat("key_base_db", 25.0f);
            deltaDeep = PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat("key_delta_deep", 5.0f);
            deltaLight = PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat("key_delta_light", 25.0f);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Only persists the value; the static baseDb is left unchanged.
     */
    public void saveBaseDb(Context context, float base_db) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putFloat("key_base_db", base_db)
                .apply();
    }

    public void averageBaseDb(Context context, double new_base_db) {
        // Averages and truncates to a whole number: baseDb 25 and a new value of 30.8 give 27.9,
        // which is cast to 27 and stored as 27.0.
        float avgDb = (int)((baseDb + new_base_db) / 2);
        Log.i("VolumeHelper", "vol::avgBaseDb, (base_db + new_base_db) / 2 = ("
                + baseDb + " + " + new_base_db + ")/2 = " + avgDb);
        baseDb = avgDb;
        saveBaseDb(context, baseDb);
    }

    /**
     * With the defaults and db 25, getStage treats volumes up to 30 as deep, volumes above 30 up
     * to 50 as light, and volumes above 50 as awake.
     */
    public static float deepThreshold(float db) {
        return db + deltaDeep;
    }

    public static float lightThreshold(float db) {
        return db + deltaLight;
    }

    public static int isDeep(float db, float vol) {
        return vol <= deepThreshold(db) ? 1 : 0;
    }

    /**
     * The lower bound is exclusive, so a volume exactly on the deep threshold counts only as deep.
     */
    public static int isLight(float db, float vol) {

        return vol > deepThreshold(db)
                && vol <= lightThreshold(db) ? 1 : 0;
    }

    /**
     * Resolves each palette color and compares them in the order deep, light, awake, REM; the
     * first equal color wins, and any other color gives EMPTY.
     */
    public static SleepStage stageFromColor(Context context, int color) {

        if (color == context.getResources().getColor(R.color.status_deep)) {
            return SleepStage.DEEP;
        } else if (color == context.getResources().getColor(R.color.status_light)) {
            return SleepStage.LIGHT;
        } else if (color == context.getResources().getColor(R.color.status_awake)) {
            return SleepStage.AWAKE;
        } else if (color == context.getResources().getColor(R.color.status_rem)) {
            return SleepStage.REM;
        }
        return SleepStage.EMPTY;
    }

    public static SleepStage stageFromVipColor(Context context, int color) {

        if (color == context.getResources().getColor(R.color.vip_status_deep)) {
            return SleepStage.DEEP;
        } else if (color == context.getResources().getColor(R.color.vip_status_light)) {
            return SleepStage.LIGHT;
        } else if (color == context.getResources().getColor(R.color.vip_status_awake)) {
            return SleepStage.AWAKE;
        } else if (color == context.getResources().getColor(R.color.vip_status_rem)) {
            return SleepStage.REM;
        }
        return SleepStage.EMPTY;
    }

    public int getRemColor(Context context) {
        return context.getResources().getColor(R.color.status_rem);
    }

    public int getVipRemColor(Context context) {
        return context.getResources().getColor(R.color.vip_status_rem);
    }

    /**
     * firstFactor is the base level and secondFactor the volume. The -1 check must come first,
     * because -1 falls within the deep threshold for any base level of at least -1 minus deltaDeep
     * and would otherwise read as DEEP.
     */
    public SleepStage getStage(int firstFactor, float secondFactor) {

        SleepStage res;

        // -1 marks a missing volume sample
        Log.i("VolumeHelper", "getStage, volume = " + secondFactor + " , " + MathUtil.isNearlyEqual(secondFactor, -1.0));
        if (MathUtil.isNearlyEqual(secondFactor, -1.0)) {
            res = SleepStage.EMPTY;
        } else if (VolumeHelper.isDeep(firstFactor, secondFactor) == 1) {
            res = SleepStage.DEEP;
        } else if (VolumeHelper.isLight(firstFactor, secondFactor) == 1) {
            res = SleepStage.LIGHT;
        } else {
            res = SleepStage.AWAKE;
        }

        Log.i("VolumeHelper", "BD::getStage, baseDb / volume / res = " + firstFactor + " / " + secondFactor + " / " + res);
        return res;
    }


    /**
     * Any stage other than EMPTY, DEEP or LIGHT, including REM, gets the awake color.
     */
    public int getVipStageColor(Context context, SleepStage stage) {

        if (stage == SleepStage.EMPTY) {
            return context.getResources().getColor(R.color.vip_status_empty);
        } else if (stage == SleepStage.DEEP) {
            return context.getResources().getColor(R.color.vip_status_deep);
        } else if (stage == SleepStage.LIGHT) {
            return context.getResources().getColor(R.color.vip_status_light);
        }

        return context.getResources().getColor(R.color.vip_status_awake);
    }

    /**
     * Increments exactly one of data's four counters, treating REM like AWAKE, and returns the
     * matching VIP color.
     */
    public int countVipStageColor(Context context, RecordFragment.RecordData data, SleepStage stage) {

        if (stage == SleepStage.EMPTY) {
            data.emptyCount++;
            return context.getResources().getColor(R.color.vip_status_empty);
        } else if (stage == SleepStage.DEEP) {
            data.deepCount++;
            return context.getResources().getColor(R.color.vip_status_deep);
        } else if (stage == SleepStage.LIGHT) {
            data.lightCount++;
            return context.getResources().getColor(R.color.vip_status_light);
        }

        data.awakeCount++;
        return context.getResources().getColor(R.color.vip_status_awake);
    }

    /**
     * Works like countVipStageColor but adds addedCount instead of 1; for example, DEEP with 4
     * raises deepCount by 4.
     */
    public int addVipStageColor(Context context, RecordFragment.RecordData data, SleepStage stage, int addedCount) {

        if (stage == SleepStage.EMPTY) {
            data.emptyCount += addedCount;
            return context.getResources().getColor(R.color.vip_status_empty);
        } else if (stage == SleepStage.DEEP) {
            data.deepCount += addedCount;
            return context.getResources().getColor(R.color.vip_status_deep);
        } else if (stage == SleepStage.LIGHT) {
            data.lightCount += addedCount;
            return context.getResources().getColor(R.color.vip_status_light);
        }

        data.awakeCount += addedCount;
        return context.getResources().getColor(R.color.vip_status_awake);
    }

    /**
     * Keeps the same tally as addVipStageColor but returns the regular palette's colors.
     */
    public int addStatusColor(Context context, RecordFragment.RecordData data, SleepStage stage, int addedCount) {

        if (stage == SleepStage.EMPTY) {
            data.emptyCount += addedCount;
            return context.getResources().getColor(R.color.status_empty);
        } else if (stage == SleepStage.DEEP) {
            data.deepCount += addedCount;
            return context.getResources().getColor(R.color.status_deep);
        } else if (stage == SleepStage.LIGHT) {
            data.lightCount += addedCount;
            return context.getResources().getColor(R.color.status_light);
        }

        data.awakeCount += addedCount;
        return context.getResources().getColor(R.color.status_awake);
    }

    public int getVipDeepColor(Context context) {
        return context.getResources().getColor(R.color.vip_status_deep);
    }

    public int getVipLightColor(Context context) {
        return context.getResources().getColor(R.color.vip_status_light);
    }

    public int getVipAwakeColor(Context context) {
        return context.getResources().getColor(R.color.vip_status_awake);
    }

    public int getVipEmptyColor(Context context) {
        return context.getResources().getColor(R.color.vip_status_empty);
    }
}

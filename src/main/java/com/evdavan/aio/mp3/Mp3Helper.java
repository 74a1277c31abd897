/*
 * Holds recording thresholds and builds full mp3 file paths inside the app's data directory.
 */
package com.evdavan.aio.mp3;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.UUID;

public class Mp3Helper {

    /**
     * Values are in milliseconds: 5 s minimum and 120 s maximum.
     */
    public static final long MP3_MIN_DURATION = 5 * 1000;
    public static final long MP3_MAX_DURATION = 120 * 1000;

    public static final float LOUD_TO_START = 35f;
    public static final long QUIET_TO_STOP_TIME = 5 * 1000;
    public static final float QUIET_TO_STOP = 35f;
    public static final int MP3_MAX_COUNT = 10;

    /**
     * One hour in milliseconds.
     */
    public static final long MP3_RECORD_JUMP_TIME = 1000 * 60 * 60;

    public static final SimpleDateFormat DATE_FORMAT_MP3 = new SimpleDateFormat("_yy_MM_dd_HH_mm_ss_");

    /**
     * The time is formatted with the "_yy_MM_dd_HH_mm_ss_" pattern and followed by a random UUID,
     * so two recordings made in the same second still get distinct names.
     */
    private static String buildMp3Name(long time) {
        return DATE_FORMAT_MP3.format(time) + UUID.randomUUID().toString() + ".mp3";
    }

    public static String buildMp3Uri(Context context, long createDate) {
        return getMp3Path(context) + buildMp3Name(createDate);
    }

    public static String getMp3Path(Context context) {
        // The trailing slash lets buildMp3Uri append the file name directly.
        return context.getApplicationInfo().dataDir + "/";
    }

}

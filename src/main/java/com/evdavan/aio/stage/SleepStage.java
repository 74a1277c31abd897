package com.evdavan.aio.stage;

/**
 * Sleeping stage
 */
public enum SleepStage {
    /**
     * Deep sleep
     */
    DEEP,

    /**
     * Light sleep
     */
    LIGHT,

    /**
     * Awake
     */
    AWAKE,

    /**
     * Rapid eye movement sleep, a.k.a. REM
     */
    REM,

    /**
     * Declared last, so ordinal() gives 4, right after REM at 3.
     */
    EMPTY,
}

/*
 * Lists the breathing patterns with an index, a one-cycle length in ms and a looped audio asset
 * name; each length equals the phase durations CircleViews sums, e.g. BOX 4 × 4000 = 16000.
 */
package com.garsatix.snore.insomnia.breath.pattern;

/**
 * All time unit is ms.
 */
public enum BreathPattern {

    BOX(0, 16 * 1000, "Breathing_4x4x4x4_Voiced_Loop.mp3"),
    DEEP(1, 19 * 1000, "Breathing_4x7x8_Voiced_Loop.mp3"),
    CALM(2, 8 * 1000, "Breathing_4x4_Voiced_Loop.mp3");

    public int index;
    public long duration;
    public String audioName;

    BreathPattern(int index, long duration, String audioName) {
        this.index = index;
        this.duration = duration;
        this.audioName = audioName;
    }
}

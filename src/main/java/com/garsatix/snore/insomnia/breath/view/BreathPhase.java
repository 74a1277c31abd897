/*
 * Defines the circle scale range, duration and per-circle stagger of each breathing phase. The
 * constants are shared, and duration() and durationRatio() change them in place and return them
 * for chaining, so a value set by one caller stays for the next; getDurationWithRatio multiplies
 * the two, e.g. 4000 × 0.51 = 2040 ms.
 */
package com.garsatix.snore.insomnia.breath.view;

/**
 * All time unit is ms.
 */
public enum BreathPhase {
    PREPARE(0.5f, 0.5f, 3000, 0),
    IN(0.5f, 1, 4000, 1000),
    IN_HOLD(1, 1, 4000, 1000),
    OUT(1, 0.5f, 4000, 1000),
    OUT_HOLD(0.5f, 0.5f, 4000, 1000),
    STOPPED(0.5f, 0.5f, 0, 1000);

    public final static float DURATION_RATIO = 0.5f;

    public final float startScale;
    public final float endScale;
    private long duration;
    private float durationRatio = 0.5f;

    /**
     * delay between 1st->2nd circle or 2nd->3rd circle.
     */
    public final long eachDelay;

    BreathPhase(float start, float end, long duration, long eachDelay) {
        this.startScale = start;
        this.endScale = end;
        this.duration = duration;
        this.eachDelay = eachDelay;
    }

    public BreathPhase duration(long duration) {
        this.duration = duration;
        return this;
    }

    public BreathPhase durationRatio(float ratio) {
        this.durationRatio = ratio;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public long getDurationWithRatio() {
        return (long) (duration * durationRatio);
    }

}

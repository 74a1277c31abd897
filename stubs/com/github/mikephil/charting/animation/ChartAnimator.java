// Stand-in for MPAndroidChart 3.1.0's ChartAnimator (not served here). Charts appear without
// animation, so the phase is always whole.
package com.github.mikephil.charting.animation;

public class ChartAnimator {

    /** How far the values are drawn upwards, 0 to 1. */
    public float getPhaseY() {
        return 1f;
    }
}

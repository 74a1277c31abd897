// Stand-in for MPAndroidChart 3.1.0's BarEntry (not served here).
package com.github.mikephil.charting.data;

/**
 * A bar's value; a stacked bar holds its segments, bottom first, and its y is their sum.
 */
public class BarEntry extends Entry {
    private float[] mYVals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    /** data: the caller's tag for the entry; not read by the stand-in. */
    public BarEntry(float x, float[] yVals, Object data) {
        super(x, 0);
        mYVals = yVals;
        float sum = 0;
        for (float v : yVals) {
            sum += v;
        }
        setY(sum);
    }

    /** The stacked segments, or null for a plain bar. */
    public float[] getYVals() {
        return mYVals;
    }
}

// Stand-in for MPAndroidChart 3.1.0's MPPointF (not served here).
package com.github.mikephil.charting.utils;

/**
 * A point; as a label anchor, the share of the label's width and height that lies before the
 * given position (0.5, 0 centres a label under it).
 */
public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

// Stand-in for MPAndroidChart 3.1.0's BarData (not served here).
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    /** Width of each bar in x units. */
    private float mBarWidth = 0.85f;

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}

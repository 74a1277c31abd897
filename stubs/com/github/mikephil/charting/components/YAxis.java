// Stand-in for MPAndroidChart 3.1.0's YAxis (not served here).
package com.github.mikephil.charting.components;

/**
 * A vertical axis. Unless its range is set, it spans the data with a tenth of its range added
 * below and above.
 */
public class YAxis extends AxisBase {

    /** The callers name only the left axis, the one drawn. */
    public enum AxisDependency {
        LEFT
    }

    private boolean mDrawTopYLabelEntry = true;
    private boolean mDrawZeroLine = false;

    public YAxis() {
        mSpacePercent = 0.1f;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return mDrawTopYLabelEntry;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }

    /** True fixes the minimum at 0; false lets the data set it again. */
    @Deprecated
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) {
            setAxisMinimum(0f);
        } else {
            resetAxisMinimum();
        }
    }
}

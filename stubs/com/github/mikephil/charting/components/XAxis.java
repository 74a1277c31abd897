// Stand-in for MPAndroidChart 3.1.0's XAxis (not served here).
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; its labels are drawn under the content.
 */
public class XAxis extends AxisBase {

    /** Where the labels go; the callers use only BOTTOM, where they are drawn. */
    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }
}

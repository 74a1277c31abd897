// Stand-in for MPAndroidChart 3.1.0's Entry (not served here). sectionId stands for a member of
// the app's copy of the library beyond the stock one: the id of the night the value belongs to.
package com.github.mikephil.charting.data;

/**
 * One value of a chart: x (the index of its label) and y.
 */
public class Entry {
    private final float x;
    private float y;
    /** The id of the sleep section the value was taken from, 0 when none. */
    public long sectionId;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    protected void setY(float y) {
        this.y = y;
    }
}

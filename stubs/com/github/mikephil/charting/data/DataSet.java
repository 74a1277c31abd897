// Stand-in for MPAndroidChart 3.1.0's DataSet and BaseDataSet (not served here).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of entries drawn alike in one colour (or a two-colour gradient). The label, the values'
 * texts and highlights are not drawn here.
 */
public abstract class DataSet<T extends Entry> {
    protected List<T> mValues;
    protected int mColor = Color.rgb(140, 234, 255);
    /** Top and bottom colour of a gradient fill, when set. */
    protected int[] mGradientColors;

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<>() : values;
    }

    public void setValues(List<T> values) {
        mValues = values;
    }

    public List<T> getValues() {
        return mValues;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public T getEntryForIndex(int index) {
        return index >= 0 && index < mValues.size() ? mValues.get(index) : null;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /** The callers set one colour, used for every entry. */
    public int getColor(int index) {
        return mColor;
    }

    public List<Integer> getColors() {
        return Collections.singletonList(mColor);
    }

    public void setGradientColor(int startColor, int endColor) {
        mGradientColors = new int[]{startColor, endColor};
    }

    public int[] getGradientColors() {
        return mGradientColors;
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public YAxis.AxisDependency getAxisDependency() {
        return YAxis.AxisDependency.LEFT;
    }

    /** The smallest and largest x and y of the entries: {xMin, xMax, yMin, yMax}. */
    public float[] getMinMax() {
        float[] r = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (T e : mValues) {
            r[0] = Math.min(r[0], e.getX());
            r[1] = Math.max(r[1], e.getX());
            r[2] = Math.min(r[2], e.getY());
            r[3] = Math.max(r[3], e.getY());
        }
        return r;
    }
}

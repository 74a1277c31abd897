// Stand-in for MPAndroidChart 3.1.0's AxisBase (not served here): an axis's range, labels, grid
// and limit lines. setLabelIcons stands for a member of the app's copy of the library beyond the
// stock one (one icon drawn per x index in place of its label).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected int mGridColor = Color.GRAY;
    protected int mAxisLineColor = Color.GRAY;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;
    protected float mGranularity = 0f;
    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected ValueFormatter mAxisValueFormatter;
    protected final List<LimitLine> mLimitLines = new ArrayList<>();
    protected List<Drawable> mLabelIcons;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    /** Share of the data's range added below and above it when the range is not set. */
    protected float mSpacePercent = 0f;
    /** The label values from the last {@link #calculate}. */
    public float[] mEntries = new float[0];

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void resetAxisMinimum() {
        mCustomAxisMin = false;
    }

    public void resetAxisMaximum() {
        mCustomAxisMax = false;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** With force, exactly count labels are spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        if (mAxisValueFormatter == null) {
            mAxisValueFormatter = new ValueFormatter() {
            };
        }
        return mAxisValueFormatter;
    }

    /** Icons drawn in place of the labels, one per x index from 0 (the notes charts). */
    public void setLabelIcons(List<Drawable> icons) {
        mLabelIcons = icons;
    }

    public List<Drawable> getLabelIcons() {
        return mLabelIcons;
    }

    public boolean isDrawLabelsEnabled() {
        return mEnabled && mDrawLabels;
    }

    public boolean isDrawGridLinesEnabled() {
        return mEnabled && mDrawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return mEnabled && mDrawAxisLine;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    /**
     * Settles the range from the data's (a range set by the caller wins) and the label values:
     * evenly spread when forced, else at the range over the label count rounded to one
     * significant digit, at least the granularity.
     */
    public void calculate(float dataMin, float dataMax) {
        float space = (dataMax - dataMin) * mSpacePercent;
        float min = mCustomAxisMin ? mAxisMinimum : dataMin - space;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax + space;
        if (max <= min) {
            if (!mCustomAxisMax) max = min + 1;
            else if (!mCustomAxisMin) min = max - 1;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;

        int count = Math.max(mLabelCount, 2);
        float range = max - min;
        if (range <= 0) {
            mEntries = new float[]{min};
        } else if (mForceLabels) {
            mEntries = new float[count];
            for (int i = 0; i < count; i++) {
                mEntries[i] = min + range * i / (count - 1);
            }
        } else {
            double step = range / count;
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            step = Math.max(Math.round(step / magnitude) * magnitude, mGranularity);
            double first = Math.ceil(min / step) * step;
            mEntries = new float[(int) Math.floor((max - first) / step + 1e-6) + 1];
            for (int i = 0; i < mEntries.length; i++) {
                mEntries[i] = (float) (first + i * step);
            }
        }
    }
}

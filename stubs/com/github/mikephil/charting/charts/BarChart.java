// Stand-in for MPAndroidChart 3.1.0's BarChart (not served here); see BarLineChartBase.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.renderer.BarChartRenderer;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    protected float getXPadding() {
        return mData == null ? 0.5f : mData.getBarWidth() / 2f;
    }

    /** The charts take no touches here, so nothing is highlighted. */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }
}

// Stand-in for MPAndroidChart 3.1.0's BarChartRenderer (not served here). setBarCornerRadius and
// setFloatingBars stand for members of the app's copy of the library beyond the stock one.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each bar from 0 up to its value in the set's colour or top-to-bottom gradient.
 */
public class BarChartRenderer extends DataRenderer {
    protected final BarChart mChart;
    private float mBarCornerRadius;
    private boolean mFloatingBars;

    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    /** Rounds the bars' corners; a radius over half the bar's width gives round ends. */
    public void setBarCornerRadius(float radius) {
        mBarCornerRadius = radius;
    }

    /**
     * Draws a stacked bar without its bottom segment, so it floats from the first segment's top to
     * the bar's top (bedtime to wake time on the regularity charts).
     */
    public void setFloatingBars(boolean floating) {
        mFloatingBars = floating;
    }

    @Override
    public void drawData(Canvas c) {
        Transformer trans = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        float half = mChart.getData().getBarWidth() / 2f;
        float phaseY = mAnimator.getPhaseY();
        for (BarDataSet set : mChart.getData().getDataSets()) {
            for (BarEntry e : set.getValues()) {
                float bottom = mFloatingBars && e.getYVals() != null ? e.getYVals()[0] : 0f;
                float[] pts = {e.getX() - half, e.getY() * phaseY, e.getX() + half, bottom * phaseY};
                trans.pointValuesToPixel(pts);
                RectF rect = new RectF(pts[0], Math.min(pts[1], pts[3]), pts[2], Math.max(pts[1], pts[3]));
                int[] gradient = set.getGradientColors();
                mRenderPaint.setShader(gradient == null ? null
                        : new LinearGradient(0, rect.top, 0, rect.bottom, gradient[0], gradient[1], Shader.TileMode.CLAMP));
                mRenderPaint.setColor(set.getColor());
                float radius = Math.min(mBarCornerRadius, rect.width() / 2f);
                c.drawRoundRect(rect, radius, radius, mRenderPaint);
            }
        }
        mRenderPaint.setShader(null);
    }
}

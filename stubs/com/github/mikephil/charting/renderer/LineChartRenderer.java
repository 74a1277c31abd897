// Stand-in for MPAndroidChart 3.1.0's LineChartRenderer (not served here): draws each line data
// set, straight or curved, with its filled area and circles, into a bitmap laid over the chart.
// Subclasses override drawCubicBezier / drawLinear and call drawCubicFill / drawLinearFill.
package com.github.mikephil.charting.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends DataRenderer {

    /** The entry indexes of a set that are drawn: min to max, range = max - min. */
    public static class XBounds {
        public int min;
        public int max;
        public int range;

        /**
         * Always covers every entry, from 0 to count - 1; the library clips to the chart's visible
         * x range and scales by the animator's x phase.
         */
        public void set(LineDataProvider chart, ILineDataSet dataSet) {
            min = 0;
            max = Math.max(dataSet.getEntryCount() - 1, 0);
            range = max - min;
        }
    }

    protected final LineDataProvider mChart;
    protected final XBounds mXBounds = new XBounds();
    protected Canvas mBitmapCanvas;
    private Bitmap mDrawBitmap;
    protected Path cubicPath = new Path();
    protected Path cubicFillPath = new Path();
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        int width = (int) mViewPortHandler.getChartWidth();
        int height = (int) mViewPortHandler.getChartHeight();
        if (width <= 0 || height <= 0) return;
        if (mDrawBitmap == null || mDrawBitmap.getWidth() != width || mDrawBitmap.getHeight() != height) {
            mDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mDrawBitmap);
        }
        mDrawBitmap.eraseColor(Color.TRANSPARENT);
        // Every set is drawn; the library skips sets that are not visible.
        for (LineDataSet set : mChart.getLineData().getDataSets()) {
            if (set.getEntryCount() < 1) continue;
            mRenderPaint.setShader(null);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            mRenderPaint.setStyle(Paint.Style.STROKE);
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                drawCubicBezier(set);
            } else {
                drawLinear(mBitmapCanvas, set);
            }
            drawCircles(set);
        }
        mRenderPaint.setShader(null);
        c.drawBitmap(mDrawBitmap, 0, 0, null);
    }

    /** A curve through the values whose tangent at each value follows its two neighbours. */
    protected void drawCubicBezier(ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float phaseY = mAnimator.getPhaseY();
        float intensity = dataSet.getCubicIntensity();
        mXBounds.set(mChart, dataSet);
        cubicPath.reset();
        Entry first = dataSet.getEntryForIndex(mXBounds.min);
        cubicPath.moveTo(first.getX(), first.getY() * phaseY);
        for (int j = mXBounds.min + 1; j <= mXBounds.max; j++) {
            Entry prevPrev = dataSet.getEntryForIndex(Math.max(j - 2, mXBounds.min));
            Entry prev = dataSet.getEntryForIndex(j - 1);
            Entry cur = dataSet.getEntryForIndex(j);
            Entry next = dataSet.getEntryForIndex(Math.min(j + 1, mXBounds.max));
            cubicPath.cubicTo(prev.getX() + (cur.getX() - prevPrev.getX()) * intensity,
                    (prev.getY() + (cur.getY() - prevPrev.getY()) * intensity) * phaseY,
                    cur.getX() - (next.getX() - prev.getX()) * intensity,
                    (cur.getY() - (next.getY() - prev.getY()) * intensity) * phaseY,
                    cur.getX(), cur.getY() * phaseY);
        }
        if (dataSet.isDrawFilledEnabled()) {
            cubicFillPath.reset();
            cubicFillPath.addPath(cubicPath);
            drawCubicFill(mBitmapCanvas, dataSet, cubicFillPath, trans, mXBounds);
        }
        mRenderPaint.setColor(dataSet.getColor());
        trans.pathValueToPixel(cubicPath);
        mBitmapCanvas.drawPath(cubicPath, mRenderPaint);
    }

    /** Straight segments between the values (a step per value in STEPPED mode). */
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float phaseY = mAnimator.getPhaseY();
        mXBounds.set(mChart, dataSet);
        if (dataSet.isDrawFilledEnabled()) {
            drawLinearFill(c, dataSet, trans, mXBounds);
        }
        Path path = new Path();
        for (int j = mXBounds.min; j <= mXBounds.max; j++) {
            Entry e = dataSet.getEntryForIndex(j);
            if (j == mXBounds.min) {
                path.moveTo(e.getX(), e.getY() * phaseY);
            } else {
                if (dataSet.getMode() == LineDataSet.Mode.STEPPED) {
                    path.lineTo(e.getX(), dataSet.getEntryForIndex(j - 1).getY() * phaseY);
                }
                path.lineTo(e.getX(), e.getY() * phaseY);
            }
        }
        mRenderPaint.setColor(dataSet.getColor());
        trans.pathValueToPixel(path);
        c.drawPath(path, mRenderPaint);
    }

    /** Closes the curve down to the fill position and fills it with the set's drawable. */
    protected void drawCubicFill(Canvas c, ILineDataSet dataSet, Path spline, Transformer trans, XBounds bounds) {
        float fillMin = fillPosition(dataSet);
        spline.lineTo(dataSet.getEntryForIndex(bounds.max).getX(), fillMin);
        spline.lineTo(dataSet.getEntryForIndex(bounds.min).getX(), fillMin);
        spline.close();
        trans.pathValueToPixel(spline);
        drawFilledPath(c, spline, dataSet.getFillDrawable());
    }

    /** The area between the straight segments and the fill position, filled with the drawable. */
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, XBounds bounds) {
        float fillMin = fillPosition(dataSet);
        Path path = new Path();
        path.moveTo(dataSet.getEntryForIndex(bounds.min).getX(), fillMin);
        for (int j = bounds.min; j <= bounds.max; j++) {
            Entry e = dataSet.getEntryForIndex(j);
            path.lineTo(e.getX(), e.getY() * mAnimator.getPhaseY());
        }
        path.lineTo(dataSet.getEntryForIndex(bounds.max).getX(), fillMin);
        path.close();
        trans.pathValueToPixel(path);
        drawFilledPath(c, path, dataSet.getFillDrawable());
    }

    private float fillPosition(ILineDataSet dataSet) {
        return dataSet.getFillFormatter() == null ? 0f : dataSet.getFillFormatter().getFillLinePosition(dataSet, mChart);
    }

    /** Areas are filled with a drawable only; without one nothing is filled. */
    private void drawFilledPath(Canvas c, Path path, Drawable drawable) {
        // The library falls back to the set's fill colour and alpha when there is no drawable.
        if (drawable == null) return;
        c.save();
        c.clipPath(path);
        android.graphics.RectF r = mViewPortHandler.getContentRect();
        drawable.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        drawable.draw(c);
        c.restore();
    }

    /**
     * Every entry gets its circle and hole, drawn right after its own set. The library draws the
     * hole only when it is enabled and smaller than the radius, and skips entries outside the
     * view.
     */
    private void drawCircles(ILineDataSet dataSet) {
        if (!dataSet.isDrawCirclesEnabled()) return;
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        for (int j = 0; j < dataSet.getEntryCount(); j++) {
            Entry e = dataSet.getEntryForIndex(j);
            float[] pt = {e.getX(), e.getY() * mAnimator.getPhaseY()};
            trans.pointValuesToPixel(pt);
            mCirclePaint.setColor(dataSet.getCircleColor());
            mBitmapCanvas.drawCircle(pt[0], pt[1], dataSet.getCircleRadius(), mCirclePaint);
            mCirclePaint.setColor(dataSet.getCircleHoleColor());
            mBitmapCanvas.drawCircle(pt[0], pt[1], dataSet.getCircleHoleRadius(), mCirclePaint);
        }
    }
}

// Stand-in for MPAndroidChart 3.1.0's Chart and BarLineChartBase (not served here): a view that
// keeps the data and settings given and draws them plainly: left-axis labels and grid, limit
// lines, the data (through the renderer), x-axis labels (through the x-axis renderer). No touch,
// zoom, animation, legend, description or right axis is drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final Transformer mLeftAxisTransformer = new Transformer();
    protected DataRenderer mRenderer;
    protected XAxisRenderer mXAxisRenderer;
    protected float mExtraBottomOffset;
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    }

    /** Half a bar's width on each side of the data's x range (0 for lines). */
    protected abstract float getXPadding();

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Lays the chart out again from its data and settings. */
    public void notifyDataSetChanged() {
        // With no data the library skips layout, and its onDraw shows a no-data text instead of
        // axes; here a 0 to 0 range is laid out, so empty axes are still drawn.
        float[] range = mData == null ? null : mData.getMinMax();
        if (range == null || range[0] > range[1]) {
            range = new float[]{0, 0, 0, 0};
        }
        float pad = getXPadding();
        mXAxis.calculate(range[0] - pad, range[1] + pad);
        mAxisLeft.calculate(range[2], range[3]);

        float left = Utils.convertDpToPixel(8f);
        if (mAxisLeft.isDrawLabelsEnabled()) {
            mAxisPaint.setTextSize(mAxisLeft.getTextSize());
            float widest = 0;
            for (float v : mAxisLeft.mEntries) {
                widest = Math.max(widest, mAxisPaint.measureText(mAxisLeft.getValueFormatter().getFormattedValue(v)));
            }
            left = widest + mAxisLeft.getXOffset() * 2;
        }
        float bottom = Utils.convertDpToPixel(mExtraBottomOffset);
        if (mXAxis.isDrawLabelsEnabled()) {
            mAxisPaint.setTextSize(mXAxis.getTextSize());
            bottom += mAxisPaint.getFontSpacing() + mXAxis.getYOffset();
        }
        float top = mAxisLeft.getTextSize();
        mViewPortHandler.setChartDimens(getWidth(), getHeight(), left, top, Utils.convertDpToPixel(8f), bottom);
        mLeftAxisTransformer.prepare(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum,
                mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum, mViewPortHandler.getContentRect());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyDataSetChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        notifyDataSetChanged();
        RectF content = mViewPortHandler.getContentRect();
        mXAxisRenderer.renderGridAndAxisLine(canvas);
        for (int i = 0; i < mAxisLeft.mEntries.length; i++) {
            float[] pt = {0, mAxisLeft.mEntries[i]};
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                mAxisPaint.setColor(mAxisLeft.getGridColor());
                canvas.drawLine(content.left, pt[1], content.right, pt[1], mAxisPaint);
            }
            boolean top = i == mAxisLeft.mEntries.length - 1;
            if (mAxisLeft.isDrawLabelsEnabled() && (!top || mAxisLeft.isDrawTopYLabelEntryEnabled())) {
                mAxisPaint.setTextSize(mAxisLeft.getTextSize());
                mAxisPaint.setColor(mAxisLeft.getTextColor());
                mAxisPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(mAxisLeft.getValueFormatter().getFormattedValue(mAxisLeft.mEntries[i]),
                        content.left - mAxisLeft.getXOffset(), pt[1] + mAxisLeft.getTextSize() / 3f, mAxisPaint);
                mAxisPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
        if (mAxisLeft.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(mAxisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, mAxisPaint);
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            drawLimitLine(canvas, line, line.getLimit());
        }
        if (mAxisLeft.isDrawZeroLineEnabled()) {
            // The library draws the zero line in the axis's own zero-line colour and width; here
            // it is a plain limit line, so it takes the limit line's default red and no label.
            drawLimitLine(canvas, new LimitLine(0f, ""), 0f);
        }
        if (mData != null && mRenderer != null) {
            mRenderer.drawData(canvas);
        }
        mXAxisRenderer.renderAxisLabels(canvas);
    }

    private void drawLimitLine(Canvas canvas, LimitLine line, float value) {
        RectF content = mViewPortHandler.getContentRect();
        float[] pt = {0, value};
        mLeftAxisTransformer.pointValuesToPixel(pt);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(line.getLineColor());
        paint.setPathEffect(line.getDashPathEffect());
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(content.left, pt[1]);
        path.lineTo(content.right, pt[1]);
        canvas.drawPath(path, paint);
        // The label always sits at the left end, above the line; the library's default puts it at
        // the right end.
        if (line.getLabel() != null && !line.getLabel().isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setColor(line.getTextColor());
            paint.setTextSize(line.getTextSize());
            canvas.drawText(line.getLabel(), content.left + line.getXOffset(), pt[1] - line.getYOffset(), paint);
        }
    }

    /**
     * The axis dependency is ignored and the left transformer always comes back; the library gives
     * the right axis's transformer for RIGHT.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mLeftAxisTransformer;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** No description is drawn (see the top of the file). */
    public void setDescription(Description description) {
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    /** The callers switch touch, grid background and borders off, and none is drawn here. */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    /** Extra room under the content, in dp. */
    public void setExtraBottomOffset(float offsetDp) {
        mExtraBottomOffset = offsetDp;
    }

    /** The charts take no touches here, so no value is ever selected. */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }
}

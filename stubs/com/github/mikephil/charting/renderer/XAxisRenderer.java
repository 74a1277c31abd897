// Stand-in for MPAndroidChart 3.1.0's XAxisRenderer (not served here).
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws the x axis: its line and vertical grid lines, and under the content one label per label
 * value (or, when the axis has label icons, icon i under x index i).
 */
public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    public void renderGridAndAxisLine(Canvas c) {
        android.graphics.RectF content = mViewPortHandler.getContentRect();
        if (mXAxis.isDrawGridLinesEnabled()) {
            // Lines use the paint's default width; the library applies the axis's line widths and
            // dash effects.
            mLinePaint.setColor(mXAxis.getGridColor());
            for (float v : mXAxis.mEntries) {
                float x = toPixelX(v);
                c.drawLine(x, content.top, x, content.bottom, mLinePaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mXAxis.getAxisLineColor());
            c.drawLine(content.left, content.bottom, content.right, content.bottom, mLinePaint);
        }
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isDrawLabelsEnabled()) return;
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        // Labels always go below the content, unrotated; the library places them by the axis
        // position and the label rotation angle.
        float y = mViewPortHandler.getContentRect().bottom + mXAxis.getYOffset();
        List<Drawable> icons = mXAxis.getLabelIcons();
        if (icons != null) {
            int size = (int) (mXAxis.getTextSize() * 1.5f);
            for (int i = 0; i < icons.size(); i++) {
                int x = (int) toPixelX(i);
                icons.get(i).setBounds(x - size / 2, (int) y, x + size / 2, (int) y + size);
                icons.get(i).draw(c);
            }
            return;
        }
        MPPointF anchor = new MPPointF(0.5f, 0f);
        for (float v : mXAxis.mEntries) {
            drawLabel(c, mXAxis.getValueFormatter().getFormattedValue(v), toPixelX(v), y, anchor, 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }

    private float toPixelX(float value) {
        float[] pts = {value, 0f};
        mTrans.pointValuesToPixel(pts);
        return pts[0];
    }
}

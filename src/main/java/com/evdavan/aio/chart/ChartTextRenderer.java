/*
 * Draws x-axis labels that contain "\n" as a stack of lines under the same anchor point, not as
 * one line of text.
 */
package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.text.TextUtils;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ChartTextRenderer extends XAxisRenderer {

    public ChartTextRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        // A null or empty label draws nothing, so no blank line is laid out.
        if (TextUtils.isEmpty(formattedLabel)) return;
        String[] strs = formattedLabel.split("\n");
        for (int i = 0; i < strs.length; i++) {
            // Each line of a "\n"-split label is shifted down by two thirds of the label text size.
            // Example: size 30 gives offsets 0, 20 and 40.
            float lineSpace = i * mAxisLabelPaint.getTextSize() * 2 / 3;
            // Every line shares x, anchor and rotation, and only y moves, so a rotated label's
            // lines are offset straight down rather than along the rotation.
            Utils.drawXAxisValue(c, strs[i], x, y + lineSpace, mAxisLabelPaint, anchor, angleDegrees);
        }
    }
}

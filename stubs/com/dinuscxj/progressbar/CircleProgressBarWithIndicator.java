// Stand-in for com.dinuscxj.progressbar.CircleProgressBarWithIndicator (not served here): the plain
// ring of CircleProgressBar with a dot marking the arc's end.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A {@link CircleProgressBar} that also draws a filled dot where the progress arc ends.
 */
public class CircleProgressBarWithIndicator extends CircleProgressBar {

    public CircleProgressBarWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double angle = Math.toRadians(sweepAngle() - 90f);
        float radius = ring.width() / 2;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(ring.centerX() + (float) (radius * Math.cos(angle)),
                ring.centerY() + (float) (radius * Math.sin(angle)), paint.getStrokeWidth() * 2, paint);
        paint.setStyle(Paint.Style.STROKE);
    }
}

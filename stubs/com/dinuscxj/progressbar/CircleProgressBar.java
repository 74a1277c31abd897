// Stand-in for dinuscxj's CircleProgressBar (not served here): a plain ring that fills clockwise from
// the top with the progress set.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a faint full ring and, over it, an arc of progress / max of the circle.
 */
public class CircleProgressBar extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF ring = new RectF();
    private int progress;
    private int max = 100;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * The arc's sweep in degrees, 0 to 360.
     */
    protected float sweepAngle() {
        return max <= 0 ? 0f : 360f * Math.max(0, Math.min(progress, max)) / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() * 2;
        ring.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        paint.setColor(0x40FFFFFF);
        canvas.drawOval(ring, paint);
        paint.setColor(0xFF4A90D9);
        canvas.drawArc(ring, -90f, sweepAngle(), false, paint);
    }
}

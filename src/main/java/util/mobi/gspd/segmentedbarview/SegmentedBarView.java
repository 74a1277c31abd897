/*
 * Draws the segments as one horizontal bar, scaled from the first segment's min to the last
 * segment's max, with each label centred under its piece. A sign drawable sits in a 24 dp band
 * above the bar at the value's x. Each setter replaces its state and invalidates so onDraw
 * repaints. Nothing is drawn while the segment list is empty, and the sign appears only once both
 * a value and a drawable are set.
 */
package util.mobi.gspd.segmentedbarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar of coloured segments with their labels below, and a sign drawable above the
 * bar at the current value.
 */
public class SegmentedBarView extends View {
    private List<Segment> segments = new ArrayList<>();
    /**
     * Boxed so that null means no value has been set yet.
     */
    private Float value;
    private Drawable valueSign;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    public SegmentedBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSegments(List<Segment> segments) {
        this.segments = segments;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setValueSignDrawableResource(int resId) {
        valueSign = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (segments.isEmpty()) {
            return;
        }
        float min = segments.get(0).min;
        // Example: segments 0–10 and 10–30 give min 0 and range 30. With a width of 300 px, the
        // second segment spans 100 to 300 px past the left padding.
        float range = segments.get(segments.size() - 1).max - min;
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float signHeight = 24 * density;
        float barTop = getPaddingTop() + signHeight;
        float barHeight = 8 * density;
        for (Segment segment : segments) {
            rect.set(left + (segment.min - min) / range * width, barTop,
                    left + (segment.max - min) / range * width, barTop + barHeight);
            paint.setColor(segment.color);
            canvas.drawRect(rect, paint);
            if (segment.text != null) {
                paint.setColor(Color.WHITE);
                // The label baseline sits 16 dp below the bar.
                canvas.drawText(segment.text, rect.centerX(), rect.bottom + 16 * density, paint);
            }
        }
        if (value != null && valueSign != null) {
            float x = left + (value - min) / range * width;
            int half = (int) (signHeight / 2);
            // The sign is signHeight wide, centred on x, and runs from the top padding down to the
            // bar's top. Example: density 2 and x = 150 give half 24 and horizontal bounds 126 to
            // 174.
            valueSign.setBounds((int) x - half, getPaddingTop(), (int) x + half, (int) barTop);
            valueSign.draw(canvas);
        }
    }
}

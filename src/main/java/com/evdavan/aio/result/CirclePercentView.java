/*
 * Draws a square ring progress indicator: a full background circle, an arc that starts at the top
 * and sweeps clockwise in proportion to progress, and a centered percentage label. Colors, the
 * ring thickness ratio, text size and starting progress come from styled attributes read by
 * position in ThemeAttrIds.groupAttrIdsB, with resource defaults. onMeasure forces height to equal
 * width, and onSizeChanged clears the cached arc bounds and rebuilds the gradient. onDraw
 * recomputes the stroke width from the current width on every pass, and the arc uses the gradient
 * only when useGradient is set, otherwise progressColor.
 */
package com.evdavan.aio.result;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.ThemeAttrIds;
import util.android.view.ScreenUtil;

public class CirclePercentView extends View {
    private float progress;
    private String progressTextValue;
    private int bgColor, progressColor;
    private int startColor, endColor;
    private boolean useGradient;
    private int radius;
    private int maxProgress;
    private int progressTextColor;
    private float progressTextSize;
    private Paint paint;
    private LinearGradient gradient;
    private RectF bounds;
    private Rect textBounds;

    public CirclePercentView(Context context) {
        super(context);
        // The default ratio of half the width to stroke width, used when no attributes are given.
        radius = 5;
        initPaint();
    }

    public CirclePercentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indices are positions within ThemeAttrIds.groupAttrIdsB. The defaults start progress at
        // 50 out of a maximum of 100.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ThemeAttrIds.groupAttrIdsB);
        bgColor = typedArray.getColor(0, getResources().getColor(R.color.white_transparent_8));
        progressColor = typedArray.getColor(3, getResources().getColor(R.color.status_awake));
        radius = typedArray.getInt(4, 5);
        useGradient = typedArray.getBoolean(2, false);
        startColor = typedArray.getColor(5, getResources().getColor(R.color.colorPrimary));
        endColor = typedArray.getColor(1, getResources().getColor(R.color.colorPrimaryDark));
        progressTextColor = typedArray.getColor(8, getResources().getColor(R.color.white_transparent_80));
        progressTextSize = typedArray.getDimension(9, ScreenUtil.dpToPx(getContext(), 16));
        typedArray.getDimension(10, ScreenUtil.dpToPx(getContext(), 10));
        progress = typedArray.getFloat(7, 50);
        maxProgress = typedArray.getInt(6, 100);
        typedArray.recycle();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
    }

    private String getProgressText() {
        // Small nonzero values show as "<1 %", values over 100 show as "100%", and the rest are
        // rounded: 0.4 gives "<1 %", 49.6 gives "50%" and 0 gives "0%".
        if (progress < 1 && progress > 0) {
            return "<1 %";
        } else if (progress > 100) {
            return "100%";
        }
        return Math.round(progress) + "%";
    }

    public int getProgressTextColor() {
        return progressTextColor;
    }

    public float getProgressTextSize() {
        return progressTextSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With width 200 and radius 5, base is 100 and the stroke is 20, so a circle of radius 90
        // keeps the whole stroke inside the view. Integer division drops any remainder.
        int base = getWidth() / 2;
        int strokeWidth = base / radius;
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(bgColor);

        canvas.drawCircle(base, base, base - strokeWidth / 2, paint);
        // The bounds are cached after the first draw and cleared in onSizeChanged, so a resize
        // recomputes them.
        if (bounds == null) {
            bounds = new RectF(strokeWidth / 2, strokeWidth / 2, base * 2 - strokeWidth / 2, base * 2 - strokeWidth / 2);
        }

        if (useGradient) {
            paint.setShader(gradient);
        } else {
            paint.setColor(progressColor);
        }
        // Starts at the top and treats progress as a percentage of 360 degrees, so progress 25
        // sweeps 90 degrees.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, paint);

        if (textBounds == null) {
            textBounds = new Rect();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressTextColor);
        paint.setTextSize(progressTextSize);
        paint.setStrokeWidth(0);
        progressTextValue = getProgressText();
        paint.getTextBounds(progressTextValue, 0, progressTextValue.length(), textBounds);
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Centers the text vertically. With top -30, bottom 8 and height 200, the baseline is (200
        // - 8 - 30) / 2 + 30 = 111, so the glyphs span 81 to 119 around the middle.
        int baseline = (getMeasuredHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
        canvas.drawText(progressTextValue, getMeasuredWidth() / 2 - textBounds.width() / 2, baseline, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height follows the measured width, keeping the view square for the circle math in
        // onDraw.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = null;

        // The gradient runs top to bottom along the right edge at the new size. MIRROR only
        // affects points beyond that span.
        gradient = new LinearGradient(
                getWidth(),
                0,
                getWidth(),
                getHeight(),
                startColor,
                endColor,
                Shader.TileMode.MIRROR);
    }

    /**
     * Setters that do not call invalidate take effect on the next redraw.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        rebuildGradient();
    }

    /**
     * Rebuilds only after onSizeChanged has created the first gradient. Before that, onSizeChanged
     * picks up the new colors itself.
     */
    private void rebuildGradient() {
        if (gradient != null) {
            gradient = new LinearGradient(getWidth(), 0, getWidth(), getHeight(),
                    startColor, endColor, Shader.TileMode.MIRROR);
            invalidate();
        }
    }

    public void setGradient(boolean useGradient) {
        this.useGradient = useGradient;
    }

    /**
     * Values above maxProgress are cut to it. Lower values pass through unchanged.
     */
    public void setProgress(float progress) {
        this.progress = progress > maxProgress ? maxProgress : progress;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public void setProgressTextColor(int progressTextColor) {
        this.progressTextColor = progressTextColor;
    }

    public void setProgressTextSize(float progressTextSize) {
        this.progressTextSize = progressTextSize;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        rebuildGradient();
    }
}

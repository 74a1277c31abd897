/*
 * Draws a square ring gauge: a full underlay circle in underlayColor, then an overlay arc in
 * overlayColor from startAngle over sweepAngle, shortened by a small gap unless it covers a full
 * circle. onMeasure uses the smaller measured side for both dimensions, and onSizeChanged insets
 * the arc bounds by half the stroke and rebuilds the paint. The setters for angles, colors and
 * stroke width redraw at once. Stroke width, colors and round caps can come from styled attributes
 * read by position in ThemeAttrIds.groupAttrIdsC. Without them the view starts at 180 degrees with
 * a 90 degree sweep and a 2 dp stroke.
 */
package com.evdavan.aio.result;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.evdavan.aio.ThemeAttrIds;
import util.android.view.ScreenUtil;

public class GoalCircularProgressView extends View {
    private static final int DEFAULT_UNDERLAY_COLOR = Color
            .parseColor("#D4DADD");
    private static final int DEFAULT_OVERLAY_COLOR = Color
            .parseColor("#09C392");

    private Paint paint;
    private RectF arcBounds;

    private float startAngle;
    private float sweepAngle;

    /**
     * Field initializers run after the View constructor returns, so getContext is available here
     * for the 2 dp default.
     */
    private float strokeWidth = ScreenUtil.dpToPx(getContext(), 2);

    private int underlayColor = DEFAULT_UNDERLAY_COLOR;
    private int overlayColor = DEFAULT_OVERLAY_COLOR;
    private Shader overlayShader;

    private boolean round;

    public GoalCircularProgressView(Context context) {
        this(context, null);
        readAttributes(context, null);
    }

    public GoalCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcBounds = new RectF();
        round = false;
        readAttributes(context, attrs);
        startAngle = 180;
        sweepAngle = 90;
    }

    /**
     * Indices are positions within ThemeAttrIds.groupAttrIdsC. With null attrs the field defaults
     * stay as initialized.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.groupAttrIdsC);
            underlayColor = a.getColor(5, DEFAULT_UNDERLAY_COLOR);
            overlayColor = a.getColor(0, DEFAULT_OVERLAY_COLOR);
            overlayColor = a.getColor(2, DEFAULT_OVERLAY_COLOR);
            a.getColor(1, DEFAULT_OVERLAY_COLOR);
            strokeWidth = a.getDimension(4, ScreenUtil.dpToPx(context, 2));
            round = a.getBoolean(3, false);
            a.recycle();
        }
    }

    /**
     * Round caps give the arc rounded ends, and butt caps end it flush at the angle. Since this
     * runs only from onFinishInflate and onSizeChanged, a setRound change shows only after one of
     * those.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        if (round)
            paint.setStrokeCap(Paint.Cap.ROUND);
        else
            paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Builds a new top-to-bottom two-color gradient on each call, running down the horizontal
     * center at the current size. It caches the gradient in overlayShader and returns it.
     */
    public Shader getOverlayColor() {

        overlayShader = new LinearGradient(
                getWidth() >> 1,
                0,
                getWidth() >> 1,
                getHeight(),
                new int[]{Color.parseColor("#709BE6"), Color.parseColor("#7F66F7")},
                null, Shader.TileMode.CLAMP);
        return overlayShader;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    public int getUnderlayColor() {
        return underlayColor;
    }

    @Override
    protected void onAttachedToWindow() {
        startAnimation();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(getUnderlayColor());
        // The underlay is a full 360 degree ring drawn beneath the overlay.
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        // shorten the arc by a small gap unless it is a full circle
        float sweep = sweepAngle;
        // The gap uses the pixel size of 4 dp directly as degrees. Where 4 dp is 8 px, a 90 degree
        // sweep becomes 82, and any sweep under 8 clamps to 0.
        if (sweep < 360) {
            int wdr = ScreenUtil.dpToPx(getContext(), 4);
            sweep = Math.max(0, sweepAngle - wdr);
        }

        paint.setColor(overlayColor);
        canvas.drawArc(arcBounds, startAngle, sweep, false, paint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflated views get their paint here. Views built in code get it from onSizeChanged,
        // which runs before their first draw once they are laid out.
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mw = MeasureSpec.getSize(widthMeasureSpec);
        int mh = MeasureSpec.getSize(heightMeasureSpec);

        // Square on the smaller side: specs of 300 by 200 give a 200 by 200 view.
        int min = Math.min(mw, mh);

        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Insetting by half the stroke keeps the whole stroke inside the view: width 200 with a 4
        // px stroke spans 2 to 198.
        arcBounds.set(
                strokeWidth / 2,
                strokeWidth / 2,
                w - strokeWidth / 2,
                h - strokeWidth / 2);

        // Rebuilding the paint here picks up any strokeWidth or round value set before layout.
        initPaint();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
    }

    public void setRound(boolean round) {
        this.round = round;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * Updates the paint and bounds against the current size right away, so the change shows
     * without waiting for a resize.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (paint != null)
            paint.setStrokeWidth(strokeWidth);
        arcBounds.set(
                strokeWidth / 2,
                strokeWidth / 2,
                getWidth() - strokeWidth / 2,
                getHeight() - strokeWidth / 2);
        invalidate();
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    /**
     * Sets the sweep as a percentage of a full circle: 25 becomes 90 degrees. Values of 100 or
     * more give 360 or more and are drawn without the gap.
     */
    public void setSweepPercent(float percent) {
        this.setSweepAngle(360 * percent / 100);
    }

    public void setUnderlayColor(int underlayColor) {
        this.underlayColor = underlayColor;
        invalidate();
    }

    private void startAnimation() {
    }

    private void stopAnimation() {
    }
}

/*
 * Draws a rounded-rectangle bar behind its children and fills it from the left in proportion to a
 * 0–100 percentage. init reads colours, corner radii and stroke width from styled attributes.
 * onDraw paints an outline and then a fill whose right edge scales with the percentage. Pressing
 * the layout starts a handler loop that raises the percentage every 10 ms. Release or cancel drops
 * it to 0, and each change is reported to progressListener.
 */
package util.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.math.MathUtils;

import com.evdavan.aio.ThemeAttrIds;

/**
 * 功能描述：带进度的圆角矩形
 */
public class RoundProgressLayout extends RelativeLayout {

    /**
     * Receives each percentage the touch loop sets, including 0 when the press ends; calls come on
     * the handler's thread.
     */
    public interface ProgressListener {
        void onProgressChanged(float percent);
    }

    private RectF progressRect;
    private float strokeWidth = 2f;
    private Paint paint;
    private int startColor = Color.parseColor("#2EE5BC");
    private int endColor = Color.parseColor("#6D7AD7");
    private int backgroundColor = Color.GRAY;
    private boolean filled = true;
    private boolean useGradient = false;
    /**
     * -1 means the corner radius follows half the view height at draw time.
     */
    private float radiusX = -1f;
    private float radiusY = -1f;
    /**
     * Only zero versus non-zero matters to applyGradient.
     */
    private int gradientAngle = 0;
    /**
     * Optional; when null, changes are applied without any callback.
     */
    public ProgressListener progressListener;
    /**
     * Percentage in 0–100 used as a fraction of the bar width; it starts at 50, so the bar draws
     * half-filled until the first touch.
     */
    private float progressPercent = 50;

    public RoundProgressLayout(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * When false the handler ignores every message, so touches neither grow nor reset the
     * progress, and a running loop stops because it is not reposted.
     */
    public boolean animating = true;

    public RoundProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Reads styled attributes by position in ThemeAttrIds.groupAttrIdsH, falling back to defaults
     * when absent, then builds the shared paint. setWillNotDraw(false) is needed because a
     * ViewGroup skips onDraw by default, and onDraw is where the bar is painted.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.groupAttrIdsH);
            backgroundColor = a.getColor(4 , Color.GRAY);
            startColor = a.getColor(7 , Color.RED);
            endColor = a.getColor(0 , Color.RED);
            gradientAngle = a.getColor(1 , 0);
            filled = a.getBoolean(2 , true);
            useGradient = a.getBoolean(3 , false);
            radiusX = a.getDimension(5 , -1f);
            radiusY = a.getDimension(6 , -1f);
            strokeWidth = a.getDimension(8 , 2f);
            a.recycle();
        }

        paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

        progressRect = new RectF();
        setWillNotDraw(false);
    }

    /**
     * Installs a shader on the shared paint, which then paints in place of its solid color. The
     * shader runs left-to-right across the width when gradientAngle is 0, otherwise from
     * bottom-left to top-right. It is rebuilt on every draw so it tracks the current size.
     */
    private void applyGradient(int startColor, int endColor) {
        int angle = gradientAngle % 360;
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        double diagonalLength = Math.sqrt(getWidth() * getWidth() + getHeight() * getHeight());
        if (gradientAngle == 0) {
            LinearGradient gradient = new LinearGradient(0f, 0f, getWidth(), 0f, startColor, endColor, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        } else {
            LinearGradient gradient = new LinearGradient(0f, getHeight(), getWidth(), 0f, startColor, endColor, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
    }

    public float getProgressPercent() {
        return progressPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by half the stroke so the stroke, centred on the edge, stays inside the view;
        // width 200 and stroke 2 give left 1 and right 199.
        progressRect.left = strokeWidth / 2f;
        progressRect.top = strokeWidth / 2f;
        progressRect.right = getWidth() - strokeWidth / 2f;
        progressRect.bottom = getHeight() - strokeWidth / 2f;
        // -1 means no radius was given; each draw uses half the current height, so height 60
        // gives 30.
        float rx = radiusX;
        float ry = radiusY;
        if (radiusX == -1) {
            rx = getHeight() / 2;
        }
        if (radiusY == -1) {
            ry = getHeight() / 2;
        }

        if (useGradient) {
            applyGradient(startColor, endColor);
        }

        // Outline pass: the whole track is drawn in STROKE style whatever fill was configured.
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(progressRect, rx, ry, paint);
        }

        // The fill pass scales only the right edge: at 50% a right edge of 199 becomes 99.5 while
        // left stays 1. The rect is rebuilt at the top of each draw, so the scaling never
        // compounds.
        if (getProgressPercent() > 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            progressRect.right = (getProgressPercent() / 100) * progressRect.right;
            canvas.drawRoundRect(progressRect, rx, ry, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("RoundProgressLayout", "onTouchEvent, event = " + event);
        // Press starts the grow loop and release stops it; returning true keeps this view as the
        // target for the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            Message message = progressHandler.obtainMessage(0);
            message.sendToTarget();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            upTime = System.currentTimeMillis();
            progressHandler.obtainMessage(1).sendToTarget();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel resets the same way as a release, so an interrupted gesture does not leave
            // the bar filled.
            progressHandler.obtainMessage(1).sendToTarget();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event sends all touches to this layout's onTouchEvent, so child views
        // never receive them.
        return true;
    }

    /**
     * Bound to the looper of the thread that constructs the view. Message 0 reposts itself every
     * 10 ms and steps the percentage. Message 1 resets it to 0 and clears all queued messages,
     * which ends the loop.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!animating) {
                return;
            }
            if (msg.what == 0) {
                Message message = progressHandler.obtainMessage(0);
                progressHandler.sendMessageDelayed(message, 10);

                // Clamped to 20–100: from 0 the first step jumps to 20, and from 50 it goes 52, 54
                // and so on. At 100 the value stops changing, so the listener stays quiet while
                // the loop keeps ticking.
                float percent = (float) MathUtils.clamp(getProgressPercent() + 2.0, 20.0, 100.0);
                if (percent != getProgressPercent()) {
                    setProgressPercent(percent);
                    if (null != progressListener) {
                        progressListener.onProgressChanged(percent);
                    }
                }
            } else if (msg.what == 1) {
                // Skips the reset and the queue clear when already at 0, so repeated releases do
                // not notify again.
                if (getProgressPercent() != 0) {
                    setProgressPercent(0);
                    progressHandler.removeCallbacksAndMessages(null);
                    if (null != progressListener) {
                        progressListener.onProgressChanged(0f);
                    }
                }
            }
        }
    };

    // 按下时刻
    private long downTime = -1;
    // 松开时刻
    private long upTime = 1;

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        invalidate();
    }

    /**
     * Changes only the paint style; no redraw is requested here.
     */
    public void setFill(boolean fill) {
        if (fill) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Sets the solid color; once useGradient has installed a shader, the shader paints instead.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgressPercent(float progressPercent) {
        this.progressPercent = progressPercent;
        invalidate();
    }

    /**
     * Same radius in pixels for both corner axes; passing -1 restores the half-height default.
     */
    public void setRadius(int radius) {
        radiusY = radiusX = radius;
        invalidate();
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        invalidate();
    }
}

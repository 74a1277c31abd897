/*
 * Draws a single rounded rectangle behind its children, either filled or outlined, in a solid
 * color or a two-color linear gradient. init reads styled attributes into fields and a shared
 * paint. onDraw recomputes the inset rectangle and corner radii from the current size on every
 * draw. Each setter changes the paint or a field and requests a redraw.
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
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evdavan.aio.ThemeAttrIds;

/**
 * 功能描述：圆角矩形
 */
public class RoundRectLayout extends RelativeLayout {
    private RectF rect;
    private float strokeWidth = 2f;
    private Paint paint;
    private int startColor = Color.parseColor("#2EE5BC");
    private int endColor = Color.parseColor("#6D7AD7");
    private int backgroundColor = Color.GRAY;
    private boolean filled = true;
    private boolean useGradient = false;
    /**
     * -1 stands for half the view height, taken at draw time.
     */
    private float radiusX = -1f;
    private float radiusY = -1f;
    private int gradientAngle = 0;

    public RoundRectLayout(Context context) {
        super(context);
        init(context, null);
    }

    public RoundRectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Reads attributes by position in ThemeAttrIds.groupAttrIdsH, with defaults for missing ones.
     * setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw.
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

        rect = new RectF();
        setWillNotDraw(false);
    }

    /**
     * Sets a shader that replaces the paint color: horizontal across the width when gradientAngle
     * is 0, otherwise vertical from top to bottom. It is rebuilt per draw so it follows size
     * changes.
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
            LinearGradient gradient = new LinearGradient(0f, 0f,0f, getHeight(), startColor, endColor, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke so an outline centred on the edge is not clipped; height 60
        // with stroke 2 gives top 1 and bottom 59.
        rect.left = strokeWidth / 2f;
        rect.top = strokeWidth / 2f;
        rect.right = getWidth() - strokeWidth / 2f;
        rect.bottom = getHeight() - strokeWidth / 2f;
        // -1 means no radius was set; each draw uses half the current height, so height 60 gives 30
        // and the ends become semicircles.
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

        // A single pass; the style set by init or setFill decides between fill and outline.
        canvas.drawRoundRect(rect, rx, ry, paint);
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        invalidate();
    }

    public void setFill(boolean fill) {
        if (fill) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        invalidate();
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Pixels for both axes; -1 brings back the half-height default.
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

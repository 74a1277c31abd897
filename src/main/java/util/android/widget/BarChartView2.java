/*
 * Paints a row of equal-width, full-height columns, one for each color int in the list given to
 * setModels. Each draw sets the column width to the measured width divided by the list size. With
 * 700 or more colors, the columns are painted once into a cached bitmap at the measured size.
 * setModels discards that bitmap so the next draw repaints it.
 */
package util.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import app.common.ArithUtil;

import com.evdavan.aio.ThemeAttrIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 按颜色列表画等宽的色柱
 */

public class BarChartView2 extends RelativeLayout {
    private static final String TAG = "BarChartView";
    /**
     * Color ints, one column each; the caller's list is kept, not copied.
     */
    private List<Integer> values = new ArrayList<>();
    private boolean fill = true;
    private Paint paint;
    private RectF rect;
    private int strokeWidth = 2;
    /**
     * Set in onDraw before drawColumns runs, and kept as a double so fractional widths add up
     * across columns.
     */
    private double cellWidth; // 条状宽度
    private int measuredWidth;
    private int measuredHeight;
    private Bitmap bitmap;
    private Canvas canvas;

    public BarChartView2(Context context) {
        super(context);
        init(context, null);
    }

    public BarChartView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Columns start at 0 and advance by cellWidth; for example, in a 350-pixel view, 7 colors get
     * 50 pixels each and the last column ends at 350.
     */
    private void drawColumns(Canvas canvas) {
        Log.i(TAG, "setModels, mCellWidth = " + cellWidth);
        final int height = getHeight();
        final int len = values.size();
        float onset = 0;
        for (int index = 0; index < len; index++) {
            rect.left = onset;
            rect.top = 0;
            rect.right = (float) (onset + cellWidth);
            rect.bottom = height;
            paint.setColor(values.get(index));
            canvas.drawRect(rect, paint);

            onset += cellWidth;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a =
                    context.obtainStyledAttributes(attrs, ThemeAttrIds.singleAttrIds);
            fill = a.getBoolean(0, true);
            a.recycle();
        }

        rect = new RectF();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        // A layout group skips onDraw unless told otherwise, and the columns are drawn there.
        setWillNotDraw(false);
    }

    /**
     * Paints into the bitmap only when a fresh canvas is created; later calls reuse the stored
     * picture.
     */
    private void ensureBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        }
        if (canvas == null && !bitmap.isRecycled()) {
            canvas = new Canvas(bitmap);
            drawColumns(canvas);
        }
    }

    /**
     * Dropping both makes ensureBitmap rebuild them from the current values.
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (canvas != null) {
            canvas = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!values.isEmpty()) {
            cellWidth = ArithUtil.divide2(measuredWidth, values.size());
            // Large lists are drawn once offscreen, and each frame then copies that bitmap.
            if (values.size() >= 700) {
                ensureBitmap();

                canvas.drawBitmap(bitmap, 0, 0, null);
            } else {
                drawColumns(canvas);
            }
        } else {
            // With an empty list no column is drawn.
            drawColumns(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // Same sizing rule as BarChartView: EXACTLY as given, AT_MOST the smaller of the limit and
        // 100, otherwise 100.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            width = 100 > widthSpecSize ? widthSpecSize : 100;
        } else {
            width = 100;
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            height = 100 > heightSpecSize ? heightSpecSize : 100;
        } else {
            height = 100;
        }

        measuredWidth = width;
        measuredHeight = height;

        Log.e(TAG, "width: " + width + " ---- height: " + height);

        setMeasuredDimension(width, height);
    }

    /**
     * Alters only the paint; no redraw is requested.
     */
    public void setIsFill(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
    }

    /**
     * Discards the cache so the new colors are painted on the next draw, which the caller must
     * request.
     */
    public void setModels(List<Integer> models) {
        this.values = models;
        recycleBitmap();
        Log.i(TAG, "setModels, models.size = " + models.size());
    }
}

/*
 * Draws a row of colored bars from a list of BarEntry items, choosing between two layouts by
 * appCode. Below 49, each bar's width is its value's share of the summed values and its height is
 * its height's share of the largest height. From 49 on, every bar gets the same width, the
 * measured width divided by the entry count. updateModels must run before drawing so the totals
 * are set. With 700 or more entries, the columns are painted once into a cached bitmap, which
 * updateModels discards.
 */
package util.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import app.common.ArithUtil;

import com.evdavan.aio.App;
import com.evdavan.aio.ThemeAttrIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据整体时间比例值（比率）画时间各段时间的时间柱
 */

public class BarChartView extends RelativeLayout {
    private static final String TAG = "BarChartView";
    private List<BarEntry> models = new ArrayList<>();
    private boolean fill = true;
    private Paint paint;
    private RectF rect;
    /**
     * Sum of every entry's value, set in setModeles; the proportional layout draws nothing while
     * it is zero or less.
     */
    private int totalValue;
    private int strokeWidth = 2;
    /**
     * Largest entry height, the divisor for each bar's height ratio; 0 until setModeles runs.
     */
    private float maxValue;
    /**
     * When true, bars rise from the bottom by their height ratio; when false, each bar's top is 0,
     * so it fills the view's full height.
     */
    private boolean alignBottom = false;
    private float cellWidth; // 适用于appCode>=49时的条状宽度
    /**
     * Size saved by the last onMeasure; onDraw uses it for the cell width and ensureBitmap for the
     * cached bitmap, instead of getWidth and getHeight.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Offscreen cache for large column sets; ensureBitmap builds it when first needed and
     * recycleBitmap drops it.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * Selects the layout: 49 or more uses equal columns, while lower values, including the default
     * 0, use proportional widths.
     */
    private long appCode;

    public BarChartView(Context context) {
        super(context);
        init(context, null);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Bars are laid left to right, each starting where the previous one ended. For example, values
     * 1, 2 and 1 sum to 4, so in a 400-pixel view the widths come out about 100, 200 and 100, and
     * the second bar spans 100 to 300.
     */
    private void drawProportional(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        final int len = models.size();
        float onset = 0;
        double lengthRatio, length, heightRatio, left;
        int value;
        float validHeight;
        for (int index = 0; index < len; index++) {
            // With no positive sum or height, nothing is painted; this is the case right after
            // init, before any updateModels call.
            if (totalValue <= 0 || maxValue <= 0) {
                return;
            }
            value = models.get(index).value;
            validHeight = models.get(index).height;
            // Zero-value entries take no width and are skipped without moving onset.
            if (value == 0 || totalValue == 0) {
                continue;
            }
            lengthRatio = ArithUtil.divide2(value, totalValue);
            length = ArithUtil.multiply2(lengthRatio, width); // 长度
            heightRatio = ArithUtil.divide2(validHeight, maxValue);
            left = ArithUtil.multiply2(heightRatio, height); // 高度
            rect.left = onset;
            // With alignBottom, the top sits the scaled height above the bottom edge; the right
            // edge then becomes the next bar's start.
            rect.top = alignBottom ? (float) (height - left) : 0;
            rect.right = onset = (float) (onset + length);
            rect.bottom = height;
            paint.setColor(models.get(index).color);
            canvas.drawRect(rect, paint);

            // Debug builds mark each bar's left edge with a 2-pixel red strip.
            if (App.isDebug) {
                RectF r = new RectF(rect);
                r.right = r.left + 2;

                Paint p = new Paint();
                p.setColor(Color.RED);
                canvas.drawRect(r, p);
            }
        }
    }

    /**
     * Relies on cellWidth, which onDraw sets first, so every column has the same width and only
     * the heights differ.
     */
    private void drawColumns(Canvas canvas) {
        Log.i(TAG, "drawColorRectV49, mCellWidth = " + cellWidth);
        final int height = getHeight();
        final int len = models.size();
        float onset = 0;
        double heightRatio, left;
        float validHeight;
        for (int index = 0; index < len; index++) {
            validHeight = models.get(index).height;
            // With maxValue 0 no ratio can be formed, so each column takes the full height.
            if (maxValue == 0) {
                left = height;
            } else {
                heightRatio = ArithUtil.divide2(validHeight, maxValue);
                left = ArithUtil.multiply2(heightRatio, height); // 高度
            }
            rect.left = onset;
            rect.top = alignBottom ? (float) (height - left) : 0;
            rect.right = onset + cellWidth;
            rect.bottom = height;
            paint.setColor(models.get(index).color);
            canvas.drawRect(rect, paint);

            onset += cellWidth;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a =
                    context.obtainStyledAttributes(attrs, ThemeAttrIds.singleAttrIds);
            // Reads the first styled attribute as the fill flag, true when absent; the array is
            // recycled right after, as TypedArray requires.
            fill = a.getBoolean(0, true);
            a.recycle();
        }

        rect = new RectF();
        // A layout group skips onDraw by default, and all painting happens there.
        setWillNotDraw(false);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

        // Sample entries shown before the first updateModels. No totals are computed for them, so
        // only the column layout draws them, at full height.
        this.models.add(new BarEntry(1, 1, Color.RED, 120));
        this.models.add(new BarEntry(2, 2, Color.GREEN, 120));
        this.models.add(new BarEntry(1, 1, Color.BLUE, 120));
    }

    /**
     * Creates the bitmap at the measured size and paints the columns only when a new canvas is
     * made, so later calls reuse the existing picture.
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
     * Keeps the caller's list and recomputes totalValue and maxValue in one pass; an empty list
     * leaves both at 0.
     */
    private void setModeles(List<BarEntry> models) {
        this.models = models;
        totalValue = 0;
        maxValue = 0;
        Log.i(TAG, "setModels, models.size = " + models.size());
        for (int i = 0; i < models.size(); i++) {
            totalValue += models.get(i).value;
            maxValue = Math.max(maxValue, models.get(i).height);
        }

        Log.i(TAG, "setModels, maxOfHeight = " + maxValue);
    }

    /**
     * Frees the cached bitmap and drops its canvas, so the next large draw rebuilds both from the
     * current models.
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

    /**
     * The bitmap is dropped only for appCode 49 or more, the only mode that caches; no redraw is
     * requested here.
     */
    public void updateModels(List<BarEntry> models, boolean alignBottom) {
        this.alignBottom = alignBottom;
        setModeles(models);
        if (appCode >= 49) {
            recycleBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (appCode >= 49) {
            if (!models.isEmpty()) {
                // Recomputed on each draw from the measured width; for example, 300 pixels over 3
                // entries gives 100 per column.
                cellWidth = (float) ArithUtil.divide2(measuredWidth, models.size());
                if (models.size() >= 700) {
                    ensureBitmap();

                    canvas.drawBitmap(bitmap, 0, 0, null);
                } else {
                    drawColumns(canvas);
                }
            } else {
                // With an empty list drawColumns loops zero times, so nothing is drawn.
                drawColumns(canvas);
            }
        } else {
            drawProportional(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // EXACTLY takes the given size, AT_MOST caps a 100-pixel default at the limit, and
        // UNSPECIFIED uses 100; for example, AT_MOST 80 gives 80 and AT_MOST 300 gives 100.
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

        Log.e(TAG, "width: " + width + " ---- volume: " + height);

        setMeasuredDimension(width, height);
    }

    public void setAppCode(long appCode) {
        this.appCode = appCode;
    }

    /**
     * Changes only the paint style; the fill field keeps its constructor value and no redraw is
     * requested.
     */
    public void setIsFill(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
    }

    /**
     * One bar: value sets its width in the proportional layout, height sets its height against the
     * largest, and color is its paint; this view does not read selected or tag.
     */
    public static class BarEntry implements Cloneable {
        /**
         * Blank template that create and createSelected clone; BarEntry is Cloneable, so clone
         * does not throw and the catch branches are not reached.
         */
        static BarEntry prototype = new BarEntry();
        public int value;
        public float height;
        public int color;
        public boolean selected;
        public Object tag;

        public BarEntry() {
        }

        public BarEntry(int amount, float height, int color, Object tag) {
            this.value = amount;
            this.height = height;
            this.color = color;
            this.tag = tag;
        }

        public static BarEntry create(int amount, float height, int color, final Object tag) {
            try {
                BarEntry entry = (BarEntry) prototype.clone();
                entry.value = amount;
                entry.height = height;
                entry.color = color;
                entry.tag = tag;

                return entry;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Leaves color at 0 and tag null, the prototype's defaults.
         */
        public static BarEntry createSelected(int amount, float height, boolean selected) {
            try {
                BarEntry entry = (BarEntry) prototype.clone();
                entry.value = amount;
                entry.height = height;
                entry.selected = selected;

                return entry;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}

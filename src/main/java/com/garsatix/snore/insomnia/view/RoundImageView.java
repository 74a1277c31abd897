/*
 * Draws an image with rounded corners by clipping the canvas to a rounded rectangle before the
 * normal image drawing. The constructor reads one default radius and four per-corner radii from
 * styled attributes once, and onDraw rebuilds the clip path from them on every draw.
 */
package com.garsatix.snore.insomnia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evdavan.aio.ThemeAttrIds;

public class RoundImageView extends ImageView {

    private float[] cornerRadii;
    private Path path = new Path();
    private RectF bounds = new RectF();

    private int topLeftRadius; //左上圆角的半径（单位像素）
    private int topRightRadius; //右上圆角的半径（单位像素）
    private int bottomLeftRadius; //左下圆角的半径（单位像素）
    private int bottomRightRadius; //右下圆角的半径（单位像素）


    @Override
    protected void onDraw(Canvas canvas) {
        // The clip rectangle is shifted by the vertical scroll so it stays over the visible area
        // when the view's content is scrolled.
        bounds.set(0, getScrollY(), getWidth(), getScrollY() + getHeight());
        path.reset();
        path.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }


    public RoundImageView(Context context) {
        this(context, null);
    }


    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray arr = context.obtainStyledAttributes(attrs, ThemeAttrIds.groupAttrIdsG);
        // The attribute at index 2 supplies the fallback for any corner that is not set on its
        // own.
        int defRadius = arr.getDimensionPixelOffset(2, 0);
        topLeftRadius = arr.getDimensionPixelOffset(1, defRadius);
        topRightRadius = arr.getDimensionPixelOffset(4, defRadius);
        bottomLeftRadius = arr.getDimensionPixelOffset(3, defRadius);
        bottomRightRadius = arr.getDimensionPixelOffset(0, defRadius);
        arr.recycle();

        // addRoundRect takes x/y radius pairs clockwise from top-left, so the order is top-left,
        // top-right, bottom-right, bottom-left; e.g. a default of 8 with top-left 16 gives
        // [16,16,8,8,8,8,8,8].
        float[] newValue = new float[8];

        newValue[0] = topLeftRadius;
        newValue[1] = topLeftRadius;

        newValue[2] = topRightRadius;
        newValue[3] = topRightRadius;

        newValue[4] = bottomRightRadius;
        newValue[5] = bottomRightRadius;

        newValue[6] = bottomLeftRadius;
        newValue[7] = bottomLeftRadius;

        cornerRadii = newValue;
    }



}

/*
 * Holds the items, the text paint and the row height, and hands touch handling and scroll state to
 * a WheelScroller that is given this view. onDraw first asks the scroller to update, then draws
 * enough rows above and below the centre to fill the height, each shifted by the scroller's
 * partial offset. setDataList resets the scroll, and setInitPosition sets the scroller's current
 * item directly.
 */
package com.garsatix.snore.common.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garsatix.snore.common.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items, scrolled, flung and snapped by its WheelScroller. The centre
 * item is the selected one and is drawn highlighted; a cyclic wheel wraps from the last item to
 * the first. Each row is the text size times the line spacing multiplier high.
 */
public class WheelView extends View {
    private final WheelScroller scroller;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private boolean cyclic;
    /**
     * Package-visible and 0 until setLineSpacingMultiplier runs. While it is 0, onDraw draws
     * nothing, so that call is needed before any text shows.
     */
    int itemHeight;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ResUtils.sp2px(context, 18));
        scroller = new WheelScroller(context, this);
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public int getItemSize() {
        return items.size();
    }

    public void setCanLoop(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        itemHeight = (int) (paint.getTextSize() * multiplier);
        invalidate();
    }

    /** Shows the items with the first one selected. */
    public void setDataList(List<String> items) {
        this.items = items;
        scroller.resetScroll();
        invalidate();
    }

    public void setInitPosition(int index) {
        scroller.setCurrentItem(index, false);
    }

    public void setScrollListener(WheelScrollListener listener) {
        scroller.scrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops parents such as scrolling containers from taking over the gesture until the finger
        // lifts.
        getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
        return scroller.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        scroller.updateScroll();
        int count = items.size();
        if (count == 0 || itemHeight == 0) {
            return;
        }
        int selected = scroller.getCurrentItem();
        int first = scroller.getScrolledItems();
        int remainder = scroller.getRemainderOffset();
        // The baseline that centres the text's glyph box vertically. Ascent is negative, so this
        // moves the baseline down.
        float centerY = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        // Half the visible rows plus two spare rows, so rows coming into view during a partial
        // scroll are drawn. For example, height 300 with 36-pixel rows gives 300/36/2+2 = 6,
        // drawing rows -6 to 6.
        int rows = getHeight() / itemHeight / 2 + 2;
        for (int row = -rows; row <= rows; row++) {
            int index = first + row;
            if (cyclic) {
                // Wraps negative indexes too: index -1 with 5 items gives (-1 % 5 + 5) % 5 = 4.
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(index == selected ? 0xFF4A90D9 : 0xFF9E9E9E);
            canvas.drawText(items.get(index), getWidth() / 2f, centerY + row * itemHeight - remainder, paint);
        }
    }
}

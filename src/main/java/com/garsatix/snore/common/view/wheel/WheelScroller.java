/*
 * Tracks a vertical pixel offset for a wheel picker and turns drags, flings and programmatic jumps
 * into changes of that offset, reporting the nearest item to a listener whenever it changes. Drags
 * apply deltas directly. On release the inherited Scroller either flings or animates to the
 * nearest item boundary, and updateScroll must be called repeatedly while isScrolling is set to
 * pull in each animated position. Every offset change goes through applyScrollDelta, which clamps
 * to the item range unless the wheel is cyclic and then calls notifyItemChanged.
 */
package com.garsatix.snore.common.view.wheel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

public class WheelScroller extends Scroller {

    /**
     * Offset in pixels, where index times itemHeight sits exactly on an item; it goes negative or
     * past the last item only when the wheel is cyclic.
     */
    private int scrollOffset;
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private boolean isScrolling;

    private int lastItemIndex = -1;
    final WheelView wheelView;
    WheelScrollListener scrollListener;

    public WheelScroller(Context context, WheelView wheelView) {
        super(context);
        this.wheelView = wheelView;
    }

    private void applyScrollDelta(int delta) {
        scrollOffset += delta;
        if (!wheelView.isCyclic()) {
            int itemHeight = wheelView.itemHeight;
            // For a non-cyclic wheel the range is 0 to (count - 1) * itemHeight, so 5 items of 100
            // px allow 0..400.
            int maxOffset = (wheelView.getItemSize() - 1) * itemHeight;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > maxOffset) {
                scrollOffset = maxOffset;
            }
        }
        notifyItemChanged();
    }

    public void updateScroll() {
        if (isScrolling) {
            // computeScrollOffset advances the animation and returns false once it has finished;
            // getCurrY is absolute, so the delta against scrollOffset moves the wheel there, still
            // subject to clamping.
            isScrolling = computeScrollOffset();
            int newY = getCurrY();
            applyScrollDelta(newY - scrollOffset);
            if (isScrolling) {
                wheelView.postInvalidate();
            } else {
                // Once an animation ends on a boundary the remainder is 0, so no branch in
                // snapToItem matches and the fling-then-snap chain stops.
                snapToItem();
            }
        }
    }

    public int getCurrentItem() {
        int itemHeight = wheelView.itemHeight;
        int itemCount = wheelView.getItemSize();
        if (itemCount == 0) return -1;

        int index;
        // Rounds to the nearest item; Java division truncates toward zero, so half an item is
        // subtracted for negative offsets. With itemHeight 100, offset 149 gives 1, offset 150
        // gives 2 and offset -149 gives -1.
        if (scrollOffset < 0) {
            index = (scrollOffset - itemHeight / 2) / itemHeight;
        } else {
            index = (scrollOffset + itemHeight / 2) / itemHeight;
        }
        // Wraps cyclic offsets into 0..itemCount-1: with 5 items, -1 % 5 is -1, which becomes 4.
        index %= itemCount;
        if (index < 0) index += itemCount;
        return index;
    }

    public int getScrolledItems() {
        int itemHeight = wheelView.itemHeight;
        if (itemHeight == 0) return 0;
        // Truncates toward zero, and the remainder below keeps the offset's sign: with itemHeight
        // 100, offset 250 gives 2 and 50, and offset -250 gives -2 and -50.
        return scrollOffset / itemHeight;
    }

    public int getRemainderOffset() {
        int itemHeight = wheelView.itemHeight;
        if (itemHeight == 0) return 0;
        return scrollOffset % itemHeight;
    }

    void snapToItem() {
        int itemHeight = wheelView.itemHeight;
        // Animates over 400 ms to the closer boundary. With itemHeight 100, offset 230 moves by
        // -30 to 200, 260 by +40 to 300, -230 by +30 to -200 and -260 by -40 to -300. An exact
        // half rounds away from zero.
        int remainder = scrollOffset % itemHeight;
        if (remainder > 0 && remainder < itemHeight / 2) {
            isScrolling = true;
            startScroll(0, scrollOffset, 0, -remainder, 400);
            wheelView.invalidate();
        } else if (remainder >= itemHeight / 2) {
            isScrolling = true;
            startScroll(0, scrollOffset, 0, itemHeight - remainder, 400);
            wheelView.invalidate();
        } else if (remainder < 0 && remainder > -itemHeight / 2) {
            isScrolling = true;
            startScroll(0, scrollOffset, 0, -remainder, 400);
            wheelView.invalidate();
        } else if (remainder <= -itemHeight / 2) {
            isScrolling = true;
            startScroll(0, scrollOffset, 0, -itemHeight - remainder, 400);
            wheelView.invalidate();
        }
    }

    void notifyItemChanged() {
        int oldIndex = lastItemIndex;
        int newIndex = getCurrentItem();
        if (oldIndex != newIndex) {
            lastItemIndex = newIndex;
            if (scrollListener != null) {
                scrollListener.onItemChanged(wheelView, oldIndex, newIndex);
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                velocityTracker.computeCurrentVelocity(1000);
                float velocityY = velocityTracker.getYVelocity();
                if (Math.abs(velocityY) > 0) {
                    isScrolling = true;
                    // Velocity is negated because moving the finger down lowers the offset,
                    // matching applyScrollDelta(-deltaY) below. The fling is unbounded in Y and
                    // applyScrollDelta does any clamping; only a velocity of exactly zero snaps
                    // instead.
                    fling(0, scrollOffset, 0, (int) (-velocityY), 
                          0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    wheelView.invalidate();
                } else {
                    snapToItem();
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                int deltaY = (int) (y - lastTouchY);
                if (deltaY != 0) {
                    applyScrollDelta(-deltaY);
                    wheelView.invalidate();
                    lastTouchY += deltaY;
                }
                // Advanced only by the whole pixels applied, so movement below one pixel per
                // event accumulates.
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = event.getY();
                // Stopping the Scroller and clearing isScrolling makes updateScroll ignore any
                // fling or snap still in progress, so the finger takes over.
                isScrolling = false;
                forceFinished(true);
                break;
            }
        }
        return true;
    }

    public void resetScroll() {
        isScrolling = false;
        scrollOffset = 0;
        notifyItemChanged();
        forceFinished(true);
    }

    public void setCurrentItem(int index, boolean animate) {
        int itemHeight = wheelView.itemHeight;
        // Offset at which the item sits exactly; nothing happens if the wheel is already there.
        // The animated path is fed through updateScroll, while the direct path is clamped at once
        // for non-cyclic wheels.
        int targetOffset = index * itemHeight;
        int dy = targetOffset - scrollOffset;
        if (dy == 0) return;
        if (animate) {
            isScrolling = true;
            startScroll(0, scrollOffset, 0, dy, 400);
            wheelView.invalidate();
        } else {
            applyScrollDelta(dy);
            wheelView.invalidate();
        }
    }
}

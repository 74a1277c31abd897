/*
 * Vertical pager whose setScrollEnabled flag turns user dragging on and off. Key and touch
 * handling catch any Throwable from the parent, print it, and report the event as unhandled.
 */
package util.android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import util.fr.castorflex.android.verticalviewpager.VerticalViewPager;

/**
 * The flag gates only touch input; both setCurrentItem forms and scrollTo pass straight to the parent.
 */
public class NoScrollVerticalViewPager extends VerticalViewPager {

    /**
     * Paging by touch stays on until setScrollEnabled(false) is called.
     */
    private boolean scrollEnabled = true;

    public NoScrollVerticalViewPager(Context context) {
        super(context);
    }

    @Override
    public void setCurrentItem(int i, boolean smoothScroll) {
        super.setCurrentItem(i, smoothScroll);
    }

    public NoScrollVerticalViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            return super.dispatchKeyEvent(event);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // && short-circuits, so when disabled the parent is never asked and touches go on to the
        // child views.
        return scrollEnabled && super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            // When disabled, the event is left unconsumed and the parent's drag handling never
            // runs.
            return scrollEnabled && super.onTouchEvent(motionEvent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int i) {
        super.setCurrentItem(i);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}

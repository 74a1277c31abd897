/*
 * A DrawerLayout that refuses a touch gesture starting in a left-hand strip narrower than
 * outsideWidth pixels. When a down event is refused, the rest of that gesture is kept from the
 * drawer and its children. With the default width of 0, no on-screen touch is blocked.
 */
package com.evdavan.aio.sleeping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import app.log.LogUtil;

public class MyDrawerLayout extends DrawerLayout {

    private boolean touchBlocked;
    private int outsideWidth;

    public MyDrawerLayout(Context context) {
        super(context);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        LogUtil.logVerbose("MyDrawerLayout", "dispatchTouchEvent, e = " + e);

        // a down event inside the outside strip is not passed on
        if(e.getAction() == MotionEvent.ACTION_DOWN && e.getX() < outsideWidth) {
            // Recomputed on every event, so only a down event can be refused; other events always
            // pass to the drawer.
            touchBlocked = true;
        } else {
            touchBlocked = false;
        }

        if(touchBlocked) {
            return false;
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Width in pixels of the strip measured from the left edge.
     */
    public void setOutSideWidth(int width) {
        this.outsideWidth = width;
    }
}

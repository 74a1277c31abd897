/*
 * Declares one callback that is handed a MotionEvent and returns a boolean.
 */
package com.evdavan.aio.sleeping;

import android.view.MotionEvent;

public interface TouchInterceptor {
    boolean interceptTouchEvent(MotionEvent event);
}

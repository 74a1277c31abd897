package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.WeekView;
import com.haibin.calendarview.b_2;

public class SimpleWeekView extends WeekView {

    private int ringRadius;

    public SimpleWeekView(Context context) {
        super(context);
    }

    @Override
    protected void n() {
        // Integer division happens before the multiply. min(r,q) = 58 gives 58/5 = 11, then 22,
        // not 23.2.
        ringRadius = Math.min(r, q) / 5 * 2;
        // Stroke style makes t draw an outline ring instead of a filled disc.
        i.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void t(Canvas canvas, b_2 calendar, int x) {
        canvas.drawCircle(x + r / 2, q / 2, ringRadius, i);
    }

    @Override
    protected boolean u(Canvas canvas, b_2 calendar, int x, boolean hasScheme) {
        // Same centre and radius as the ring in t, but drawn with j.
        canvas.drawCircle(x + r / 2, q / 2, ringRadius, j);
        return false;
    }

    @Override
    protected void v(Canvas canvas, b_2 calendar, int x, boolean hasScheme, boolean isSelected) {
        final float baselineY = s;
        int cx = x + r / 2;
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.o()), cx, baselineY, l);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.o()), cx, baselineY, calendar.A() ? m : calendar.B() ? k : k);
        } else {
            canvas.drawText(String.valueOf(calendar.o()), cx, baselineY, calendar.A() ? m : calendar.B() ? b : b);
        }
    }

}

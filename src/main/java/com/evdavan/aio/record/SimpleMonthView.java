package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.MonthView;
import com.haibin.calendarview.b_2;

import util.android.view.ScreenUtil;

public class SimpleMonthView extends MonthView {

    protected Paint selectedPaint = new Paint();
    private float innerRadius;
    private float outerRadius;

    public SimpleMonthView(Context context) {
        super(context);

        innerRadius = ScreenUtil.dpToPx(context, 2.5f);
        outerRadius = ScreenUtil.dpToPx(context, 4f);
    }

    @Override
    protected void o() {

        i.setStyle(Paint.Style.FILL);

        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setStrokeWidth(2);
        // Alpha 0x4D, about 30%, so the outer ring is translucent.
        selectedPaint.setColor(0x4DFFD474);
    }

    @Override
    protected void t(Canvas canvas, b_2 calendar, int x, int y) {
        final int cx = x + r / 2;
        // With q = 70 the dots sit at y+60.
        final int cy = y + q * 6 / 7;
        if (calendar.B()) {
            // The 4dp translucent circle is drawn first and the 2.5dp circle on top, so both stay
            // visible. Days where B() is false get nothing.
            canvas.drawCircle(cx, cy, outerRadius, selectedPaint);
            canvas.drawCircle(cx, cy, innerRadius, i);
        }

    }

    @Override
    protected void v(Canvas canvas, b_2 calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        final float top = y + s;
        final int cx = x + r / 2;
        final int day = calendar.o();

        // The number is drawn only when B() is true; other cells stay blank.
        if (calendar.B()) {
            canvas.drawText(String.valueOf(day), cx, top, b);
        }
    }


    @Override
    protected boolean u(Canvas canvas, b_2 calendar, int x, int y, boolean hasScheme) {
        return true;
    }

    @Override
    protected void n(int w, int h) {
    }
}

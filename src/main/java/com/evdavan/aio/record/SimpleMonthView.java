package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.MonthView;
import com.haibin.calendarview.Calendar;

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
    protected void onPreviewHook() {

        mSchemePaint.setStyle(Paint.Style.FILL);

        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setStrokeWidth(2);
        // Alpha 0x4D, about 30%, so the outer ring is translucent.
        selectedPaint.setColor(0x4DFFD474);
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        final int cx = x + mItemWidth / 2;
        // With mItemHeight = 70 the dots sit at y+60.
        final int cy = y + mItemHeight * 6 / 7;
        if (calendar.isCurrentMonth()) {
            // The 4dp translucent circle is drawn first and the 2.5dp circle on top, so both stay
            // visible. Days where isCurrentMonth() is false get nothing.
            canvas.drawCircle(cx, cy, outerRadius, selectedPaint);
            canvas.drawCircle(cx, cy, innerRadius, mSchemePaint);
        }

    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        final float top = y + mTextBaseLine;
        final int cx = x + mItemWidth / 2;
        final int day = calendar.getDay();

        // The number is drawn only when isCurrentMonth() is true; other cells stay blank.
        if (calendar.isCurrentMonth()) {
            canvas.drawText(String.valueOf(day), cx, top, mCurMonthTextPaint);
        }
    }


    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        return true;
    }

    @Override
    protected void onLoopStart(int w, int h) {
    }
}

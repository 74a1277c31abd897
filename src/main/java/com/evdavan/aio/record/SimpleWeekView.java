/*
 * Draws one week row. Each day number sits at mTextBaseLine, a day with a scheme gets an outline
 * ring, and the selected day gets a circle of the same size drawn with mSelectedPaint. ringRadius
 * stays 0 until onPreviewHook computes it from the cell size and sets the paint to stroke.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.WeekView;
import com.haibin.calendarview.Calendar;

public class SimpleWeekView extends WeekView {

    private int ringRadius;

    public SimpleWeekView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        // Integer division happens before the multiply. min(mItemWidth, mItemHeight) = 58 gives
        // 58/5 = 11, then 22, not 23.2.
        ringRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        // Stroke style makes onDrawScheme draw an outline ring instead of a filled disc.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        // The centre y is mItemHeight / 2 with no row offset, because the week view has a single
        // row.
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, ringRadius, mSchemePaint);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        // Same centre and radius as the ring in onDrawScheme, but drawn with mSelectedPaint.
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, ringRadius, mSelectedPaint);
        // Returns false so that, per the library's drawing contract, the scheme ring is not drawn
        // as well on the selected day.
        return false;
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        final float baselineY = mTextBaseLine;
        int cx = x + mItemWidth / 2;
        // Paint order is selected first, then scheme, then plain, and the current day wins within
        // the last two. Both outcomes of the isCurrentMonth test give the same paint.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mSchemeTextPaint : mSchemeTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mCurMonthTextPaint);
        }
    }

}

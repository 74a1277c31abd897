package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.haibin.calendarview.WeekView;
import com.haibin.calendarview.Calendar;
import com.garsatix.snore.insomnia.R;

import util.android.view.ScreenUtil;

public class RecordCalendarWeekView extends WeekView {

    /**
     * 标记圆点画笔
     */
    protected Paint fillPaint = new Paint();

    /**
     * 自定义文本
     */
    protected Paint labelPaint = new Paint();
    protected Paint highlightPaint = new Paint();
    private float dotRadius, labelTextSize;
    private final int cornerRadius;


    public RecordCalendarWeekView(Context context) {
        super(context);

        // Sizes are converted from dp once: a 2dp dot, a 12dp label and a 12dp corner radius.
        dotRadius = ScreenUtil.dpToPx(context, 2f);
        labelTextSize = ScreenUtil.dpToPx(context, 12f);
        cornerRadius = ScreenUtil.dpToPx(context, 12f);
    }

    @Override
    protected void initPaint() {
        super.initPaint();

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getContext().getResources().getColor(R.color.primary_blue_color));

        labelPaint.setTextSize(labelTextSize);
        labelPaint.setAntiAlias(true);

        highlightPaint.setColor(Color.parseColor("#312F52"));
    }

    @Override
    protected void onPreviewHook() {
        int radius = Math.min(mItemWidth, mItemHeight) / 5;
    }

    @Override
    public void onClick(View v) {
        Calendar day = getIndex();
        if (day == null) return;
        // A tap is passed on only when hasScheme() or isCurrentDay() is true for the day under it;
        // otherwise it is ignored.
        if (!day.hasScheme() && !day.isCurrentDay()) return;
        super.onClick(v);
    }

    /**
     * 绘制选中项背景
     *
     * @param canvas   canvas
     * @param calendar 日历日历calendar
     * @param x        日历Card x起点坐标
     * @param hasScheme hasScheme 是否有标记
     * @return false，不再绘制onDrawScheme
     */
    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {

        // With mItemWidth = 60 and mItemHeight = 70: width 50 and left inset 5. Height equals
        // mItemHeight, so top is 0, and the rectangle spans x+5..x+55 and 0..70.
        int width = (int) (mItemWidth * 5.0f / 6);
        int left = (mItemWidth - width) / 2 ;
        int height = (int) (mItemHeight * 70.0f / 70);
        int top = (mItemHeight - height) / 2 ;
        // Despite its name, this is the rectangle's left edge: x plus the inset.
        int right = x + left;

        RectF posRect = new RectF(right, 0 + top, right + width, top + height);
        canvas.drawRoundRect(posRect, cornerRadius, cornerRadius, highlightPaint);
        return false;
    }

    private void drawDot(Canvas canvas, Calendar calendar, int x) {

        int top = mItemHeight * 64 / 70;

        canvas.drawCircle(x + mItemWidth / 2, top, dotRadius, fillPaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        // With mItemHeight = 70 the baselines stack as label 27, day number 56 and dot centre 64.
        int cY = mItemHeight * 56 / 70;
        int cX = x + mItemWidth / 2;
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cX, cY, mSelectTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cX, cY, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mCurMonthTextPaint);
        }

        drawWeekLabel(canvas, calendar, x, hasScheme, isSelected);

        if (hasScheme) {
            drawDot(canvas, calendar, x);
        }
    }

    private void drawWeekLabel(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        int day = calendar.getWeek();
        String[] weekDays = getContext().getResources().getStringArray(R.array.weeks_string_array);
        // weeks_string_array must have an entry for every index w() returns.
        String text = weekDays[day];
        float labelWidth = labelPaint.measureText(text);
        int top =  mItemHeight * 27 / 70;

        if (isSelected) {
            labelPaint.setColor(Color.parseColor("#727593"));
        } else {
            labelPaint.setColor(getContext().getResources().getColor(R.color.secondary_pane_color));
        }

        // labelPaint keeps the default left alignment, so the x position is offset by half the
        // spare width. With mItemWidth = 60 and a 20px label, the text starts at x+20.
        canvas.drawText(text, (int)(x + (mItemWidth - labelWidth) / 2.0f), top , labelPaint);
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {

    }


}

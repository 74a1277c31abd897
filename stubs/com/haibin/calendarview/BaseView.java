// Stand-in for haibin CalendarView's BaseView (not served here): the paints, cell sizes and tap
// handling shared by MonthView and WeekView.
package com.haibin.calendarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseView extends View implements View.OnClickListener {
    protected Paint mCurMonthTextPaint = new Paint();
    protected Paint mCurDayTextPaint = new Paint();
    protected Paint mSchemePaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mSelectedPaint = new Paint();
    protected Paint mSelectTextPaint = new Paint();
    protected int mItemWidth;
    protected int mItemHeight;
    /** Text baseline from the top of a cell. */
    protected float mTextBaseLine;
    CalendarView mParent;
    /** The days shown, row by row from Sunday. */
    List<Calendar> mItems = new ArrayList<>();
    /** The cell under the last touch, -1 for none. */
    private int mTouchIndex = -1;

    public BaseView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    /** Sets the paints up; runs once the view belongs to its CalendarView, before any drawing. */
    protected void initPaint() {
        float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        Paint[] textPaints = {mCurMonthTextPaint, mCurDayTextPaint, mSchemeTextPaint, mSelectTextPaint};
        for (Paint p : textPaints) {
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(textSize);
            p.setColor(0xFFFFFFFF);
        }
        mCurDayTextPaint.setColor(0xFFFFD474);
        mSchemePaint.setAntiAlias(true);
        mSchemePaint.setColor(0xFFFFD474);
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setColor(0x4DFFFFFF);
    }

    /** Called before the cells are drawn, once the cell sizes are known. */
    protected abstract void onPreviewHook();

    /** As many rows as the days shown fill, seven a row. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(mItems.size() / 7, 1) * mParent.mItemHeight);
    }

    /** Settles the cell sizes and text baseline for drawing. */
    void measureItems() {
        mItemWidth = getWidth() / 7;
        mItemHeight = mParent.mItemHeight;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
    }

    boolean isSelected(Calendar calendar) {
        return calendar.toString().equals(mParent.mSelected.toString());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() / 7;
        if (event.getAction() == MotionEvent.ACTION_DOWN && width > 0) {
            mTouchIndex = (int) (event.getY() / mParent.mItemHeight) * 7 + (int) (event.getX() / width);
        }
        return super.onTouchEvent(event);
    }

    /** The day under the last touch, or null. */
    protected Calendar getIndex() {
        return mTouchIndex >= 0 && mTouchIndex < mItems.size() ? mItems.get(mTouchIndex) : null;
    }

    /** Selects the touched day, or reports it out of range. */
    @Override
    public void onClick(View v) {
        Calendar calendar = getIndex();
        if (calendar != null) {
            mParent.onDayClicked(calendar);
        }
    }
}

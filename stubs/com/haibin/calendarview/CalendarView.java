// Stand-in for haibin CalendarView's CalendarView (not served here): a month calendar drawn by the
// MonthView subclass that the layout names (app:month_view; no layout here names a week view),
// which reports the day tapped.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SUNDAY;
import static java.util.Calendar.YEAR;

public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {
        /** A tapped day lies outside the range. */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        /** month: 1 to 12. */
        void onMonthChange(int year, int month);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    final int mItemHeight;
    private final BaseView mView;
    /** The first day shown: the 1st of the month. */
    private final java.util.Calendar mShown = java.util.Calendar.getInstance();
    private int mShownYear;
    private int mShownMonth;
    Calendar mSelected;
    private int mMinDate = 19000101;
    private int mMaxDate = 20991231;
    private Map<String, Calendar> mSchemes = new HashMap<>();
    private OnCalendarSelectListener mSelectListener;
    private OnMonthChangeListener mMonthListener;
    private OnYearChangeListener mYearListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeight = (int) (56 * getResources().getDisplayMetrics().density);
        String monthView = null;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("month_view".equals(attrs.getAttributeName(i))) monthView = attrs.getAttributeValue(i);
        }
        try {
            mView = (BaseView) Class.forName(monthView).getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalArgumentException("CalendarView needs app:month_view", e);
        }
        mView.mParent = this;
        mView.initPaint();
        addView(mView);
        java.util.Calendar today = java.util.Calendar.getInstance();
        scrollToCalendar(today.get(YEAR), today.get(MONTH) + 1,
                today.get(DAY_OF_MONTH));
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        mYearListener = listener;
    }

    /** The days that can be chosen (months 1 to 12); the calendar scrolls no further. */
    public void setRange(int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
        mMinDate = minYear * 10000 + minMonth * 100 + minDay;
        mMaxDate = maxYear * 10000 + maxMonth * 100 + maxDay;
    }

    /** Marks the days of the map (keyed by Calendar.toString()) with their scheme and colour. */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes = schemes;
        show();
    }

    /** Selects the day and shows its month. */
    public void scrollToCalendar(int year, int month, int day) {
        mSelected = day(year, month, day);
        mShown.clear();
        mShown.set(year, month - 1, 1);
        show();
        if (mSelectListener != null) mSelectListener.onCalendarSelect(mSelected, false);
    }

    /** Shows the month before, unless it lies wholly before the range. */
    public void scrollToPre(boolean smoothScroll) {
        scroll(-1);
    }

    /** Shows the month after, unless it lies wholly after the range. */
    public void scrollToNext(boolean smoothScroll) {
        scroll(1);
    }

    private void scroll(int step) {
        java.util.Calendar first = (java.util.Calendar) mShown.clone();
        first.add(MONTH, step);
        java.util.Calendar last = (java.util.Calendar) first.clone();
        last.add(DATE, last.getActualMaximum(DAY_OF_MONTH) - 1);
        if (key(last) < mMinDate || key(first) > mMaxDate) return;
        mShown.setTimeInMillis(first.getTimeInMillis());
        show();
    }

    /** Builds the shown days from mShown and tells the listeners of a new month or year. */
    private void show() {
        int year = mShown.get(YEAR);
        int month = mShown.get(MONTH) + 1;
        java.util.Calendar c = (java.util.Calendar) mShown.clone();
        c.add(DATE, SUNDAY - c.get(DAY_OF_WEEK));
        int cells = (mShown.getActualMaximum(DAY_OF_MONTH) + mShown.get(DAY_OF_WEEK) + 5) / 7 * 7;
        String today = day(java.util.Calendar.getInstance()).toString();
        mView.mItems.clear();
        for (int i = 0; i < cells; i++) {
            Calendar item = day(c);
            Calendar scheme = mSchemes.get(item.toString());
            if (scheme != null) {
                item.setScheme(scheme.getScheme());
                item.setSchemeColor(scheme.getSchemeColor());
            }
            item.setCurrentDay(item.toString().equals(today));
            item.setCurrentMonth(item.getMonth() == month);
            mView.mItems.add(item);
            c.add(DATE, 1);
        }
        mView.requestLayout();
        mView.invalidate();
        if (year != mShownYear || month != mShownMonth) {
            boolean newYear = year != mShownYear;
            mShownYear = year;
            mShownMonth = month;
            if (mMonthListener != null) mMonthListener.onMonthChange(year, month);
            if (newYear && mYearListener != null) mYearListener.onYearChange(year);
        }
    }

    /** A tap on a day: selects it when in range, else reports it out of range. */
    void onDayClicked(Calendar calendar) {
        int key = calendar.getYear() * 10000 + calendar.getMonth() * 100 + calendar.getDay();
        if (key < mMinDate || key > mMaxDate) {
            if (mSelectListener != null) mSelectListener.onCalendarOutOfRange(calendar);
            return;
        }
        mSelected = calendar;
        mView.invalidate();
        if (mSelectListener != null) mSelectListener.onCalendarSelect(calendar, true);
    }

    private static int key(java.util.Calendar c) {
        return c.get(YEAR) * 10000 + (c.get(MONTH) + 1) * 100
                + c.get(DAY_OF_MONTH);
    }

    private static Calendar day(java.util.Calendar c) {
        Calendar day = day(c.get(YEAR), c.get(MONTH) + 1,
                c.get(DAY_OF_MONTH));
        day.setWeek(c.get(DAY_OF_WEEK) - 1);
        return day;
    }

    private static Calendar day(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }
}

package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evdavan.aio.SleepTestSupport;
import com.garsatix.snore.insomnia.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calendar of recorded days, opened from the Records tab: its arrows move between the months
 * that have records, and no further.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarMonthsTest {

    private View dialog;

    private void click(int id) {
        dialog.findViewById(id).performClick();
        RecordTestSupport.idle();
    }

    private String month() {
        return ((TextView) dialog.findViewById(R.id.tv_date)).getText().toString();
    }

    private int leftArrow() {
        return shadowOf(((ImageView) dialog.findViewById(R.id.iv_calendar_arrow_left)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a day of the shown month (August 2020 starts on a Saturday) where a finger would. */
    private void tapAugustDay(int dayOfMonth) {
        View month = ((ViewGroup) dialog.findViewById(R.id.calendarView)).getChildAt(0);
        month.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        month.layout(0, 0, month.getMeasuredWidth(), month.getMeasuredHeight());
        int index = 6 + dayOfMonth - 1;
        float w = month.getWidth() / 7f, h = month.getHeight() / 6f;
        float x = index % 7 * w + w / 2, y = index / 7 * h + h / 2;
        long now = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        RecordTestSupport.idle();
    }

    @Test
    public void theArrowsMoveBetweenTheRecordedMonths() throws InterruptedException {
        RecordTestSupport.reset();
        RecordTestSupport.setVip(true);
        Calendar night = Calendar.getInstance();
        night.set(2020, Calendar.AUGUST, 20, 1, 0, 0);
        night.set(Calendar.MILLISECOND, 0);
        RecordTestSupport.keepNight(1, night.getTimeInMillis(), 300, "[]");
        night.set(2020, Calendar.SEPTEMBER, 12, 1, 0, 0);
        RecordTestSupport.keepNight(2, night.getTimeInMillis(), 300, "[]");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecordFragment()).commitNow();
        RecordTestSupport.idle();
        host.findViewById(R.id.calendar_button).performClick();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        assertEquals("Sep 2020", month());
        click(R.id.calendar_arrow_right);
        assertEquals("Sep 2020", month());
        click(R.id.calendar_arrow_left);
        assertEquals("Aug 2020", month());
        assertEquals(R.drawable.ic_calendar_arrow_left_dark, leftArrow());
        click(R.id.calendar_arrow_left);
        assertEquals("Aug 2020", month());

        tapAugustDay(20);
        Intent details = SleepTestSupport.nextStarted(null, VipRecordDetailsActivity.class);
        assertEquals(1, details.getLongExtra("extra_section_end_id", -1));
    }
}

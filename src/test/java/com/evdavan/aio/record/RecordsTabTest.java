package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.MainActivity;
import com.evdavan.aio.SleepTestSupport;
import com.garsatix.snore.insomnia.records.adapter.RecordsAdapter;
import com.garsatix.snore.insomnia.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Records tab of the app's main screen: the latest day's nights, and the calendar that opens a
 * day's night or nights.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTabTest {

    private static final long HOUR = 60 * RecordTestSupport.MINUTE;

    private Application app;
    private FragmentActivity host;
    private View tab;
    private Calendar day;

    @Before
    public void setUp() {
        app = RecordTestSupport.reset();
        day = Calendar.getInstance();
        day.set(2020, Calendar.SEPTEMBER, 12, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
    }

    /** Starts the app's main screen and returns the Records tab's list once it holds the rows. */
    private RecyclerView openTab(int rows) throws InterruptedException {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordFragment) {
                tab = fragment.getView();
            }
        }
        RecyclerView list = tab.findViewById(R.id.recycler);
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(10);
            RecordTestSupport.idle();
        }
        return RecordTestSupport.layOut(list);
    }

    /** Taps a day of the calendar dialog's month the way a finger does. */
    private void tapDay(int dayOfMonth) {
        ViewGroup calendarView = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.calendarView);
        View month = calendarView.getChildAt(0);
        month.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        month.layout(0, 0, month.getMeasuredWidth(), month.getMeasuredHeight());
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int index = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + dayOfMonth - 1;
        float w = month.getWidth() / 7, h = (int) (56 * app.getResources().getDisplayMetrics().density);
        float x = index % 7 * w + w / 2, y = index / 7 * h + h / 2;
        long now = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        RecordTestSupport.idle();
    }

    @Test
    public void theTabListsTheLatestDayAndItsCalendarOpensADayOrItsNights() throws InterruptedException {
        long latest = day.getTimeInMillis();
        RecordTestSupport.keepNight(1, latest - 2 * 24 * HOUR - 2 * HOUR, 480, "[]");
        RecordTestSupport.keepNight(2, latest - 2 * HOUR, 420, "[]");
        RecordTestSupport.keepNight(3, latest + 13 * HOUR, 60, "[]");
        RecordTestSupport.setVip(true);

        RecyclerView list = openTab(2);

        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(RecordFragment.isNoData);
        long first = ((RecordsAdapter) list.getAdapter()).getItem(0).sectionEndId;
        assertTrue(first == 2 || first == 3);
        list.getChildAt(0).performClick();
        Intent details = SleepTestSupport.nextStarted(host, VipRecordDetailsActivity.class);
        assertEquals(first, details.getLongExtra("extra_section_end_id", -1));

        tab.findViewById(R.id.calendar_button).performClick();
        tapDay(10);
        assertEquals(1, SleepTestSupport.nextStarted(null, VipRecordDetailsActivity.class).getLongExtra("extra_section_end_id", -1));

        tab.findViewById(R.id.calendar_button).performClick();
        tapDay(12);
        Intent nights = SleepTestSupport.nextStarted(null, RecordActivity.class);
        assertEquals(latest, nights.getLongExtra("extra_section_time", -1));
    }

    @Test
    public void withoutVipTheCalendarIsOffered() throws InterruptedException {
        RecordTestSupport.keepNight(1, day.getTimeInMillis(), 480, "[]");
        openTab(1);

        tab.findViewById(R.id.calendar_button).performClick();

        Intent offer = shadowOf(host).getNextStartedActivity();
        assertNotNull(offer);
        assertEquals("RecordFragment_Calendar", offer.getStringExtra("page_from"));
    }

    @Test
    public void withoutRecordsTheTabOffersTheSampleReport() throws InterruptedException {
        openTab(0);

        assertTrue(RecordFragment.isNoData);
        View empty = tab.findViewById(R.id.empty_container);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        Intent sample = SleepTestSupport.nextStarted(host, VipRecordDetailsActivity.class);
        assertFalse(sample.hasExtra("extra_section_end_id"));
    }
}

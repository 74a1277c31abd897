/*
 * Checks that the calendar dialog of the Records tab opens on the newest month that has a stored
 * night, and that its arrows stop at the newest and oldest recorded months. The test stores two
 * nights a month apart and hosts a RecordFragment in a bare FragmentActivity. It opens the
 * calendar and keeps the dialog's decor view in `dialog`, which the helpers `click`, `month` and
 * `leftArrow` all read. Last, it taps a day cell and expects the details screen for that night.
 */
package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

    /**
     * Decor view of the calendar dialog. It is set inside the test before any helper runs, and
     * each helper looks its views up in it.
     */
    private View dialog;

    /**
     * Idling the main looper after the click lets posted view updates land, so the next `month()`
     * reads the new title.
     */
    private void click(int id) {
        dialog.findViewById(id).performClick();
        // Without this idle, the title read right after a click could still show the old month.
        RecordTestSupport.idle();
    }

    private String month() {
        return ((TextView) dialog.findViewById(R.id.tv_date)).getText().toString();
    }

    private int leftArrow() {
        // Gives the resource id that the left arrow's drawable was inflated from, through the
        // Robolectric shadow, so the test can tell which arrow image is showing.
        return shadowOf(((ImageView) dialog.findViewById(R.id.iv_calendar_arrow_left)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theArrowsMoveBetweenTheRecordedMonths() throws InterruptedException {
        RecordTestSupport.reset();
        // Without VIP the calendar button starts an offer screen instead of this dialog, as
        // RecordsTabTest checks.
        RecordTestSupport.setVip(true);
        Calendar night = Calendar.getInstance();
        night.set(2020, Calendar.AUGUST, 20, 1, 0, 0);
        // Zeroing the milliseconds keeps the stored start exact to the second, since `set` leaves
        // the current milliseconds in place.
        night.set(Calendar.MILLISECOND, 0);
        // Night 1 has 300 one-minute samples and an empty factor list. Night 2 below is the same
        // shape a month later, so exactly two months hold records.
        RecordTestSupport.keepNight(1, night.getTimeInMillis(), 300, "[]");
        night.set(2020, Calendar.SEPTEMBER, 12, 1, 0, 0);
        RecordTestSupport.keepNight(2, night.getTimeInMillis(), 300, "[]");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // `commitNow` attaches the fragment at once, so its views exist before the calendar button
        // is looked up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecordFragment()).commitNow();
        RecordTestSupport.idle();
        host.findViewById(R.id.calendar_button).performClick();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        // The dialog opens on the later recorded month, and the right arrow cannot go past it.
        assertEquals("Sep 2020", month());
        click(R.id.calendar_arrow_right);
        assertEquals("Sep 2020", month());
        click(R.id.calendar_arrow_left);
        assertEquals("Aug 2020", month());
        // At the oldest recorded month the left arrow shows its dark image, and one more click
        // leaves the month unchanged.
        assertEquals(R.drawable.ic_calendar_arrow_left_dark, leftArrow());
        click(R.id.calendar_arrow_left);
        assertEquals("Aug 2020", month());

        // August 2020 starts on a Saturday, the seventh cell.
        RecordTestSupport.tapCalendarCell(6 + 20 - 1);
        // The tap at cell 6 + 20 - 1 = 25 lands in row 25 / 7 = 3 and column 25 % 7 = 4, which is
        // the 20th. The details screen started for that tap must carry night 1's id.
        Intent details = SleepTestSupport.nextStarted(null, VipRecordDetailsActivity.class);
        assertEquals(1, details.getLongExtra("extra_section_end_id", -1));
    }
}

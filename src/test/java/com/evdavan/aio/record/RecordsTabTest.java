/*
 * Checks the Records tab inside the main screen: the list of the latest day's nights, row clicks
 * and row deletion, the calendar, the VIP offer, and the empty state. `setUp` fixes `day` at local
 * midnight, and the tests store nights relative to it. `openTab` starts `MainActivity` and finds
 * the `RecordFragment` view, keeping the host and tab in fields for later clicks. It then waits
 * until the tab's list holds the expected number of rows, since the rows load off the main thread.
 */
package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.sleep.data.SleepRepositoryFactory;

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

    private FragmentActivity host;
    /**
     * Null until `openTab` finds the `RecordFragment` among the host's fragments.
     */
    private View tab;
    private Calendar day;

    @Before
    public void setUp() {
        RecordTestSupport.reset();
        day = Calendar.getInstance();
        day.set(2020, Calendar.SEPTEMBER, 12, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
    }

    /** Starts the app's main screen and returns the Records tab's list once it holds the rows. */
    private RecyclerView openTab(int rows) throws InterruptedException {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If more than one `RecordFragment` were present, the last one found would be used.
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordFragment) {
                tab = fragment.getView();
            }
        }
        RecyclerView list = tab.findViewById(R.id.recycler);
        // The loop waits at most 500 rounds of 10 ms, about five seconds. Sleeping gives
        // background loading time to run, and idling delivers its posted results. If the count
        // never matches, the list is returned anyway and the assertions fail.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(10);
            RecordTestSupport.idle();
        }
        return RecordTestSupport.layOut(list);
    }

    @Test
    public void theTabListsTheLatestDayAndItsCalendarOpensADayOrItsNights() throws InterruptedException {
        long latest = day.getTimeInMillis();
        // Night 1 runs from 22:00 two days back to 5:59 the next morning. The calendar is expected
        // to file it under the 10th, the day it ends.
        RecordTestSupport.keepNight(1, latest - 2 * 24 * HOUR - 2 * HOUR, 480, "[]");
        // Night 2 runs from 22:00 to 4:59 on the latest day, and night 3 runs from 13:00 to 13:59.
        // That gives the latest day two nights.
        RecordTestSupport.keepNight(2, latest - 2 * HOUR, 420, "[]");
        RecordTestSupport.keepNight(3, latest + 13 * HOUR, 60, "[]");
        RecordTestSupport.setVip(true);

        RecyclerView list = openTab(2);

        assertEquals(2, list.getAdapter().getItemCount());
        // `isNoData` is a static flag on the fragment and is false once rows exist.
        assertFalse(RecordFragment.isNoData);
        long first = ((RecordsAdapter) list.getAdapter()).getItem(0).sectionEndId;
        // The test leaves the order of the latest day's two nights open, so either may be first.
        assertTrue(first == 2 || first == 3);
        list.getChildAt(0).performClick();
        Intent details = SleepTestSupport.nextStarted(host, VipRecordDetailsActivity.class);
        assertEquals(first, details.getLongExtra("extra_section_end_id", -1));

        // September 2020 starts on a Tuesday, the third cell.
        tab.findViewById(R.id.calendar_button).performClick();
        // Cell 2 + 10 - 1 = 11 is row 1, column 4. The 10th has one night, so its details screen
        // opens directly.
        RecordTestSupport.tapCalendarCell(2 + 10 - 1);
        assertEquals(1, SleepTestSupport.nextStarted(null, VipRecordDetailsActivity.class).getLongExtra("extra_section_end_id", -1));

        tab.findViewById(R.id.calendar_button).performClick();
        // Cell 13 is row 1, column 6, the 12th. That day has two nights, so the day list opens
        // with the day's midnight as `extra_section_time`.
        RecordTestSupport.tapCalendarCell(2 + 12 - 1);
        Intent nights = SleepTestSupport.nextStarted(null, RecordActivity.class);
        assertEquals(latest, nights.getLongExtra("extra_section_time", -1));
    }

    @Test
    public void aRowsMenuDeletesALoneNight() throws InterruptedException {
        // A single night that starts at the day's midnight.
        RecordTestSupport.keepNight(1, day.getTimeInMillis(), 480, "[]");
        RecyclerView list = openTab(1);

        list.getChildAt(0).findViewById(R.id.setting_image).performClick();
        SleepTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.getString(R.string.record_fragment_delete_dlg_yes));

        // Deleting the only night empties the list, sets `isNoData`, and marks the night -4, as in
        // RecordDetailsTest.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(RecordFragment.isNoData);
        assertEquals(-4, SleepRepositoryFactory.getInstance().getSectionByEndId(1).getSectionMark());
    }

    @Test
    public void withoutVipTheCalendarIsOffered() throws InterruptedException {
        RecordTestSupport.keepNight(1, day.getTimeInMillis(), 480, "[]");
        // VIP is never set in this test, so the calendar button starts the offer.
        openTab(1);

        tab.findViewById(R.id.calendar_button).performClick();

        Intent offer = shadowOf(host).getNextStartedActivity();
        assertNotNull(offer);
        // `page_from` names the calendar of the Records tab as the source.
        assertEquals("RecordFragment_Calendar", offer.getStringExtra("page_from"));
    }

    @Test
    public void withoutRecordsTheTabOffersTheSampleReport() throws InterruptedException {
        // No nights are stored, so a count of 0 can match on the first check.
        openTab(0);

        assertTrue(RecordFragment.isNoData);
        View empty = tab.findViewById(R.id.empty_container);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        Intent sample = SleepTestSupport.nextStarted(host, VipRecordDetailsActivity.class);
        // The sample report opens the details screen with no night id.
        assertFalse(sample.hasExtra("extra_section_end_id"));
    }
}

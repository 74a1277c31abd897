/*
 * Checks the history screen's week, month and all pages against nights written straight into the
 * sample database, reading back the values each chart was given. Each test resets the app's
 * statics in setUp, then stores nights with storeNight. openTrends places RecordsHistoryFragment
 * in a bare FragmentActivity, and showPage switches pages by tapping their tabs, then polls until
 * the page's loading view is gone. The values and text helpers turn a chart's first data set, or a
 * TextView, into strings that the assertions compare. Nights must be stored before openTrends, and
 * openTrends must run before showPage, which reads the child fragments of the history field that
 * openTrends sets.
 */
package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.bean.YearData;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.vip.VipTestSupport;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.TrendDbHelper;
import com.garsatix.snore.insomnia.R;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The trends tab (week, month, all) as MainActivity hosts it, over nights stored through the
 * app's own database helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTrendsTest {
    /**
     * One hour in milliseconds; night lengths and the 8-hour goal in month() are built from it.
     */
    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;
    private Application app;
    /**
     * Set by openTrends and read by showPage, so each test must call openTrends first.
     */
    private RecordsHistoryFragment history;

    @Before
    public void setUp() throws Exception {
        app = SleepTestSupport.reset();
        // SleepTestSupport.reset does not clear TrendDbHelper, so its instance is nulled here by
        // reflection and no helper from an earlier test is reused.
        Field trend = TrendDbHelper.class.getDeclaredField("instance");
        trend.setAccessible(true);
        trend.set(null, null);
        // The pages write these static flags and the tests assert on them; starting each test at
        // false means only this test's pages can turn them true.
        HistoryWeekFragment.isSampleData = false;
        HistoryMonthFragment.isEmptyData = false;
        // VIP is on by default, and withoutVipTheSampleDataIsShown writes 0 to get the sample
        // data. commit writes synchronously, so the value is in place before any fragment reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_is_vip", 1).commit();
    }

    /**
     * Stores a finished night: its section and a loudness sample every three minutes.
     */
    private void storeNight(long id, int daysAgo, int startHour, int startMinute, long durationMs, float score) {
        // The night starts daysAgo days back at startHour:startMinute, with seconds and
        // milliseconds zeroed; storeNight(101, 3, 23, 0, 7 * HOUR, 7f) starts three days ago at
        // 23:00 and ends seven hours later.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -daysAgo);
        start.set(Calendar.HOUR_OF_DAY, startHour);
        start.set(Calendar.MINUTE, startMinute);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long from = start.getTimeInMillis();
        SampleDbHelper db = SampleDbHelper.getInstance(app);
        // The score is passed twice, once cast to int (7.5 becomes 7) and once unchanged.
        db.insertSectionFull(id, 0, 0, from, from + durationMs, -1, "", "", 0, (int) score, score,
                60, 8 * HOUR, 0, 0);
        // One sample every three minutes from the start up to, but not including, the end: a
        // 7-hour night gets 7 * 60 / 3 = 140 rows.
        for (long t = from; t < from + durationMs; t += 3 * DateUtils.MINUTE_IN_MILLIS) {
            db.insertSample(id, 30f, 50f, 40f, 1, t, 60000, 0, 30f, 0f, 0f, 0f);
        }
    }

    /**
     * Three nights in a row: 23:00 for 7 h, 23:30 for 7.5 h and 22:30 for 8 h, scored 7, 7.5 and
     * 8.
     */
    private void storeThreeNights() {
        storeNight(101, 3, 23, 0, 7 * HOUR, 7f);
        storeNight(102, 2, 23, 30, 7 * HOUR + HOUR / 2, 7.5f);
        storeNight(103, 1, 22, 30, 8 * HOUR, 8f);
    }

    /**
     * Opens the trends tab as MainActivity's pager does: the tab becomes the shown page.
     */
    private void openTrends() {
        // The fragment is hosted in a plain FragmentActivity, so MainActivity is not started.
        // setUserVisibleHint(true) marks it as the shown page, and idling the main looper runs
        // whatever that posts.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        history = new RecordsHistoryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
        history.setUserVisibleHint(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the tab's page (0 week, 1 month, 2 all) by tapping its tab, and waits for its load.
     */
    private View showPage(int index, Class<? extends Fragment> type) throws InterruptedException {
        // Selecting the tab and idling lets the pager attach the page's fragment, which is then
        // found among the child fragments by its class.
        TabLayout tabs = history.getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        for (Fragment f : history.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) page = f.getView();
        }
        View loading = page.findViewById(R.id.loading);
        // Loading finishes off the main thread, so the loop sleeps in real time and idles the
        // looper to deliver posted results. It tries up to 500 times at 10 ms, about five seconds,
        // before asserting that the loading view is GONE.
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
        return page;
    }

    /**
     * Returns the Y of each entry in the chart's first data set, in entry order.
     */
    private static List<Float> values(View page, int chartId) {
        List<Float> ys = new ArrayList<>();
        BarLineChartBase<?> chart = page.findViewById(chartId);
        for (Entry e : chart.getData().getDataSetByIndex(0).getValues()) {
            ys.add(e.getY());
        }
        return ys;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void weekShowsTheStoredNights() throws Exception {
        storeThreeNights();
        // Attaches a count of 3 for action 2 to night 103; the notes chart shows it as its second
        // total.
        NoteDbHelper.getInstance(app).saveActionCount(103, 2, 3);
        openTrends();
        View week = showPage(0, HistoryWeekFragment.class);

        assertFalse(HistoryWeekFragment.isSampleData);
        // Average of the three scores: (7 + 7.5 + 8) / 3 = 7.5.
        assertEquals("7.5", text(week, R.id.score_average));
        assertEquals("[7.0, 7.5, 8.0]", values(week, R.id.chart_duration).toString());
        // Bedtimes in hours from midnight: 23:00 is -1.0, 23:30 is -0.5 and 22:30 is -1.5.
        assertEquals("[-1.0, -0.5, -1.5]", values(week, R.id.chart_sleep_time).toString());
        // Each value is the night's length minus the 8-hour goal: 7 - 8 = -1, 7.5 - 8 = -0.5 and 8
        // - 8 = 0.
        assertEquals("[-1.0, -0.5, 0.0]", values(week, R.id.chart_debt).toString());
        // Notes: bathroom, drink, sex, dream, baby totals.
        assertEquals("[0.0, 3.0, 0.0, 0.0, 0.0]", values(week, R.id.chart_notes).toString());
    }

    @Test
    public void monthShowsTheStoredNightsInItsThirtyDays() throws Exception {
        storeThreeNights();
        openTrends();
        View month = showPage(1, HistoryMonthFragment.class);

        assertFalse(HistoryMonthFragment.isEmptyData);
        assertEquals("[7.0, 7.5, 8.0]", values(month, R.id.chart_duration).toString());
        BarLineChartBase<?> duration = month.findViewById(R.id.chart_duration);
        // The third and newest point, the night stored one day ago, has x 29.
        assertEquals(29f, duration.getData().getDataSetByIndex(0).getValues().get(2).getX(), 0f);
    }

    /**
     * A night that crosses midnight keeps its wake hour (07:00 is 7); one that starts and ends on
     * the same evening counts 24 hours lower (23:30 is -0.5), like its bedtime.
     */
    @Test
    public void monthWakeHoursFollowTheCrossDayRule() throws Exception {
        // The first two nights run from 23:00 to 07:00, so they wake at 7.0. The third runs from
        // 21:00 for 2.5 h and ends at 23:30 on the same evening, giving -0.5, with its bedtime at
        // -3.0.
        storeNight(101, 3, 23, 0, 8 * HOUR, 7f);
        storeNight(102, 2, 23, 0, 8 * HOUR, 7f);
        storeNight(103, 1, 21, 0, 2 * HOUR + HOUR / 2, 5f);
        openTrends();
        View month = showPage(1, HistoryMonthFragment.class);

        assertEquals("[7.0, 7.0, -0.5]", values(month, R.id.chart_wake_up).toString());
        assertEquals("[-1.0, -1.0, -3.0]", values(month, R.id.chart_sleep_time).toString());
    }

    @Test
    public void allShowsTheStoredMonths() throws Exception {
        storeThreeNights();
        List<YearData> months = new ArrayList<>();
        months.add(month("2024-11", "23:00", "07:00", 8 * HOUR, 7f));
        months.add(month("2024-12", "22:30", "06:30", 7 * HOUR, 8f));
        // The two month rows go straight into the trend database, beside the three nights stored
        // in the sample database.
        TrendDbHelper.getInstance(app).updateYearData(months);
        openTrends();
        showPage(0, HistoryWeekFragment.class);
        View all = showPage(2, HistoryAllFragment.class);

        // The score average is taken over the month rows: (7 + 8) / 2 = 7.5.
        assertEquals("7.5", text(all, R.id.score_average));
        assertEquals("[8.0, 7.0]", values(all, R.id.chart_duration).toString());
        // On this page bedtimes stay as clock hours (23:00 is 23.0, 22:30 is 22.5), with no shift
        // below midnight as on the week page.
        assertEquals("[23.0, 22.5]", values(all, R.id.chart_sleep_time).toString());
    }

    /**
     * Nights in this month and the two before it, backed up to the server: the page lays out the 12
     * months that end with this one, after a leading label of this month a year earlier.
     */
    @Test
    public void allLabelsTheTwelveMonthsThatEndWithTheNewest() throws Exception {
        // The server must be running, and ANDROID_ID set, before a token is requested and the
        // nights are synced.
        StubServer.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "history-trends-test");
        String token = VipTestSupport.token(app);
        storeThreeNights();
        Calendar now = Calendar.getInstance();
        for (int back = 1; back <= 2; back++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.MONTH, -back);
            day.set(Calendar.DAY_OF_MONTH, 15);
            // Whole days from now back to the 15th of the month one and two months earlier,
            // rounded, so those nights land in the two months before this one.
            int daysAgo = (int) Math.round((now.getTimeInMillis() - day.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
            storeNight(110 + back, daysAgo, 12, 0, 7 * HOUR, 7f);
        }
        // The nights are synced before the trends tab opens.
        SyncHelper.sync(app, token);
        openTrends();
        showPage(0, HistoryWeekFragment.class);
        View all = showPage(2, HistoryAllFragment.class);

        BarLineChartBase<?> chart = all.findViewById(R.id.chart_duration);
        List<? extends Entry> points = chart.getData().getDataSetByIndex(0).getValues();
        // One point for each of the three months with nights; the oldest sits at x 10 and the
        // newest at x 12.
        assertEquals(3, points.size());
        assertEquals(10f, points.get(0).getX(), 0f);
        assertEquals(12f, points.get(2).getX(), 0f);
        String[] names = app.getResources().getStringArray(R.array.month_string_array);
        int newest = now.get(Calendar.MONTH);
        ValueFormatter labels = chart.getXAxis().getValueFormatter();
        // Labels 0 and 12 both start with this month's name, and label 10 with the month ten after
        // it, modulo 12: if now is March (index 2), label 10 is January, since (2 + 10) % 12 = 0.
        assertTrue(labels.getFormattedValue(0).startsWith(names[newest]));
        assertTrue(labels.getFormattedValue(10).startsWith(names[(newest + 10) % 12]));
        assertTrue(labels.getFormattedValue(12).startsWith(names[newest]));
    }

    private static YearData month(String date, String start, String end, long duration, float score) {
        // Builds one month row with a fixed 8-hour goal.
        YearData data = new YearData();
        data.setDate(date);
        data.setSectionStart(start);
        data.setSectionEnd(end);
        data.setDuration(duration);
        data.setDurGoal(8 * HOUR);
        data.setSectionScore(score);
        return data;
    }

    /** Collects what the trend pages tell MainActivity. */
    public static class FlagListener {
        RecordsHistoryFragment.FlagPair flags;

        @Subscribe
        public void onEvent(RecordsHistoryFragment.FlagPair pair) {
            flags = pair;
        }
    }

    /**
     * Without VIP the week shows the sample week and tells MainActivity to show its preview mask;
     * the year shows the sample year.
     */
    @Test
    public void withoutVipTheSampleDataIsShown() throws Exception {
        // VIP is turned off before any page loads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_is_vip", 0).commit();
        storeThreeNights();
        FlagListener listener = new FlagListener();
        // The listener is registered before openTrends, so a pair posted while the week loads is
        // caught.
        EventBus.getDefault().register(listener);
        openTrends();
        View week = showPage(0, HistoryWeekFragment.class);

        // The sample week has 7 values, not the 3 stored nights.
        assertEquals(7, values(week, R.id.chart_duration).size());
        assertTrue(listener.flags.second);
        View all = showPage(2, HistoryAllFragment.class);
        // The sample year has 11 values.
        assertEquals(11, values(all, R.id.chart_duration).size());
    }

    /** With fewer than three usable nights the week falls back to the sample week. */
    @Test
    public void weekNeedsThreeNights() throws Exception {
        // Only two nights are stored, one short of the three the week needs.
        storeNight(101, 2, 23, 0, 7 * HOUR, 7f);
        storeNight(102, 1, 23, 0, 7 * HOUR, 7f);
        openTrends();
        View week = showPage(0, HistoryWeekFragment.class);

        assertTrue(HistoryWeekFragment.isSampleData);
        assertEquals(7, values(week, R.id.chart_duration).size());
    }
}

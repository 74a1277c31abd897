/*
 * Builds a weekly sleep-trend screen: it gathers up to seven nightly digests, turns them into
 * chart entries and axis ranges, then draws seven charts and four averages. refreshData shows the
 * loading view and hands runUpdateTask to a worker, which rebuilds every field through
 * resetFields, then loadDigests or loadFakeData, then buildChartData. A handler message then hides
 * the loader and calls refreshUi on the handler's thread. Both the worker and refreshUi lock the
 * fragment, so the charts never read fields while they are being rebuilt. When billing is
 * unavailable or fewer than three nights are stored, bundled sample data from an asset is shown in
 * preview mode.
 */
package com.evdavan.aio;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.bean.HistoryDigest;
import com.evdavan.aio.chart.LabelAxisFormatter;
import com.evdavan.aio.chart.SleepLineRenderer;
import com.evdavan.aio.vip.BillingManager;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.model.SampleDbHelper;

import app.common.ArithUtil;
import app.common.ChartUtil;
import app.common.NotificationUtils;
import app.TimeUtil;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.fragment.base.BaseFragment;
import app.threadpool.ThreadPoolUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.android.view.ViewClicks;
import util.android.widget.ToastUtils2;

public class HistoryWeekFragment extends BaseFragment {
    /**
     * Static, so every instance writes the same two flags; they are set in loadDigests and posted
     * in a FlagPair when message 1 arrives.
     */
    public static boolean isSampleData;
    public static boolean isPreviewMode;
    private TextView scoreAverageText;
    private TextView durationAverageText;
    private TextView sleepTimeAverageText;
    private TextView wakeUpAverageText;
    private View loadingView;
    private LineChart wakeUpChart;
    private LineChart sleepTimeChart;
    private LineChart debtChart;
    private BarChart goalChart;
    private BarChart notesChart;
    private BarChart durationChart;
    private BarChart regularityChart;
    private View chartNotesContainer;
    /**
     * Nights for the current week. buildChartData sorts it by start time, and each night's index
     * becomes its x position on every per-night chart.
     */
    private List<HistoryDigest> digests;
    /**
     * One x-axis label per digest, built in the same order as the entries, so label i names the
     * night plotted at x = i.
     */
    private List<String> dateLabels;
    private List<String> regularityLabels;
    private List<String> sleepTimeLabels;
    private List<String> wakeUpLabels;
    /**
     * One Calendar reused for every date conversion in loadDigests and buildChartData, so each
     * step re-sets the time before reading fields.
     */
    private Calendar calendar;
    private List<BarEntry> durationEntries;
    private List<BarEntry> regularityEntries;
    private List<Entry> sleepTimeEntries;
    private List<Entry> wakeUpEntries;
    private List<Entry> debtEntries;
    private List<BarEntry> goalEntries;
    private List<Entry> fallAsleepEntries;
    private List<BarEntry> notesEntries;

    /**
     * Set to false in buildChartData when all five note totals are zero, which hides the notes
     * chart container.
     */
    private boolean hasNoteData = true;
    private double averageScore;
    private double averageDuration;
    private double averageSleepTime;
    private double averageWakeUpTime;
    /**
     * Signed hour bounds for the regularity axis, where a sleep start before midnight counts as a
     * negative hour, for example 23:00 becomes -1. Set before buildChartData runs, because that
     * method subtracts minHour from each bar.
     */
    private int minHour;
    private int maxHour;
    private float minDebt;
    private float maxDebt;
    private long maxNoteCount;
    /**
     * Largest night duration in hours; initDurationChart uses it to choose whole-hour axis steps
     * below six hours.
     */
    private float maxDuration;
    private float maxFallAsleep;
    private String[] weekNames;
    /**
     * Icons for the five note kinds. Their order (bath, drink, sex, dream, baby) must match the x
     * order of notesEntries built in buildChartData.
     */
    private List<Drawable> noteIcons;
    /**
     * Signed hour bounds for the sleep-time and wake-up line charts. resetFields starts them at 24
     * and -24, so the first night replaces both values.
     */
    private int minSleepHour;
    private int maxSleepHour;
    private int minWakeHour;
    private int maxWakeHour;

    /**
     * Handler() with no looper argument binds to the looper of the thread that builds the
     * fragment. Message 0 shows the loading view. Message 1 is sent from the worker once loading
     * ends, whether or not it succeeded.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                loadingView.setVisibility(View.VISIBLE);
            } else if (msg.what == 1) {
                // Publishes whether sample or preview data is showing before the charts are
                // redrawn.
                EventBus.getDefault().post(new RecordsHistoryFragment.FlagPair(isSampleData, isPreviewMode));
                loadingView.setVisibility(View.GONE);
                // Same monitor as runUpdateTask, so refreshUi waits while a reload is still
                // rewriting the lists and bounds.
                synchronized (HistoryWeekFragment.this) {
                    refreshUi();
                }
            }
        }
    };

    private final ViewClicks.Consumer<View> clickConsumer = view -> {
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(BillingManager.TAG, "onSharedPreferenceChanged, key = " + key);
            // Only this key triggers a reload, so loadDigests runs its billing check again and
            // picks stored data or preview data.
            if ("key_int_is_vip".equals(key)) {
                refreshData();
            }
        }
    };

    /**
     * Puts every list and bound back to its starting value before a reload. Minimums start high
     * and maximums start low, so the first night sets them. maxHour starts at 0, so the regularity
     * top never falls below hour 0 before the +1 in loadDigests. maxDebt starts at 0 and minDebt
     * at 24, so the debt axis always keeps 0 inside its range.
     */
    private void resetFields() {
        digests = new ArrayList<>();
        dateLabels = new ArrayList<>();
        regularityLabels = new ArrayList<>();
        sleepTimeLabels = new ArrayList<>();
        wakeUpLabels = new ArrayList<>();
        durationEntries = new ArrayList<>();
        regularityEntries = new ArrayList<>();
        sleepTimeEntries = new ArrayList<>();
        wakeUpEntries = new ArrayList<>();
        debtEntries = new ArrayList<>();
        goalEntries = new ArrayList<>();
        fallAsleepEntries = new ArrayList<>();
        notesEntries = new ArrayList<>();
        hasNoteData = true;
        calendar = Calendar.getInstance();
        minHour = 24;
        maxHour = 0;
        minDebt = 24;
        maxDebt = 0;
        maxNoteCount = 0;
        maxDuration = 0;
        maxFallAsleep = 0;

        // Starts at 24 and -24 rather than 24 and 0, because sleep hours before midnight are
        // stored as negative values.
        minSleepHour = 24;
        maxSleepHour = -24;
        minWakeHour = 24;
        maxWakeHour = -24;
    }


    /**
     * Registers with EventBus and the preference listener here; onDestroyView removes both, so
     * these two calls stay paired with it.
     */
    @Override
    protected void initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(preferenceListener);

        weekNames = getContext().getResources().getStringArray(R.array.weeks_string_array);
        noteIcons = new ArrayList<>();
        // Loaded in the same order as the note totals are added in buildChartData, which places
        // each icon under its bar.
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_bathroom));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_drink));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_sex));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_dream));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_baby));
        findViews();
    }

    /**
     * The first time the page becomes visible, it loads the data that the charts need.
     */
    @Override
    public void onFirstUserVisible() {
        refreshData();
    }

    @Override
    public void onUserVisible(boolean isResume) {
        super.onUserVisible(isResume);
        // Logs the page-view event only when both this page and RecordsHistoryFragment are
        // resumed. The event name depends on whether billing is available.
        if (isResume && RecordsHistoryFragment.isResumed) {
            if (VipActivity.isBillingAvailable(getContext())) {
                FirebaseUtil.logEvent(getContext(), "trend_week_pgshow_pro");
            } else {
                FirebaseUtil.logEvent(getContext(), "trend_week_pgshow_free");
            }
        }
    }

    @Subscribe
    public void onEventMainThread(RecordsHistoryFragment.CurrentPageEvent event) {
        // Only page index 0 logs the week page-view event, with the same pro/free split as
        // onUserVisible.
        if (event.page == 0) {
            if (VipActivity.isBillingAvailable(getContext())) {
                FirebaseUtil.logEvent(getContext(), "trend_week_pgshow_pro");
            } else {
                FirebaseUtil.logEvent(getContext(), "trend_week_pgshow_free");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Drops any pending show or hide messages, so refreshUi does not run against views that
        // have been torn down.
        handler.removeCallbacksAndMessages(null);
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Any EmptyMarker event starts a full reload of the week.
     */
    @Subscribe
    public void onEventMainThread(RecordsHistoryFragment.EmptyMarker event) {
        Log.i("HistoryWeekFragment", "WEEK::onEventMainThread, UpdateEvent");
        refreshData();
    }

    /**
     * The loading view is shown through the handler first, then loading moves off the calling
     * thread under the "HistoryWeekFragment" tag.
     */
    private void refreshData() {
        handler.obtainMessage(0).sendToTarget();
        ThreadPoolUtil.executeSingleThread("HistoryWeekFragment", () -> runUpdateTask());
    }

    /**
     * Runs on the worker thread. Any Throwable is only logged, and the finally block always sends
     * message 1, so the loading view is hidden even after a failure.
     */
    private void runUpdateTask() {
        try {
            // Holds the fragment monitor while every field is reset and refilled, the same monitor
            // refreshUi takes on the handler side.
            synchronized (this) {
                loadDigests();
            }
        } catch (Throwable e) {
            LogUtil.logDebug("dev", "UpdateTask -- " + e.toString());
        } finally {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Turns the digests into all chart entries, axis bounds and averages in one pass. It needs
     * minHour already set by loadDigests or loadFakeData. It does nothing on an empty list, which
     * leaves the fields as resetFields set them.
     */
    private void buildChartData() {
        if (digests != null && digests.size() > 0) {
            // Sorts oldest first, so index i runs left to right in time across every chart.
            Collections.sort(digests, (d1, d2) -> d1.sectionStartDate < d2.sectionStartDate ? -1 : 1);

            long totalDuration = 0;
            float totalScore = 0;
            long totalBathNoteCount = 0;
            long totalDrinkNoteCount = 0;
            long totalSexNoteCount = 0;
            long totalDreamNoteCount = 0;
            long totalBabyNoteCount = 0;
            long sleepTimeTotal = 0;
            long wakeUpTimeTotal = 0;

            for (int i = 0; i < digests.size(); i++) {
                HistoryDigest data = digests.get(i);
                totalScore += data.score;
                totalDuration += data.duration;
                totalBathNoteCount += data.noteBathCount;
                totalDrinkNoteCount += data.noteDrinkCount;
                totalSexNoteCount += data.noteSexCount;
                totalDreamNoteCount += data.noteDreamCount;
                totalBabyNoteCount += data.noteBabyCount;

                // maxNoteCount keeps the largest running total seen; it becomes the top of the
                // notes-chart axis.
                maxNoteCount = Math.max(maxNoteCount, totalBathNoteCount);
                maxNoteCount = Math.max(maxNoteCount, totalDrinkNoteCount);
                maxNoteCount = Math.max(maxNoteCount, totalSexNoteCount);
                maxNoteCount = Math.max(maxNoteCount, totalDreamNoteCount);
                maxNoteCount = Math.max(maxNoteCount, totalBabyNoteCount);

                // For a night that began after midnight, the start is moved back a day, so the
                // weekday and date label name the evening the night belongs to. For example, a
                // 01:30 Tuesday start is labelled Monday.
                final long startTime = data.isAfterMidnight ? data.sectionStartDate - DateUtils.DAY_IN_MILLIS : data.sectionStartDate;
                calendar.setTimeInMillis(startTime);
                int day = calendar.get(Calendar.DAY_OF_WEEK);

                int sleepTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int sleepTimeMinute = calendar.get(Calendar.MINUTE);
                // Puts the sleep clock time on today's date, and times before noon move to
                // tomorrow, so the average follows the night. For example, 23:00 and 01:00 become
                // today 23:00 and tomorrow 01:00, which average to 00:00 rather than 12:00.
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, sleepTimeHour);
                calendar.set(Calendar.MINUTE, sleepTimeMinute);
                if (sleepTimeHour < 12) {
                    calendar.add(Calendar.DATE, 1);
                }
                sleepTimeTotal += calendar.getTimeInMillis();

                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes weekNames from
                // 0.
                dateLabels.add(weekNames[day - 1] + "\n\n" + SleepFragment.dayMonthFormat.format(startTime));
                float durationY = data.duration / (float) DateUtils.HOUR_IN_MILLIS;
                maxDuration = Math.max(maxDuration, durationY);

                // The wake-up clock time is read from the section end. Like the sleep time, it is
                // then placed on today's date, but without the next-day shift.
                calendar.setTimeInMillis(data.sectionEndDate);
                float sleepTimeY = sleepTimeHour + sleepTimeMinute / 60.0f;
                int wakeUpTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int wakeUpTimeMinute = calendar.get(Calendar.MINUTE);
                calendar.setTimeInMillis(data.sectionEndDate);

                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, wakeUpTimeHour);
                calendar.set(Calendar.MINUTE, wakeUpTimeMinute);
                wakeUpTimeTotal += calendar.getTimeInMillis();

                // The bar carries the section id, which the debug value-selected listener in
                // findViews shows.
                BarEntry durationEntry = new BarEntry(i, durationY);
                durationEntry.sectionId = data.sectionId;

                // From here durationY is reused in turn for the wake-up hour, the sleep debt and
                // the goal ratio.
                durationY = wakeUpTimeHour + wakeUpTimeMinute / 60.0f;
                // sleep started before midnight is shifted to a negative hour of the wake-up day
                float[] regularityYValues = new float[]{data.isAfterMidnight ? sleepTimeY - minHour : (sleepTimeY - 24) - minHour, (data.duration / (float) DateUtils.HOUR_IN_MILLIS)};
                // Stacked values: the first is the distance from the axis bottom (minHour), the
                // second is the sleep length in hours, so the visible segment floats. For example,
                // with minHour -2, a 23:30 start gives -0.5 - (-2) = 1.5, and a 7-hour night
                // covers 1.5 to 8.5.
                BarEntry regularityEntry = new BarEntry(i, regularityYValues, true);
                regularityEntry.sectionId = data.sectionId;

                // Whole signed hours only; the minutes are covered later by adding 1 to
                // maxSleepHour.
                minSleepHour = Math.min(minSleepHour, data.isAfterMidnight ? sleepTimeHour : sleepTimeHour - 24);
                maxSleepHour = Math.max(maxSleepHour, data.isAfterMidnight ? sleepTimeHour : sleepTimeHour - 24);
                // Plotted in signed decimal hours, so 23:30 before midnight is -0.5 and 00:30 is
                // 0.5, which keeps the line continuous across midnight.
                Entry sleepTimeEntry = new Entry(i, data.isAfterMidnight ? sleepTimeY : sleepTimeY - 24);
                // A night that starts and ends on the same calendar day without crossing midnight
                // has its wake time shifted below zero, to match the signed sleep-time scale.
                if (TimeUtil.isSameDay(data.sectionStartDate, data.sectionEndDate, TimeZone.getDefault())
                        && !data.isAfterMidnight) {
                    wakeUpTimeHour -= 24;
                    durationY -= 24;
                }
                minWakeHour = (int) Math.min(minWakeHour, wakeUpTimeHour);
                maxWakeHour = (int) Math.max(maxWakeHour, wakeUpTimeHour);
                Entry wakeUpTimeEntry = new Entry(i, durationY);

                // Sleep debt in hours: the actual duration minus the goal, negative when the night
                // fell short. For example, 6.5 h against an 8 h goal gives -1.5.
                durationY = (data.duration - data.goalDuration) * 1.0f / DateUtils.HOUR_IN_MILLIS;
                minDebt = Math.min(minDebt, durationY);
                maxDebt = Math.max(maxDebt, durationY);
                Entry debtEntry = new Entry(i, durationY);

                // The share of the goal reached, capped at 1.2 to match the goal-chart axis top. A
                // goalDuration of 0 gives Infinity in float division, which the cap turns into
                // 1.2, or NaN when the duration is also 0.
                durationY = data.duration * 1.0f / data.goalDuration;
                durationY = durationY > 1.2F ? 1.2F : durationY;
                BarEntry goalDurationEntry = new BarEntry(i, durationY);

                durationEntries.add(durationEntry);
                regularityEntries.add(regularityEntry);
                sleepTimeEntries.add(sleepTimeEntry);
                wakeUpEntries.add(wakeUpTimeEntry);
                debtEntries.add(debtEntry);
                goalEntries.add(goalDurationEntry);

                // A value of -1 is replaced with 4 minutes, and the change is written back into
                // the digest itself.
                if (data.fallAsleepDuration == -1) {
                    data.fallAsleepDuration = 4 * 60 * 1000L;
                }
                float fallAsleepY = data.fallAsleepDuration / 60000F;
                LogUtil.logVerbose("HistoryWeekFragment", "FAS::getChartData, data.fallAsleepDuration = " + data.fallAsleepDuration);
                maxFallAsleep = Math.max(maxFallAsleep, fallAsleepY);
                fallAsleepEntries.add(new Entry(i, fallAsleepY));
                LogUtil.logVerbose("HistoryWeekFragment", "FAS::getChartData, y = " + fallAsleepY);
            }

            // Raises each top by one hour, so a last value such as 7.75 still falls inside an axis
            // whose bound was taken from hour 7.
            maxSleepHour += 1;
            maxWakeHour += 1;

            // x positions 0–4 hold the bath, drink, sex, dream and baby totals for the whole week,
            // in the order of noteIcons.
            notesEntries.add(new BarEntry(0, totalBathNoteCount));
            notesEntries.add(new BarEntry(1, totalDrinkNoteCount));
            notesEntries.add(new BarEntry(2, totalSexNoteCount));
            notesEntries.add(new BarEntry(3, totalDreamNoteCount));
            notesEntries.add(new BarEntry(4, totalBabyNoteCount));
            // When every total is zero, initNotesChart hides the notes section instead of drawing
            // five empty bars.
            if (totalBathNoteCount == 0
                    && totalDrinkNoteCount == 0
                    && totalSexNoteCount == 0
                    && totalDreamNoteCount == 0
                    && totalBabyNoteCount == 0) {
                hasNoteData = false;
            }

            // The score is averaged to one decimal place. The duration, sleep and wake averages
            // are in milliseconds, and the last two are epoch times that refreshUi formats as
            // clock times.
            averageScore = ArithUtil.divideWithScale(totalScore, digests.size(), 1);
            averageDuration = ArithUtil.divide2(totalDuration, digests.size());
            averageSleepTime = ArithUtil.divide2(sleepTimeTotal, digests.size());
            averageWakeUpTime = ArithUtil.divide2(wakeUpTimeTotal, digests.size());
        }
    }

    /**
     * Picks the data source and fills the fields. Without billing it loads preview sample data.
     * With no stored section, or fewer than three nights found, it uses sample data with both
     * flags set. Otherwise it uses up to seven stored nights, then builds the chart data. It
     * leaves the fields untouched when the fragment is detached.
     */
    private void loadDigests() {
        if (getContext() == null) return;
        if (!isAdded()) return;
        if (!VipActivity.isBillingAvailable(getContext())) {
            isSampleData = false;
            isPreviewMode = true;
            resetFields();
            loadFakeData();
            return;
        }
        isSampleData = false;
        isPreviewMode = false;
        resetFields();
        // last[0] is the start date used to probe for nights. The loop below also compares the
        // probed day with last[1].
        long[] last = SampleDbHelper.getInstance(getContext()).queryLastSectionStartTime(System.currentTimeMillis());
        if (null == last) {
            isSampleData = true;
            isPreviewMode = true;
            loadFakeData();
            return;
        }
        // Probes one calendar day at a time going back from last[0]: offsets 0, -1, -2 and so on.
        // It stops at seven digests, or once the probed day is more than 24 hours before last[1].
        // If last[1] equals last[0], offsets 0, -1 and -2 are probed, because the test is strictly
        // greater than 24 hours.
        int interval = 0;
        while (true) {
            calendar.setTimeInMillis(last[0]);
            calendar.add(Calendar.DATE, interval);
            HistoryDigest historyDigest = SampleDbHelper.getInstance(getContext()).querySectionDigest(calendar.getTimeInMillis());
            Log.i("HistoryWeekFragment", "WEEK::initData, historyDigest = " + historyDigest);

            if (historyDigest != null) {
                digests.add(historyDigest);
                Calendar calendarTmp = Calendar.getInstance();
                calendarTmp.setTimeInMillis(historyDigest.sectionStartDate);
                int startSleepTime = calendarTmp.get(Calendar.HOUR_OF_DAY);
                calendarTmp.setTimeInMillis(historyDigest.sectionEndDate);
                int endWakeUpTime = calendarTmp.get(Calendar.HOUR_OF_DAY);

                // Sleep that starts before midnight counts as a negative hour, for example 22:xx
                // becomes -2, so minHour can go below zero.
                minHour = Math.min(minHour, historyDigest.isAfterMidnight ? startSleepTime : startSleepTime - 24);
                // For a start and end on the same day, end-24 is always a candidate; the unshifted
                // end hour counts only when the night began after midnight. Nights that span two
                // days use the end hour as is.
                if (TimeUtil.isSameDay(historyDigest.sectionStartDate, historyDigest.sectionEndDate, TimeZone.getDefault())) {
                    maxHour = Math.max(maxHour, endWakeUpTime - 24);
                    maxHour = historyDigest.isAfterMidnight ? Math.max(maxHour, endWakeUpTime) : maxHour;
                } else {
                    maxHour = Math.max(maxHour, endWakeUpTime);
                }
                Log.i("HistoryWeekFragment", "WEEK::initData, endHour, mMinHour, mMaxHour = " + endWakeUpTime + ", " + minHour + ", " + maxHour);
            }

            interval--;
            if (digests.size() >= 7 || last[1] - calendar.getTimeInMillis() > 24 * 60 * 60 * 1000) {
                break;
            }
        }
        // Fewer than three nights are replaced entirely by sample data. resetFields clears the
        // partial lists and bounds first, because loadFakeData adds to them.
        if (digests.size() < 3) {
            isSampleData = true;
            isPreviewMode = true;
            resetFields();
            loadFakeData();
            return;
        }
        // Adds an hour so a wake-up at 7:40 still lies below the axis top, since maxHour holds
        // whole hours only.
        maxHour = maxHour + 1;
        buildChartData();
    }

    /**
     * Draws the sleep-debt line. The y range is padded by 2 hours on each side, and labels fall
     * every 2 hours. Any exception is only printed, so a failure leaves just this chart unset.
     */
    private void initDebtChart() {
        try {
            // SleepLineRenderer receives these two colours and a boundary of 0 below.
            int[] debtLineGradientColors = new int[]{Color.parseColor("#4ED1EF"), Color.parseColor("#FFB281")};
            float[] gradientBoundary = new float[]{0F};
            ChartUtil.setupLineChart(debtChart, dateLabels);
            AxisBase xAxis = debtChart.getXAxis();
            // Half a slot of padding on each side keeps the first and last points off the chart
            // edges.
            xAxis.setAxisMinimum(-0.5F);
            xAxis.setAxisMaximum(dateLabels.size() - 1 + 0.5F);
            // Pads the rounded extremes by 2 hours and makes the span even, so labels land every 2
            // hours. For example, minDebt -1.3 and maxDebt 0.6 give min -3 and max 3, a span of 6,
            // and 4 labels: -3, -1, 1, 3.
            int min = Math.round(minDebt) - 2;
            int max = Math.round(maxDebt) + 2;
            max += (max - min) % 2 == 0 ? 0 : 1;
            YAxis leftAxis = debtChart.getAxisLeft();
            leftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return (int) value + "h";
                }
            });

            leftAxis.setAxisMinimum(min);
            leftAxis.setAxisMaximum(max);
            leftAxis.setLabelCount((max - min) / 2 + 1, true);
            leftAxis.setDrawZeroLine(false);
            // Draws a horizontal limit line at 0, which separates surplus from debt.
            ChartUtil.addLimitLine(debtChart, 0, "", Color.parseColor("#1A979797"), true);
            SleepLineRenderer renderer = new SleepLineRenderer(debtChart, debtChart.getAnimator(), debtChart.getViewPortHandler());
            renderer.setGradient(true, gradientBoundary, debtLineGradientColors);
            debtChart.setRenderer(renderer);
            ChartUtil.setLineData(debtChart, debtEntries, LineDataSet.Mode.CUBIC_BEZIER, getResources().getDrawable(R.drawable.line_gradient_bg_shape));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initDurationChart() {
        try {
            ChartUtil.setupBarChart(durationChart, dateLabels);
            ((BarChartRenderer) durationChart.getRenderer()).setBarCornerRadius(100f);
            AxisBase internalLeftAxis = durationChart.getAxisLeft();
            // Below six hours, the axis top becomes the duration rounded up, with one label per
            // hour including 0. For example, 4.5 h gives a top of 5 and 6 labels (0 to 5); exactly
            // 4.0 h gives a top of 4 and 5 labels.
            if (maxDuration < 6.0F) {
                int top = (int) maxDuration;
                top += maxDuration > (int) maxDuration ? 1 : 0;
                internalLeftAxis.setAxisMaximum(top);
                int labelCount = (int) maxDuration;
                labelCount += maxDuration > (int) maxDuration ? 2 : 1;
                internalLeftAxis.setLabelCount(labelCount, true);
            } else {
                // Six hours or more lets the chart library choose the top and the labels.
                internalLeftAxis.resetAxisMaximum();
            }
            internalLeftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return (int) value + "h";
                }
            });

            ChartUtil.setBarDataAnimated(durationChart, durationEntries, Color.parseColor("#A19BDD"), Color.parseColor("#4B73F4"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bundled history_fake_data.json asset into digests with Gson. It then computes
     * minHour and maxHour in the same way as loadDigests and builds the chart data. Callers run
     * resetFields first, because the bounds and entry lists are only extended here. Any failure is
     * logged, and the fields keep whatever was set before it.
     */
    private void loadFakeData() {
        try {
            StringBuilder builder = new StringBuilder();
            InputStream inputStream = getContext().getResources().getAssets().open("history_fake_data.json");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
            String json = builder.toString();
            digests = new Gson().fromJson(json, new TypeToken<List<HistoryDigest>>() {
            }.getType());
            // Mirrors the min/max hour rules in loadDigests. Keep the two in step, or the
            // regularity bars for sample and real data will fall on different scales.
            for (HistoryDigest data : digests) {
                Calendar calendarTmp = Calendar.getInstance();
                calendarTmp.setTimeInMillis(data.sectionStartDate);
                int startSleepTime = calendarTmp.get(Calendar.HOUR_OF_DAY);
                calendarTmp.setTimeInMillis(data.sectionEndDate);
                int endWakeUpTime = calendarTmp.get(Calendar.HOUR_OF_DAY);

                minHour = Math.min(minHour, data.isAfterMidnight ? startSleepTime : startSleepTime - 24);
                if (TimeUtil.isSameDay(data.sectionStartDate, data.sectionEndDate, TimeZone.getDefault())) {
                    maxHour = Math.max(maxHour, endWakeUpTime - 24);
                    maxHour = data.isAfterMidnight ? Math.max(maxHour, endWakeUpTime) : maxHour;
                } else {
                    maxHour = Math.max(maxHour, endWakeUpTime);
                }
            }
            maxHour = maxHour + 1;
            buildChartData();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.logDebug("dev", "initFakeData e = " + e);
        }
    }

    /**
     * The goal axis is fixed at 0 to 1.2. Seven labels give steps of 0.2, shown as 0% to 120%. The
     * top label is hidden, so 120% is not printed. This method has no try block of its own, so an
     * exception here ends the rest of refreshUi.
     */
    private void initGoalChart() {
        ChartUtil.setupBarChart(goalChart, dateLabels);
        ((BarChartRenderer) goalChart.getRenderer()).setBarCornerRadius(100f);
        YAxis leftAxis = goalChart.getAxisLeft();
        leftAxis.setAxisMinimum(0F);
        leftAxis.setAxisMaximum(1.2F);
        leftAxis.setLabelCount(7, true);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return (int) (value * 100) + "%";
            }
        });
        ChartUtil.setBarDataAnimated(goalChart, goalEntries, Color.parseColor("#A19BDD"), Color.parseColor("#4B73F4"), true);
    }

    /**
     * Sizes the y axis to the largest note total. Below 6 there is one label per count. Otherwise
     * it steps by 2 with the top rounded up to even, and by 3 when that would need more than 14
     * labels.
     */
    private void initNotesChart() {
        if (!hasNoteData) {
            chartNotesContainer.setVisibility(View.GONE);
            return;
        }
        chartNotesContainer.setVisibility(View.VISIBLE);

        ChartUtil.setupBarChart(notesChart, null);
        ((BarChartRenderer) notesChart.getRenderer()).setBarCornerRadius(100f);

        // For example, max 7 gives offset 1, top 8 and 5 labels (0, 2, 4, 6, 8). Max 31 would need
        // 17 labels at step 2, so it switches to step 3 with offset 2, top 33 and 12 labels.
        int max = (int) maxNoteCount;
        int offset = max % 2 == 0 ? 0 : 2 - max % 2;
        int labelCount = (max + offset) / 2 + 1;
        if (max < 6) {
            offset = 0;
            labelCount = max + 1;
        } else if (labelCount > 14) {
            offset = max % 3 == 0 ? 0 : 3 - max % 3;
            labelCount = (max + offset) / 3 + 1;
        }

        AxisBase leftAxis = notesChart.getAxisLeft();
        leftAxis.setAxisMinimum(0);
        leftAxis.setAxisMaximum(max + offset);
        leftAxis.setGranularity(1.0F);
        leftAxis.setLabelCount(labelCount, true);

        // The x axis shows the five note icons in place of text labels. The extra bottom offset
        // leaves room to draw them.
        notesChart.getXAxis().setLabelIcons(noteIcons);
        notesChart.setExtraBottomOffset(32);

        ChartUtil.setBarDataAnimated(notesChart, notesEntries, Color.parseColor("#A19BDD"), Color.parseColor("#4B73F4"), true);
    }

    /**
     * Draws floating bars whose y axis runs from 0 (minHour) to maxHour - minHour, rounded up to a
     * step of 2 or 3. Each whole hour gets a clock-time label. Any exception is only printed.
     */
    private void initRegularityChart() {
        try {
            ChartUtil.setupBarChart(regularityChart, dateLabels);
            ((BarChartRenderer) regularityChart.getRenderer()).setBarCornerRadius(100f);

            ((BarChartRenderer) regularityChart.getRenderer()).setFloatingBars(true);
            // For example, minHour -2 and maxHour 7 give max 9, offset 1, a top of 10 and 6 labels
            // at step 2. A span of exactly 2 gets an extra label, so each of its three hours is
            // labelled.
            int max = maxHour - minHour;
            int offset = max % 2 == 0 ? 0 : 2 - max % 2;
            int labelCount = (max + offset) / 2 + 1;
            if (labelCount > 14) {
                offset = max % 3 == 0 ? 0 : 3 - max % 3;
                labelCount = (max + offset) / 3 + 1;
            }

            AxisBase leftAxis = regularityChart.getAxisLeft();
            leftAxis.setAxisMinimum(0);
            Log.i("HistoryWeekFragment", "WEEK::initRegularityChart, dur, offset = " + max + ", " + offset);
            leftAxis.setAxisMaximum(max + offset);
            leftAxis.setGranularity(1.0F);
            leftAxis.setLabelCount(max == 2 ? labelCount + 1 : labelCount, true);

            // The pattern "00.00" with ':' as the decimal separator turns 22 into "22:00". A value
            // of 23.59 prints as "23:59" and 0.01 as "00:01", which is how hours of 24 and above,
            // or -24 and below, are shown.
            DecimalFormat decimalFormat = new DecimalFormat("00.00");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator(':');
            decimalFormat.setDecimalFormatSymbols(symbols);
            // Builds one label per whole signed hour from minHour to the axis top. Negative hours
            // wrap to the evening, so -2 becomes "22:00".
            for (int i = minHour; i <= maxHour + offset; i++) {
                double value = i;
                if (i <= -24) {
                    value = 0.01;
                } else if (i < 0) {
                    value = 24 + i;
                } else if (i >= 24) {
                    value = 23.59;
                }
                regularityLabels.add(decimalFormat.format(value));
            }

            if (regularityLabels.size() > 0) {
                // The formatter receives 0 here, where the sleep and wake-up charts pass their
                // axis minimum. This axis starts at 0 because the bars are already shifted by
                // minHour.
                leftAxis.setValueFormatter(new LabelAxisFormatter(regularityLabels, 0));
            }

            ChartUtil.setBarDataAnimated(regularityChart, regularityEntries, Color.parseColor("#57A3FF"), Color.parseColor("#89C6A6"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plots signed sleep-start hours on a y axis from minSleepHour to maxSleepHour plus the
     * rounding offset. It uses the same step and label rules as the regularity chart, but the axis
     * starts at the signed minimum itself.
     */
    private void initSleepTimeChart() {
        try {
            ChartUtil.setupLineChart(sleepTimeChart, dateLabels);
            AxisBase xAxis = sleepTimeChart.getXAxis();
            xAxis.setAxisMinimum(-0.5F);
            xAxis.setAxisMaximum(dateLabels.size() - 1 + 0.5F);

            AxisBase leftAxis = sleepTimeChart.getAxisLeft();
            leftAxis.setAxisMinimum(minSleepHour);
            int max = maxSleepHour - minSleepHour;
            int offset = max % 2 == 0 ? 0 : 2 - max % 2;
            int labelCount = (max + offset) / 2 + 1;
            if (labelCount > 14) {
                offset = max % 3 == 0 ? 0 : 3 - max % 3;
                labelCount = (max + offset) / 3 + 1;
            }
            leftAxis.setAxisMaximum(maxSleepHour + offset);
            leftAxis.setGranularity(1.0F);
            leftAxis.setLabelCount(max == 2 ? labelCount + 1 : labelCount, true);

            DecimalFormat decimalFormat = new DecimalFormat("00.00");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator(':');
            decimalFormat.setDecimalFormatSymbols(symbols);
            for (int i = minSleepHour; i <= maxSleepHour + offset; i++) {
                double value = i;
                if (i <= -24) {
                    value = 0.01;
                } else if (i < 0) {
                    value = 24 + i;
                } else if (i >= 24) {
                    value = 23.59;
                }
                sleepTimeLabels.add(decimalFormat.format(value));
            }

            if (sleepTimeLabels.size() > 0) {
                // Label i belongs to hour minSleepHour + i, which is why the axis minimum is
                // passed along with the labels.
                leftAxis.setValueFormatter(new LabelAxisFormatter(sleepTimeLabels, minSleepHour));
            }
            ChartUtil.setLineData(sleepTimeChart, sleepTimeEntries, LineDataSet.Mode.LINEAR, getResources().getDrawable(R.drawable.line_gradient_bg_shape));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        loadingView = findView(R.id.loading);
        chartNotesContainer = findView(R.id.chart_notes_container);

        scoreAverageText = (TextView) findView(R.id.score_average);
        durationAverageText = (TextView) findView(R.id.duration_average);
        sleepTimeAverageText = (TextView) findView(R.id.sleep_time_average);
        wakeUpAverageText = (TextView) findView(R.id.wake_up_average);

        durationChart = (BarChart) findView(R.id.chart_duration);
        regularityChart = (BarChart) findView(R.id.chart_regularity);

        // Debug builds only: tapping a duration bar logs and toasts the section id stored on it in
        // buildChartData.
        if (App.isDebug) {
            durationChart.setHighlightFullBarEnabled(false);
            durationChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight highlight) {
                    Log.i("HistoryWeekFragment", "onValueSelected, mSectionId = " + e.sectionId);
                    ToastUtils2.showShortToast(getContext(), "mSectionId = " + e.sectionId);
                }

                @Override
                public void onNothingSelected() {
                    Log.i("HistoryWeekFragment", "onNothingSelected");
                }
            });
        }

        sleepTimeChart = (LineChart) findView(R.id.chart_sleep_time);
        wakeUpChart = (LineChart) findView(R.id.chart_wake_up);

        debtChart = (LineChart) findView(R.id.chart_debt);
        goalChart = (BarChart) findView(R.id.chart_goal);
        notesChart = (BarChart) findView(R.id.chart_notes);
    }

    /**
     * Plots wake-up times on a signed-hour axis. The rules for the step, the offset, the extra
     * label for a 2-hour span and the clock labels are the same as in initSleepTimeChart.
     */
    private void initWakeUpChart() {
        try {
            ChartUtil.setupLineChart(wakeUpChart, dateLabels);
            AxisBase xAxis = wakeUpChart.getXAxis();
            xAxis.setAxisMinimum(-0.5F);
            xAxis.setAxisMaximum(dateLabels.size() - 1 + 0.5F);

            // For example, wake hours 6 to 8 give maxWakeHour 9 after the +1. The span is 3, so
            // the offset is 1, the top is 10, and there are 3 labels (6, 8, 10). The label list
            // holds 5 entries, for hours 6 to 10.
            int max = maxWakeHour - minWakeHour;
            int offset = max % 2 == 0 ? 0 : 2 - max % 2;
            int labelCount = (max + offset) / 2 + 1;
            if (labelCount > 14) {
                offset = max % 3 == 0 ? 0 : 3 - max % 3;
                labelCount = (max + offset) / 3 + 1;
            }
            AxisBase leftAxis = wakeUpChart.getAxisLeft();
            leftAxis.setAxisMinimum(minWakeHour);
            leftAxis.setAxisMaximum(maxWakeHour + offset);
            leftAxis.setGranularity(1.0F);
            leftAxis.setLabelCount(max == 2 ? labelCount + 1 : labelCount, true);

            DecimalFormat decimalFormat = new DecimalFormat("00.00");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator(':');
            decimalFormat.setDecimalFormatSymbols(symbols);
            for (int i = minWakeHour; i <= maxWakeHour + offset; i++) {
                double value = i;
                if (i <= -24) {
                    value = 0.01;
                } else if (i < 0) {
                    value = 24 + i;
                } else if (i >= 24) {
                    value = 23.59;
                }
                wakeUpLabels.add(decimalFormat.format(value));
            }
            if (wakeUpLabels.size() > 0) {
                leftAxis.setValueFormatter(new LabelAxisFormatter(wakeUpLabels, minWakeHour));
            }
            ChartUtil.setLineData(wakeUpChart, wakeUpEntries, LineDataSet.Mode.LINEAR, getResources().getDrawable(R.drawable.line_gradient_bg_shape));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_history_week;
    }

    /**
     * Runs on the handler thread while holding the fragment monitor. It fills the four averages,
     * then sets up each chart in turn. An exception that escapes a chart method (only goal and
     * notes have no try block) skips the charts after it.
     */
    private void refreshUi() {
        try {
            // The reload may finish after the fragment is detached, and then there is no context
            // for resources or text.
            if (getContext() == null) return;
            if (!isAdded()) return;
            scoreAverageText.setText(String.valueOf(averageScore));
            durationAverageText.setText(NotificationUtils.formatHoursMinutes((long) averageDuration));
            durationAverageText.setText(NotificationUtils.buildDurationText(getContext(), (long) averageDuration, getResources().getColor(R.color.white_transparent_50), 14));
            sleepTimeAverageText.setText(SleepFragment.timeWithSecondsFormat.format(averageSleepTime));
            wakeUpAverageText.setText(SleepFragment.timeWithSecondsFormat.format(averageWakeUpTime));

            // Each chart reads the lists and bounds that buildChartData left. The label lists are
            // appended to here, so each refreshUi call relies on resetFields having run before it.
            initDurationChart();
            initRegularityChart();
            initSleepTimeChart();
            initWakeUpChart();
            initDebtChart();
            initGoalChart();
            initNotesChart();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

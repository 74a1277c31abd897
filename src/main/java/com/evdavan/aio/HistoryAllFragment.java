/*
 * Loads a year of per-month sleep records and shows their averages plus duration, bedtime,
 * wake-time and note-count charts. refreshInBackground runs runUpdateTask on a worker thread.
 * There, loadData fills mData from the trend database or from the bundled year.json sample, and
 * buildChartData turns it into point lists, labels, axis bounds and averages held in fields.
 * runUpdateTask then always posts MSG_TASK_POST, and the handler calls updateViews, which reads
 * those fields to fill the text views and set up each chart. Refreshes start on first visibility
 * and on each EventBus UpdateEvent, and mInnerLoading keeps them from overlapping.
 */
package com.evdavan.aio;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.google.gson.Gson;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.bean.YearData;
import com.evdavan.aio.bean.YearData2;
import com.evdavan.aio.chart.LabelAxisFormatter;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.model.TrendDbHelper;

import app.common.ArithUtil;
import app.common.ChartUtil;
import app.common.DateUtil;
import app.common.NotificationUtils;
import app.log.LogUtil;
import app.fragment.base.BaseFragment;
import app.analytics.FirebaseUtil;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.android.view.ViewClicks;

public class HistoryAllFragment extends BaseFragment {

    private static final String TAG = "HistoryAllFragment";
    /**
     * Message codes for mHandler: PRE shows the loading view, POST hides it and redraws from the
     * fields built in the background.
     */
    private static final int MSG_TASK_PRE = 0;
    private static final int MSG_TASK_POST = 1;

    /**
     * Posting this on the default EventBus makes a registered fragment reload its data; the
     * constructor only logs.
     */
    public static class UpdateEvent {
        public UpdateEvent() {
            LogUtil.logInfo(TAG, "YEAR::UpdateEvent");
        }
    }

    /**
     * Hour threshold for the duration chart: below it the y axis is fixed to whole hours, at or
     * above it the axis maximum is left to the library.
     */
    private static final int mMaxNumber = 6;

    private TextView mScoreAverageView;
    private TextView mDurationAverageView;
    private TextView mSleepTimeAverageView;
    private TextView mWakeUpAverageView;

    private View mLoadingView;
    private LineChart mDurationChart;
    private LineChart mWakeUpChart;
    private LineChart mSleepTimeChart;
    private BarChart mNotesChart;
    private View mNotesContainer;

    /**
     * Averages over records that have an end time; duration is in milliseconds, and sleep and wake
     * times are averaged epoch milliseconds rather than hours of day.
     */
    private float mAverageScore;
    private double mAverageDuration;
    private double mAverageSleepTime;
    private double mAverageWakeTime;

    /**
     * Icons in the same order as the note bar entries (x 0 to 4), used as the notes chart's x-axis
     * labels.
     */
    private List<Drawable> mNoteDrawables;

    /**
     * Seeds for the min and max of duration minus goal in hours; the max starts at 0, so it never
     * ends below 0, and the min never ends above 24.
     */
    private float mMinSleepRange = 24;
    private float mMaxSleepRange = 0;

    /**
     * Sorted by dateTimeStamp in buildChartData; each load replaces it with the database list or
     * the sample list.
     */
    private List<YearData> mData;
    private String[] mMonthNames;
    private Calendar mCalendar;
    /**
     * Longest single-record duration in hours, used to size the duration chart's y axis.
     */
    private float mMaxDuration;

    /**
     * Points use x = record index + 1 because mLabels holds one extra leading label; a record with
     * no end time gets no point at its x slot.
     */
    private List<Entry> mDurationPoints;
    private List<Entry> mSleepTimePoints;
    private List<Entry> mWakeUpPoints;
    private List<Entry> mSleepRangePoints;
    private List<Entry> mEfficiencyPoints;

    private List<BarEntry> mNoteEntries;
    /**
     * mLabels are x-axis labels; mSleepTimeLabels and mWakeUpLabels are y-axis labels, one per
     * whole hour, filled in the chart init methods.
     */
    private List<String> mLabels;
    private List<String> mSleepTimeLabels;
    private List<String> mWakeUpLabels;

    /**
     * Largest of the five note totals, sizing the notes y axis. The hour bounds start at opposite
     * sentinels (24 and -24) so the first record replaces them; buildChartData then pads them.
     */
    private long mMaxTotal = 0;
    private int mMinSleepHour = 24;
    private int mMaxSleepHour = -24;
    private int mMinWakeHour = 24;
    private int mMaxWakeHour = -24;

    /**
     * Cleared only when all five note totals are zero, which hides the notes chart.
     */
    private boolean mHasNoteData = true;

    /**
     * True from an accepted refreshInBackground call until MSG_TASK_POST is handled.
     */
    private boolean mInnerLoading = false;

    /**
     * Built with the default constructor, this handler runs on the thread that created the
     * fragment, so MSG_TASK_POST from the background task updates views there. refreshInBackground
     * ignores requests while mInnerLoading is true, and that flag is set as soon as a request is
     * accepted.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TASK_PRE) {
                Log.i(TAG, "YEAR::handleMessage, MSG_TASK_PRE");
                mInnerLoading = true;
                mLoadingView.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_TASK_POST) {
                Log.i(TAG, "YEAR::handleMessage, MSG_TASK_POST");
                // Cleared before updateViews, so a refresh requested after this point is accepted
                // whatever updateViews does.
                mInnerLoading = false;
                mLoadingView.setVisibility(View.GONE);
                updateViews();
            }
        }
    };

    public HistoryAllFragment() {
        ViewClicks.Consumer<View> clickConsumer = view -> {};
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_history_all;
    }

    @Override
    protected void initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Undone in onDestroyView; the two subscriber methods below receive events only while
        // registered.
        EventBus.getDefault().register(this);
        mMonthNames = getContext().getResources().getStringArray(R.array.month_string_array);
        // Order must match the note BarEntry x values in buildChartData: bathroom, drink, love,
        // dream, baby.
        mNoteDrawables = new ArrayList<>();
        mNoteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_bathroom));
        mNoteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_drink));
        mNoteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_sex));
        mNoteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_dream));
        mNoteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_baby));

        findViews();
    }

    @Override
    public void onFirstUserVisible() {
        // First load; later loads come from UpdateEvent.
        refreshInBackground();
    }

    @Override
    public void onUserVisible(boolean isVisibleToUser) {
        super.onUserVisible(isVisibleToUser);

        // Only on becoming visible: logs one of two analytics events depending on whether billing
        // is available.
        if (isVisibleToUser) {
            if (VipActivity.isBillingAvailable(getContext())) {
                FirebaseUtil.logEvent(getContext(), "trend_year_show_pro");
            } else {
                FirebaseUtil.logEvent(getContext(), "trend_year_show_free");
            }
        }
    }

    @Subscribe
    public void onEventMainThread(RecordsHistoryFragment.CurrentPageEvent event) {
        // Page index 2 (this page) logs the same event as onUserVisible, split by billing
        // availability.
        if (event.page == 2) {
            if (VipActivity.isBillingAvailable(getContext())) {
                FirebaseUtil.logEvent(getContext(), "trend_year_show_pro");
            } else {
                FirebaseUtil.logEvent(getContext(), "trend_year_show_free");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Drops messages already queued; a task still running posts MSG_TASK_POST afterwards, and
        // that message is still delivered.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onEventMainThread(UpdateEvent event) {
        Log.i(TAG, "YEAR::onEventMainThread, UpdateEvent");
        // Ignored while a load is running, since refreshInBackground checks mInnerLoading.
        refreshInBackground();
    }

    /**
     * Gives every list a fresh instance and restores the sentinels before each load.
     * buildChartData and the chart init methods only append and take min or max, so without this,
     * labels, points and bounds would build up across refreshes.
     */
    private void resetData() {
        mData = new ArrayList<>();
        mLabels = new ArrayList<>();
        new ArrayList<>();
        mSleepTimeLabels = new ArrayList<>();
        mWakeUpLabels = new ArrayList<>();
        mDurationPoints = new ArrayList<>();
        mSleepTimePoints = new ArrayList<>();
        mWakeUpPoints = new ArrayList<>();
        mSleepRangePoints = new ArrayList<>();
        mEfficiencyPoints = new ArrayList<>();
        mNoteEntries = new ArrayList<>();
        // Fresh Calendar per load; buildChartData reuses it for every record.
        mCalendar = Calendar.getInstance();

        mMinSleepRange = 24;
        mMaxSleepRange = 0;
        mMaxTotal = 0;
        mMaxDuration = 0;
        mMinSleepHour = 24;
        mMaxSleepHour = -24;
        mMinWakeHour = 24;
        mMaxWakeHour = -24;
        mHasNoteData = true;
    }

    private void refreshInBackground() {
        if (mInnerLoading) {
            return;
        }
        // Set here on the calling thread rather than in MSG_TASK_PRE, so a second call made before
        // that message is handled is already rejected.
        mInnerLoading = true;

        mHandler.obtainMessage(MSG_TASK_PRE).sendToTarget();

        // runUpdateTask runs through ThreadPoolUtil under TAG and ends by posting MSG_TASK_POST.
        ThreadPoolUtil.executeSingleThread(TAG, this::runUpdateTask);
    }

    /**
     * Expects each record in mData to have year, month, section times and dateTimeStamp set. Fills
     * the label and point lists, hour bounds, note totals and averages; does nothing when mData is
     * null or empty.
     */
    private void buildChartData() {
        if (mData != null && mData.size() > 0) {
            // Ascending by month timestamp, so the last element is the latest month and x order
            // follows time.
            Collections.sort(mData, (oYearData, nYearData) -> (oYearData.dateTimeStamp < nYearData.dateTimeStamp) ? -1 : 1);
            YearData lastYearData = mData.get(mData.size() - 1);
            int lastMonth = lastYearData.getMonth();
            int lastYear = lastYearData.getYear();
            long sleepTotal = 0;
            long sleepTimeTotal = 0;
            long wakeTimeTotal = 0;
            int allCount = mData.size();
            int noSleepCount = 0;
            float score = 0;
            long total = 0;
            long bathroom = 0;
            long drink = 0;
            long love = 0;
            long dream = 0;
            long baby = 0;

            // Index -1 adds one leading label with the latest month's name, so mLabels ends with
            // mData.size() + 1 entries. For November to February that label carries lastYear - 1.
            for (int index = -1; index < mData.size(); index++) {
                if (index == -1) {
                    if (lastMonth == 12 || lastMonth == 11 || lastMonth == 1 || lastMonth == 2) {
                        mLabels.add(mMonthNames[lastMonth - 1] + "\n\n" + (lastYearData.getYear() - 1));
                    } else {
                        mLabels.add(mMonthNames[lastMonth - 1] + "\n\n");
                    }
                    continue;
                }

                YearData data = mData.get(index);
                int month = data.getMonth();
                int year = data.getYear();
                // Only odd indices get a month name, so every other month is labelled. November to
                // February names carry the year, except November and December of the latest
                // record's year.
                if (index % 2 == 0) {
                    mLabels.add("");
                } else if (month == 12 || month == 11 || month == 1 || month == 2) {
                    if (lastYear == year && (month == 12 || month == 11)) {
                        mLabels.add(mMonthNames[month - 1] + "\n\n");
                    } else {
                        mLabels.add(mMonthNames[month - 1] + "\n\n" + year);
                    }
                } else {
                    mLabels.add(mMonthNames[month - 1] + "\n\n");
                }

                // A record without an end time still got a label above, but adds no totals or
                // points and is counted in noSleepCount.
                if (!TextUtils.isEmpty(data.getSectionEnd())) { // End time should not be empty.

                    score += data.getSectionScore();
                    sleepTotal += data.getDuration();
                    bathroom += data.getUseBathroom();
                    drink += data.getDrinkWater();
                    love += data.getLove();
                    dream += data.getDream();
                    baby += data.getBabyCare();
                    // The totals only grow, so the running max ends equal to the largest of the
                    // five final totals.
                    mMaxTotal = Math.max(mMaxTotal, bathroom);
                    mMaxTotal = Math.max(mMaxTotal, drink);
                    mMaxTotal = Math.max(mMaxTotal, love);
                    mMaxTotal = Math.max(mMaxTotal, dream);
                    mMaxTotal = Math.max(mMaxTotal, baby);
                    // Milliseconds to hours: 27,000,000 ms gives 7.5.
                    float totalHours = data.getDuration() / 3600000f;
                    mMaxDuration = Math.max(mMaxDuration, totalHours);
                    int startHour = data.getSectionStartHour();
                    int startMinute = data.getSectionStartMin();
                    // Fractional hour of day: 23:30 gives 23.5.
                    float startTime = startHour + ((float)startMinute / 60f);
                    int endHour = data.getSectionEndHour();
                    int endMinute = data.getSectionEndMin();
                    long start = 0;

                    // Start and end are set on today's date, and starts before noon move one day
                    // later, so bedtimes around midnight sum on one timeline. For example, 23:00
                    // and 01:00 average to 00:00 of the next day instead of 12:00. Seconds and
                    // milliseconds come from the current time.
                    mCalendar.setTimeInMillis(System.currentTimeMillis());
                    mCalendar.set(Calendar.HOUR_OF_DAY, startHour);
                    mCalendar.set(Calendar.MINUTE, startMinute);
                    if (startHour < 12) {//is next day
                        mCalendar.add(Calendar.DATE, 1);
                    }
                    start = mCalendar.getTimeInMillis();
                    // The end time is not shifted, so wake times all use today's date.
                    mCalendar.setTimeInMillis(System.currentTimeMillis());
                    mCalendar.set(Calendar.HOUR_OF_DAY, endHour);
                    mCalendar.set(Calendar.MINUTE, endMinute);

                    long end = mCalendar.getTimeInMillis();
                    // These sums are epoch milliseconds; dividing by the count yields an average
                    // timestamp whose time of day updateViews shows.
                    sleepTimeTotal += start;
                    wakeTimeTotal += end;
                    Entry t_e_1 = new Entry(index + 1, totalHours);
                    mMinSleepHour = Math.min(mMinSleepHour, startHour);
                    mMaxSleepHour = Math.max(mMaxSleepHour, startHour);
                    Entry t_e_1_1 = new Entry(index + 1, startTime);
                    mMinWakeHour = Math.min(mMinWakeHour, endHour);
                    mMaxWakeHour = Math.max(mMaxWakeHour, endHour);
                    Entry t_e_1_2 = new Entry(index + 1, endHour + ((float)endMinute / 60f));

                    // Hours over or under the goal: 7.5 h slept against an 8 h goal gives -0.5.
                    float range = (data.getDuration() - data.getDurGoal()) * 1f / 3600000f;
                    mMinSleepRange = Math.min(mMinSleepRange, range);
                    mMaxSleepRange = Math.max(mMaxSleepRange, range);
                    Entry t_e_2 = new Entry(index + 1, range);

                    // Duration as a fraction of the goal, capped at 1.3: 10 h on an 8 h goal gives
                    // 1.25, and 12 h gives 1.3. A zero goal with nonzero duration gives Infinity,
                    // which the cap also turns into 1.3.
                    float eff = (data.getDuration() * 1f / data.getDurGoal());
                    if (eff > 1.3f) {
                        eff = 1.3f;
                    }
                    Entry t_e  = new Entry(index + 1, eff);
                    mDurationPoints.add(t_e_1);
                    mSleepTimePoints.add(t_e_1_1);
                    mWakeUpPoints.add(t_e_1_2);
                    mSleepRangePoints.add(t_e_2);
                    mEfficiencyPoints.add(t_e);

                } else {
                    noSleepCount++;
                }
            }

            // Pads the hour bounds for the axes, max by 2 and min by 1. Bedtimes of 22 and 23 give
            // an axis from 21 to 25; the label builders map hours of 24 and above, and below 0,
            // back into a day.
            mMaxSleepHour += 1;
            mMaxSleepHour += 1;

            mMaxWakeHour += 1;
            mMaxWakeHour += 1;

            mMinSleepHour -= 1;
            mMinWakeHour -= 1;

            // One bar per note type at x 0 to 4, matching mNoteDrawables.
            mNoteEntries.add(new BarEntry(0, bathroom));
            mNoteEntries.add(new BarEntry(1, drink));
            mNoteEntries.add(new BarEntry(2, love));
            mNoteEntries.add(new BarEntry(3, dream));
            mNoteEntries.add(new BarEntry(4, baby));

            if (bathroom == 0 && drink == 0 && love == 0 && dream == 0 && baby == 0) {
                mHasNoteData = false;
            }
            // Each average divides by allCount - noSleepCount, the records that had an end time.
            mAverageScore = (float) ArithUtil.divideWithScale(score, (allCount - noSleepCount), 1);
            mAverageDuration = ArithUtil.divide2(sleepTotal, (allCount - noSleepCount));
            mAverageSleepTime = ArithUtil.divide2(sleepTimeTotal, (allCount - noSleepCount));
            mAverageWakeTime = ArithUtil.divide2(wakeTimeTotal, (allCount - noSleepCount));
        }
    }

    /**
     * Runs on the worker thread, and returns with nothing loaded when the fragment has no context
     * or is not added. It shows the sample without billing, or with billing when
     * HistoryWeekFragment.isSampleData or HistoryMonthFragment.isEmptyData is set. Otherwise it
     * uses the database year list, falling back to the sample when that list is null or empty.
     */
    private void loadData() {
        if (getContext() == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        Log.i(TAG, "YEAR::initData, isVip = " + VipActivity.isBillingAvailable(getContext()));
        if (!VipActivity.isBillingAvailable(getContext())) {

            resetData();
            loadSampleData();
            return;
        } else {

            Log.i(TAG, "YEAR::initData, Week sIsEmpty, Month sIsEmpty = "
                    + HistoryWeekFragment.isSampleData + ", " + HistoryMonthFragment.isEmptyData);

            if (HistoryWeekFragment.isSampleData || HistoryMonthFragment.isEmptyData) {

                resetData();
                loadSampleData();
                return;
            } else {
                resetData();
                // resetData ran first, so this list replaces the empty one and buildChartData
                // appends into cleared lists.
                mData = TrendDbHelper.getInstance(getContext()).queryYearDataList();

                Log.i(TAG, "YEAR::initData, mData = " + mData);
                if (mData != null && mData.size() > 0) {
                    buildChartData();
                } else {
                    loadSampleData();
                }

                return;
            }
        }
    }

    /**
     * Needs mLabels and mDurationPoints from buildChartData. Half a slot of padding at each x end
     * puts the first and last labels (0 and size - 1) inside the plot.
     */
    private void initDurationChart() {
        try {

            Log.i(TAG, "YEAR::initDurationChart");
            ChartUtil.setupLineChartStyled(mDurationChart, mLabels, 2);

            AxisBase xAxis = mDurationChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(mLabels.size() - 1 + 0.5f);

            AxisBase yAxis = mDurationChart.getAxisLeft();
            yAxis.setAxisMinimum(0);
            // Below mMaxNumber hours, the axis runs from 0 to the next whole hour with one label
            // per hour: a max of 4.7 gives 0 to 5 with 6 labels.
            if (mMaxDuration < mMaxNumber) {
                yAxis.setAxisMaximum((int)mMaxDuration + 1);
                yAxis.setLabelCount((int)mMaxDuration + 2, true);
            } else {
                yAxis.resetAxisMaximum();
            }
            yAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Truncates to whole hours: 4.9 shows as 4h.
                    return (int)value + "h";
                }
            });
            ChartUtil.setLineDataFull(mDurationChart, mDurationPoints, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#5A7AF0"),
                    getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_duration),
                    2);
        } catch (Exception e) {
            // A failure here still leaves the sleep-time and wake-up charts to be drawn, since
            // each has its own try.
            e.printStackTrace();
        }
    }

    /**
     * Reads the bundled year.json asset and parses it with Gson into YearData2. It then sets the
     * numeric fields buildChartData needs from the JSON's text dates and times, and builds the
     * chart data. Any Throwable is logged and swallowed, leaving whatever was already built.
     */
    private void loadSampleData() {
        try {
            StringBuilder res = new StringBuilder();

            InputStream inputStream = getContext().getResources().getAssets().open("year.json");
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader bufferReader = new BufferedReader(inputReader);

            String line = null;
            // readLine drops line breaks, which JSON does not need between tokens.
            while ((line = bufferReader.readLine()) != null) {
                res.append(line);
            }
            bufferReader.close();
            inputReader.close();
            inputStream.close();

            String json = res.toString();
            YearData2 data2 = new Gson().fromJson(json, YearData2.class);
            mData = data2.getData();
            YearData monthData;
            for (int i = 0; i < mData.size(); ++i) {
                monthData = mData.get(i);
                String firstDate = monthData.getDate();
                // The date splits on '-' with the year first and the month second, whatever the
                // variable name says.
                String[] mmddyy = firstDate.split("-");
                String year = mmddyy[0];
                String month = mmddyy[1];
                monthData.setYear(Integer.parseInt(year));
                monthData.setMonth(Integer.parseInt(month));
                String st = monthData.getSectionStart();
                String et = monthData.getSectionEnd();
                // Section times are parsed as HH:MM only when an end time exists, the same records
                // buildChartData counts.
                if (!TextUtils.isEmpty(et)) {
                    String[] hhmmsS = st.split(":");
                    String hh = hhmmsS[0];
                    String mm = hhmmsS[1];
                    monthData.setSectionStartHour(Integer.parseInt(hh));
                    monthData.setSectionStartMin(Integer.parseInt(mm));

                    String[] hhmmsE = et.split(":");
                    hh = hhmmsE[0];
                    mm = hhmmsE[1];
                    monthData.setSectionEndHour(Integer.parseInt(hh));
                    monthData.setSectionEndMin(Integer.parseInt(mm));
                }
                // Gives each record the timestamp buildChartData sorts by.
                monthData.dateTimeStamp = DateUtil.parseMillis(firstDate, DateUtil.MONTH_PATTERN);
            }
            buildChartData();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.logDebug("dev", "initFakeData e = " + e);
        }
    }

    /**
     * Runs on the main thread after buildChartData. The y-axis top is b, the largest note total,
     * normally rounded up to even with a label every 2 (b = 7 gives max 8 and 5 labels). Below 6
     * there is a label per count (b = 4 gives 0 to 4 with 5 labels). When that would need more
     * than 14 labels, b rounds up to a multiple of 3 with a label every 3 (b = 28 gives max 30 and
     * 11 labels).
     */
    private void initNotesChart() {

        // mHasNoteData is false only when every total is zero, so past this point b is at least 1.
        if (!mHasNoteData) {
            mNotesContainer.setVisibility(View.GONE);
            return;
        }
        mNotesContainer.setVisibility(View.VISIBLE);

        ChartUtil.setupBarChartStyled(mNotesChart, null, 0);
        ((BarChartRenderer) mNotesChart.getRenderer()).setBarCornerRadius(100);

        int b = (int)mMaxTotal;
        int r1 = 0;
        if (b % 2 != 0) {
            r1 = 2 - (b % 2);
        }

        int m = (b + r1) / 2 + 1;
        if (b < 6) {
            m = b + 1;
            r1 = 0;
        } else if (m > 14) {
            r1 = 0;
            if (b % 3 != 0) {
                r1 = 3 - (b % 3);
            }
            m = (b + r1) / 3 + 1;
        }

        AxisBase yAxis = mNotesChart.getAxisLeft();
        yAxis.setAxisMinimum(0);
        yAxis.setAxisMaximum(b + r1);
        yAxis.setGranularity(1f);
        yAxis.setLabelCount(m, true);

        // Icons replace text labels on the x axis, one per bar, in mNoteEntries order.
        mNotesChart.getXAxis().setLabelIcons(mNoteDrawables);
        mNotesChart.setExtraBottomOffset(32f);
        ChartUtil.setBarDataAnimated(mNotesChart, mNoteEntries, Color.parseColor("#A19BDD"), Color.parseColor("#4B73F4"), true);
    }

    /**
     * The y axis spans mMinSleepHour to mMaxSleepHour, rounded like the notes chart: the span b
     * goes up to even with a label every 2 hours, or to a multiple of 3 when that would exceed 14
     * labels. For 21 to 25, b = 4 gives 3 labels at 21, 23 and 25.
     */
    private void initSleepTimeChart() {
        try {
            ChartUtil.setupLineChartStyled(mSleepTimeChart, mLabels, 2);

            AxisBase xAxis = mSleepTimeChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(mLabels.size() - 1 + 0.5f);

            AxisBase yAxis = mSleepTimeChart.getAxisLeft();
            yAxis.setAxisMinimum(mMinSleepHour);

            int b = mMaxSleepHour - mMinSleepHour;
            int r1 = 0;
            if (b % 2 != 0) {
                r1 = (2 - (b % 2));
            }
            int m = (b + r1) / 2 + 1;
            if (m > 14) {
                r1 = 0;
                if (b % 3 != 0) {
                    r1 = 3 - (b % 3);
                }

                m = (b + r1) / 3 + 1;
            }
            yAxis.setAxisMaximum(mMaxSleepHour + r1);
            yAxis.setGranularity(1f);
            // A span of 2 would give only 2 labels, so a third is added for one per hour.
            if (b == 2) {
                ++m;
            }
            yAxis.setLabelCount(m, true);

            // Formats hours as HH:MM by using ':' as the decimal separator: 21 gives 21:00.
            DecimalFormat df = new DecimalFormat("00.00");
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            decimalFormatSymbols.setDecimalSeparator(':');
            df.setDecimalFormatSymbols(decimalFormatSymbols);
            // One label per whole hour from the axis minimum to its maximum. Hours below 0 wrap
            // (-1 gives 23:00), 24 and above show 23:59, and -24 or less shows 00:01. The list is
            // only appended to, so it relies on resetData having cleared it for this load.
            for (int i = mMinSleepHour; i <= mMaxSleepHour + r1; ++i) {
                double v = i <= -24 ? 0.01 : i < 0 ? i + 24 : (i >= 24 ? 23.59 : i);
                mSleepTimeLabels.add(df.format(v));
            }

            if (mSleepTimeLabels.size() > 0) {
                // The list's first entry is for hour mMinSleepHour, which is passed alongside it.
                yAxis.setValueFormatter(new LabelAxisFormatter(mSleepTimeLabels, mMinSleepHour));
            }
            ChartUtil.setLineDataFull(mSleepTimeChart, mSleepTimePoints, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#54D4F6"),
                    getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_sleep),
                    2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        mLoadingView = findView(R.id.loading);

        mNotesContainer = findView(R.id.chart_notes_container);

        mScoreAverageView = (TextView) findView(R.id.score_average);
        mDurationAverageView = (TextView) findView(R.id.duration_average);
        mSleepTimeAverageView = (TextView) findView(R.id.sleep_time_average);
        mWakeUpAverageView = (TextView) findView(R.id.wake_up_average);

        mDurationChart = (LineChart) findView(R.id.chart_duration);
        mSleepTimeChart = (LineChart) findView(R.id.chart_sleep_time);
        mWakeUpChart = (LineChart) findView(R.id.chart_wake_up);
        mNotesChart = (BarChart) findView(R.id.chart_notes);
    }

    /**
     * Same axis and label rules as initSleepTimeChart, applied to the wake-up hour bounds.
     */
    private void initWakeUpChart() {
        try {
            ChartUtil.setupLineChartStyled(mWakeUpChart, mLabels, 2);

            AxisBase xAxis = mWakeUpChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(mLabels.size() - 1 + 0.5f);

            int b = mMaxWakeHour - mMinWakeHour;
            int r1 = 0;
            if (b % 2 != 0) {
                r1 = (2 - (b % 2));
            }

            int m = (b + r1) / 2 + 1;
            if (m > 14) {
                r1 = 0;
                if (b % 3 != 0) {
                    r1 = 3 - (b % 3);
                }

                m = (b + r1) / 3 + 1;
            }
            AxisBase yAxis = mWakeUpChart.getAxisLeft();
            yAxis.setAxisMinimum(mMinWakeHour);
            yAxis.setAxisMaximum(mMaxWakeHour + r1);
            yAxis.setGranularity(1f);
            if (b == 2) {
                ++m;
            }
            yAxis.setLabelCount(m, true);

            DecimalFormat df = new DecimalFormat("00.00");
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            decimalFormatSymbols.setDecimalSeparator(':');
            df.setDecimalFormatSymbols(decimalFormatSymbols);
            for (int i = mMinWakeHour; i <= mMaxWakeHour + r1; ++i) {
                double v = i <= -24 ? 0.01 : (i < 0 ? i + 24 : (i >= 24 ? 23.59 : i));
                mWakeUpLabels.add(df.format(v));
            }

            if (mWakeUpLabels.size() > 0) {
                yAxis.setValueFormatter(new LabelAxisFormatter(mWakeUpLabels, mMinWakeHour));
            }
            ChartUtil.setLineDataFull(mWakeUpChart, mWakeUpPoints, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#2EE5BC"),
                    getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_wakeup),
                    2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes on the worker thread. The finally posts MSG_TASK_POST even when loadData throws,
     * clearing mInnerLoading; without it every later refresh would be ignored.
     */
    private void runUpdateTask() {
        try {
            loadData();
        } catch (Throwable ex) {
            Log.e("dev2", "UpdateTask -- " + ex.toString());
        } finally {
            mHandler.obtainMessage(MSG_TASK_POST).sendToTarget();
        }
    }

    /**
     * Main thread only, after a load: fills the four average texts, then sets up the four charts
     * from the fields buildChartData filled.
     */
    private void updateViews() {
        try {
            Log.i(TAG, "YEAR::update");
            // Runs after background work, so it returns early when getContext() is null or isAdded() is false.
            if (getContext() == null) {
                return;
            }

            if (!isAdded()) {
                return;
            }
            mScoreAverageView.setText(String.valueOf(mAverageScore));
            mDurationAverageView.setText(NotificationUtils.buildDurationText(getContext(), (long) mAverageDuration, getResources().getColor(R.color.white_transparent_50), 14));
            // The averaged bedtime and wake time are epoch milliseconds, so the hour-minute format
            // shows their time of day.
            mSleepTimeAverageView.setText(SleepFragment.hourMinuteFormat.format(mAverageSleepTime));
            mWakeUpAverageView.setText(SleepFragment.hourMinuteFormat.format(mAverageWakeTime));

            initDurationChart();
            initSleepTimeChart();
            initWakeUpChart();
            // initNotesChart has no try of its own; its exceptions land in the catch below.
            initNotesChart();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

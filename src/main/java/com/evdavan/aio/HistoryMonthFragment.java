/*
 * Loads up to thirty days of sleep-session digests on a background thread and turns them into
 * monthly trend charts and average values. reloadData shows a loading view and runs loadData. For
 * non-VIP users, for missing history, or for fewer than three real sessions, loadData falls back
 * to sample digests read from a bundled JSON asset. Otherwise it queries one digest per day and
 * fills the empty days with placeholders. computeChartData then fills field lists, averages and
 * axis bounds from the digests. Handler message 1 hands control back to updateViews, which
 * configures every chart from those fields. resetData must run before each load, because every
 * list and bound accumulates across calls.
 */
package com.evdavan.aio;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

public class HistoryMonthFragment extends BaseFragment {

    /**
     * Static, so every instance shares these flags; each load sets them, and message 1 posts them
     * to RecordsHistoryFragment inside a FlagPair.
     */
    public static boolean isEmptyData;
    public static boolean isSampleData;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is the entry used for Sunday, the only
     * day that gets a label in computeChartData.
     */
    private String[] weekNames;

    //---------- Views ----------
    private TextView scoreAverageView;
    private TextView durationAverageView;
    private TextView sleepTimeAverageView;
    private TextView wakeUpAverageView;

    private BarChart durationChart;
    private BarChart regularityChart;
    private LineChart sleepTimeChart;
    private LineChart wakeUpChart;
    private LineChart debtChart;
    private BarChart goalChart;
    private BarChart notesChart;

    private View loadingView;
    private View notesContainer;

    //---------- Data ----------
    private List<HistoryDigest> digests;
    private double averageScore;
    private double averageDuration;
    private double averageSleepTime;
    private double averageWakeUp;
    private List<String> dateLabels;
    private List<String> regularityLabels;
    private List<String> sleepTimeLabels;
    private List<String> wakeUpLabels;

    /**
     * Each entry's x is the index of its digest in the sorted digests list, so it matches the
     * position of the same night in dateLabels.
     */
    private List<BarEntry> durationEntries;
    private List<BarEntry> regularityEntries;
    private List<Entry> sleepTimeEntries;
    private List<Entry> wakeUpEntries;
    private List<Entry> debtEntries;
    private List<BarEntry> goalEntries;
    private List<Entry> fallAsleepEntries;
    private List<BarEntry> notesEntries;

    /**
     * Scratch calendar reused for every conversion in computeChartData and loadData; resetData
     * replaces it before each load.
     */
    private Calendar calendar;
    /**
     * Sentinels: the first session replaces them through min/max. Hours before midnight are stored
     * as hour minus 24, so a 22:00 start becomes -2.
     */
    private int minStartHour = 24;
    private int maxEndHour = 0;
    private float minDebtHours = 24f;
    private float maxDebtHours = 0;
    /**
     * Largest of the five note totals; it sizes the notes Y axis.
     */
    private long maxNoteCount = 0;
    private float maxDurationHours;
    private float maxFallAsleepMinutes;

    //---------- Counts ----------
    private int validCount;
    /**
     * Start inverted (24 and -24) so the first session's hour sets both bounds of each axis.
     */
    private int minSleepTimeAxis = 24;
    private int maxSleepTimeAxis = -24;
    private int minWakeUpAxis = 24;
    private int maxWakeUpAxis = -24;
    /**
     * Stays true unless computeChartData finds all five note totals at zero, in which case
     * initNotesChart hides the notes container.
     */
    private boolean hasNotes = true;
    private List<Drawable> noteIcons;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                loadingView.setVisibility(View.VISIBLE);
            } else if (msg.what == 1) {
                EventBus.getDefault().post(new RecordsHistoryFragment.FlagPair(isEmptyData, isSampleData));
                loadingView.setVisibility(View.GONE);
                updateViews();
            }
        }
    };

    public HistoryMonthFragment() {
        ViewClicks.Consumer<View> clickListener = view -> {
        };
    }

    @Override
    protected void initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister calls in onDestroyView; both the EventBus subscription and
        // the preference listener live only while the view exists.
        EventBus.getDefault().register(this);
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(preferenceListener);
        weekNames = getContext().getResources().getStringArray(R.array.weeks_string_array);

        // Icon order must match the x positions 0 to 4 of notesEntries: bath, drink, sex, dream,
        // baby.
        noteIcons = new ArrayList<>();
        //================ notesChart =================
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_bathroom));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_drink));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_sex));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_dream));
        noteIcons.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_baby));

        bindViews();
    }

    private void bindViews() {
        loadingView = findView(R.id.loading);
        notesContainer = findView(R.id.chart_notes_container);

        scoreAverageView = (TextView) findView(R.id.score_average);
        durationAverageView = (TextView) findView(R.id.duration_average);
        sleepTimeAverageView = (TextView) findView(R.id.sleep_time_average);
        wakeUpAverageView = (TextView) findView(R.id.wake_up_average);

        durationChart = (BarChart) findView(R.id.chart_duration);
        regularityChart = (BarChart) findView(R.id.chart_regularity);
        sleepTimeChart = (LineChart) findView(R.id.chart_sleep_time);
        wakeUpChart = (LineChart) findView(R.id.chart_wake_up);
        debtChart = (LineChart) findView(R.id.chart_debt);
        goalChart = (BarChart) findView(R.id.chart_goal);
        notesChart = (BarChart) findView(R.id.chart_notes);
    }

    /**
     * The first load waits until the page first becomes visible to the user.
     */
    @Override
    public void onFirstUserVisible() {
        reloadData();
    }

    @Override
    public void onUserVisible(boolean isVisible) {
        super.onUserVisible(isVisible);
        if (isVisible) {
            if (VipActivity.isBillingAvailable(getContext())) {
                FirebaseUtil.logEvent(getContext(), "trend_month_pgshow_pro");
            } else {
                FirebaseUtil.logEvent(getContext(), "trend_month_pgshow_free");
            }
        }
    }

    @Subscribe
    public void onEventMainThread(RecordsHistoryFragment.CurrentPageEvent event) {
        if (event.page == 1) {
            if (VipActivity.isBillingAvailable(getContext())) {
                FirebaseUtil.logEvent(getContext(), "trend_month_pgshow_pro");
            } else {
                FirebaseUtil.logEvent(getContext(), "trend_month_pgshow_free");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Drops pending messages so a finished load cannot run updateViews after the view is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        PreferenceManager
                .getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Subscribe
    public void onEventMainThread(RecordsHistoryFragment.EmptyMarker marker) {
        reloadData();
    }

    private void reloadData() {
        // Message 0 is queued before the background work starts, so the loading view appears
        // first; loadDataTask always queues message 1 to end the cycle.
        handler.obtainMessage(0).sendToTarget();
        ThreadPoolUtil.executeSingleThread("HistoryMonthFragment" , () -> {
            loadDataTask();
        });
    }

    // month 直接使用 week 的布局
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_history_week;
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(BillingManager.TAG, "onSharedPreferenceChanged, key = " + key);
            // A change to the VIP preference reloads, so data switches between sample and real
            // digests without leaving the page.
            if ("key_int_is_vip".equals(key)) {
                reloadData();
            }
        }
    };

    /**
     * Synchronized with loadData on this fragment, so drawing never runs while a load is filling
     * the fields. It returns early when the fragment is detached, because the charts need a
     * Context and resources.
     */
    private synchronized void updateViews() {
        try {
            if (getContext() == null) {
                return;
            }
            if (!isAdded()) {
                return;
            }

            scoreAverageView.setText(String.valueOf(averageScore));
            durationAverageView.setText(NotificationUtils.formatHoursMinutes((long) averageDuration));
            durationAverageView.setText(NotificationUtils.buildDurationText(getContext(), (long) averageDuration,
                    getResources().getColor(R.color.white_transparent_50), 14));
            // averageSleepTime and averageWakeUp are averaged millisecond timestamps built in
            // computeChartData, so formatting them yields a mean clock time.
            sleepTimeAverageView.setText(SleepFragment.hourMinuteFormat.format(averageSleepTime));
            wakeUpAverageView.setText(SleepFragment.hourMinuteFormat.format(averageWakeUp));

            // initGoalChart and initNotesChart have no try block of their own, so an exception in
            // initGoalChart reaches the outer catch and skips initNotesChart.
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

    private void initNotesChart() {
        // Hidden only when every note total is zero, as set in computeChartData.
        if (!hasNotes) {
            notesContainer.setVisibility(View.GONE);
            return;
        } else {
            notesContainer.setVisibility(View.VISIBLE);
        }

        // ---------- X axis ----------
        // X轴
        ChartUtil.setupBarChartStyled(notesChart, null, 0);
        ((BarChartRenderer) notesChart.getRenderer()).setBarCornerRadius(100f);

        // ---------- Y axis ----------
        int labelCount = ((int)maxNoteCount % 2 == 0 ? (int)maxNoteCount : (int)maxNoteCount + 2 - (int)maxNoteCount % 2) / 2 + 1;
        int padding = 0;
        // Below 6, one label per count. For a maximum of 4, the labels read 0 through 4 with no
        // padding.
        if ((int)maxNoteCount < 6) {
            labelCount = (int)maxNoteCount + 1;
        } else if (labelCount > 14) {
            padding = (int)maxNoteCount % 3 == 0 ? 0 : 3 - (int)maxNoteCount % 3;
            labelCount = ((int)maxNoteCount + padding) / 3 + 1;
        } else {
            // Pads an odd maximum to the next even value, so the forced label count lands on whole
            // numbers. For 7 the padding is 1 and the axis top is 8.
            padding = (int)maxNoteCount % 2 == 0 ? 0 : 2 - (int)maxNoteCount % 2;
        }
        YAxis noteLeftAxis = notesChart.getAxisLeft();
        noteLeftAxis.setAxisMinimum(0);
        noteLeftAxis.setAxisMaximum((int) maxNoteCount + padding);
        noteLeftAxis.setGranularity(1);
        noteLeftAxis.setLabelCount(labelCount, true);

        // ---------- ImageView ----------
        notesChart.getXAxis().setLabelIcons(noteIcons);
        notesChart.setExtraBottomOffset(32);

        ChartUtil.setBarDataAnimated(notesChart, notesEntries,
                Color.parseColor("#A19BDD"),
                Color.parseColor("#4B73F4"), true);
    }

    private void initGoalChart() {
        // ---------- X axis ----------
        // X轴
        ChartUtil.setupBarChartStyled(goalChart, dateLabels, 1);
        ((BarChartRenderer) goalChart.getRenderer()).setBarCornerRadius(100f);

        // ---------- Y axis ----------
        YAxis goalLeftAxis = goalChart.getAxisLeft();
        goalLeftAxis.setAxisMinimum(0);
        // Goal values are clamped to 1.2 in computeChartData, so no bar exceeds this top. With 7
        // forced labels the step is 0.2; the top label is hidden, so the labels run 0% to 100%.
        goalLeftAxis.setAxisMaximum(1.2f);
        goalLeftAxis.setLabelCount(7, true);
        goalLeftAxis.setDrawTopYLabelEntry(false);
        goalLeftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Turns a fraction into a percent: 0.5 becomes "50%".
                return (int) (v * 100) + "%";
            }
        });

        ChartUtil.setBarData(goalChart, goalEntries,
                Color.parseColor("#A19BDD"),
                Color.parseColor("#4B73F4"));
    }

    private void initDebtChart() {
        try {
            // ---------- Colors ----------
            int[] colors = new int[]{
                    Color.parseColor("#4ED1EF"),
                    Color.parseColor("#FFB281")
            };

            float[] positions = new float[]{
                    0f
            };
            // ---------- X axis ----------
            ChartUtil.setupLineChartStyled(debtChart, dateLabels, 1);
            AxisBase xAxis = debtChart.getXAxis();
            // Half a slot of margin on each side keeps the first and last points off the chart
            // edges. dateLabels holds one label per digest.
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(dateLabels.size() - 1 + 0.5f);

            // ---------- Y axis ----------
            int axisMinimum = Math.round(minDebtHours) - 2;
            int axisMaximum = Math.round(maxDebtHours) + 2;
            if ((axisMaximum - axisMinimum) % 2 != 0) {
                axisMaximum++;
            }
            YAxis debtLeftAxis = debtChart.getAxisLeft();
            debtLeftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float v) {
                    return (int) v + "h";
                }
            });
            debtLeftAxis.setAxisMinimum(axisMinimum);
            debtLeftAxis.setAxisMaximum(axisMaximum);
            debtLeftAxis.setLabelCount(((axisMaximum - axisMinimum) / 2 + 1), true);
            debtLeftAxis.setDrawZeroLine(false);

            // The limit line at 0 marks where sleep met the goal; points above it are surplus
            // hours, points below it are debt.
            ChartUtil.addLimitLine(debtChart, 0, "", Color.parseColor("#1A979797"), true);
            SleepLineRenderer debtRenderer = new SleepLineRenderer(debtChart, debtChart.getAnimator(), debtChart.getViewPortHandler());
            debtRenderer.setGradient(true, positions, colors);
            debtChart.setRenderer(debtRenderer);

            ChartUtil.setLineDataColored(debtChart, debtEntries, LineDataSet.Mode.CUBIC_BEZIER,
                    getResources().getDrawable(R.drawable.line_gradient_bg_shape), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWakeUpChart() {
        try {
            // ---------- X axis ----------
            ChartUtil.setupLineChartStyled(wakeUpChart, dateLabels, 1);
            AxisBase xAxis = wakeUpChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(dateLabels.size() - 1 + 0.5f);

            // ---------- Y axis ----------
            int value = maxWakeUpAxis - minWakeUpAxis;
            int padding = value % 2 == 0 ? 0 : 2 - value % 2;
            int labelCount = (value + padding) / 2 + 1;
            if (labelCount > 14) {
                padding = value % 3 == 0 ? 0 : 3 - value % 3;
                labelCount = ((value + padding) / 3 + 1);
            }
            AxisBase leftAxis = wakeUpChart.getAxisLeft();
            leftAxis.setAxisMinimum(minWakeUpAxis);
            leftAxis.setAxisMaximum(maxWakeUpAxis + padding);
            leftAxis.setGranularity(1);
            // With a span of exactly 2, labelCount is 2; adding one label shows every hour: min,
            // min+1, min+2.
            leftAxis.setLabelCount(value == 2 ? labelCount + 1 : labelCount, true);

            // Y轴label
            DecimalFormat df = new DecimalFormat("00.00");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator(':');
            df.setDecimalFormatSymbols(symbols);
            // Builds one label per whole hour from the axis minimum to its padded top. Negative
            // hours wrap to hour+24, so -2 becomes "22:00". Values at or below -24 clamp to
            // "00:01", and values at or above 24 clamp to "23:59".
            for (int i = minWakeUpAxis; i <= maxWakeUpAxis + padding; i++) {
                double data;
                if (i <= -24) {
                    data = 0.01;
                } else if (i < 0) {
                    data = i + 24;
                } else if (i >= 24) {
                    data = 23.59;
                } else {
                    data = i;
                }
                wakeUpLabels.add(df.format(data));
            }
            if (wakeUpLabels.size() > 0) {
                // The label list starts at minWakeUpAxis, and that value is passed along with the
                // list to the formatter.
                leftAxis.setValueFormatter(new LabelAxisFormatter(wakeUpLabels, minWakeUpAxis));
            }

            ChartUtil.setLineDataColored(wakeUpChart, wakeUpEntries, LineDataSet.Mode.LINEAR,
                    getResources().getDrawable(R.drawable.line_gradient_bg_shape), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSleepTimeChart() {
        try {
            // ---------- X axis ----------
            ChartUtil.setupLineChartStyled(sleepTimeChart, dateLabels, 1);

            AxisBase xAxis = sleepTimeChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(dateLabels.size() - 1 + 0.5f);

            // ---------- Y axis ----------
            AxisBase leftAxis = sleepTimeChart.getAxisLeft();
            // The sleep axis starts at the earliest bed hour, where a bed hour before midnight is
            // stored negative. For bedtimes of 22:xx and 01:xx, the axis runs from -2 to 2,
            // because the maximum gets +1 hour in computeChartData. It gets 3 labels at a step of
            // 2.
            leftAxis.setAxisMinimum(minSleepTimeAxis);

            int value = maxSleepTimeAxis - minSleepTimeAxis;
            int padding = value % 2 == 0 ? 0 : 2 - value % 2;
            int labelCount = (value + padding) / 2 + 1;
            if (labelCount > 14) {
                padding = value % 3 == 0 ? 0 : 3 - value % 3;
                labelCount = ((value + padding) / 3 + 1);
            }
            leftAxis.setAxisMaximum(maxSleepTimeAxis + padding);
            leftAxis.setGranularity(1);
            leftAxis.setLabelCount((value == 2 ? labelCount + 1 : labelCount), true);

            // Y轴label
            DecimalFormat df = new DecimalFormat("00.00");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator(':');
            df.setDecimalFormatSymbols(symbols);
            // Same labelling as the wake-up axis. The range -2 to 2 gives "22:00", "23:00",
            // "00:00", "01:00", "02:00".
            for (int i = minSleepTimeAxis; i <= maxSleepTimeAxis + padding; i++) {
                double data;
                if (i <= -24) {
                    data = 0.01;
                } else if (i < 0) {
                    data = i + 24;
                } else if (i >= 24) {
                    data = 23.59;
                } else {
                    data = i;
                }
                sleepTimeLabels.add(df.format(data));
            }

            if (sleepTimeLabels.size() > 0) {
                leftAxis.setValueFormatter(new LabelAxisFormatter(sleepTimeLabels, minSleepTimeAxis));
            }
            ChartUtil.setLineDataColored(sleepTimeChart, sleepTimeEntries, LineDataSet.Mode.LINEAR,
                    getResources().getDrawable(R.drawable.line_gradient_bg_shape), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRegularityChart() {
        try {

            // ---------- X axis ----------
            // X轴
            ChartUtil.setupBarChartStyled(regularityChart, dateLabels, 1);
            ((BarChartRenderer) regularityChart.getRenderer()).setBarCornerRadius(100f);
            ((BarChartRenderer) regularityChart.getRenderer()).setFloatingBars(true);

            // ---------- Y axis ----------
            int value = maxEndHour - minStartHour;
            int padding = value % 2 == 0 ? 0 : 2 - value % 2;
            int labelCount = (value + padding) / 2 + 1;
            if (labelCount > 14) {
                padding = value % 3 == 0 ? 0 : 3 - value % 3;
                labelCount = ((value + padding) / 3 + 1);
            }

            YAxis regularityLeftAxis = regularityChart.getAxisLeft();
            regularityLeftAxis.setAxisMinimum(0);
            regularityLeftAxis.setAxisMaximum(value + padding);
            regularityLeftAxis.setGranularity(1);
            // A span of 2 gets an extra label so every hour is shown, matching the other time
            // axes.
            regularityLeftAxis.setLabelCount(value == 2 ? labelCount + 1 : labelCount, true);

            // Y轴label
            DecimalFormat df = new DecimalFormat("00.00");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator(':');
            df.setDecimalFormatSymbols(symbols);
            // The labels start at minStartHour, so the label at list index 0 belongs to axis value
            // 0, which is why the formatter gets offset 0. For minStartHour -2, the first label is
            // "22:00".
            for (int i = minStartHour; i <= maxEndHour + padding; i++) {
                double data = i;
                if (i <= -24) {
                    data = 0.01;
                } else if (i < 0) {
                    data = i + 24;
                } else if (i >= 24) {
                    data = 23.59;
                }
                regularityLabels.add(df.format(data));
            }

            if (regularityLabels.size() > 0) {
                regularityLeftAxis.setValueFormatter(new LabelAxisFormatter(regularityLabels, 0));
            }
            ChartUtil.setBarData(regularityChart, regularityEntries,
                    Color.parseColor("#57A3FF"),
                    Color.parseColor("#89C6A6"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDurationChart() {
        try {
            for (BarEntry entry : durationEntries) {
                Log.e("luis", "initDurationChart: barEntry = (" + entry.getX() + ", " + entry.getY() + ")");
            }

            for (String x : dateLabels) {
                Log.e("luis", "initDurationChart: x = " + x);
            }

            // ---------- X axis ----------
            // X轴
            ChartUtil.setupBarChartStyled(durationChart, dateLabels, 1);
            ((BarChartRenderer) durationChart.getRenderer()).setBarCornerRadius(100f);

            // ---------- Y axis ----------
            YAxis durationLeftAxis = durationChart.getAxisLeft();
            // When the longest night is under 6 hours, the axis top is rounded up to a whole hour
            // with one label per hour. 4.3 hours gives a top of 5 and 6 labels (0 to 5); exactly
            // 4.0 gives a top of 4 and 5 labels. Otherwise the library picks the maximum.
            if (maxDurationHours < 6) {
                // 说明Y轴的label会小于6，因此需要对最大刻度和刻度读数进行修改
                durationLeftAxis.setAxisMaximum(maxDurationHours > (int) maxDurationHours ? 1 + (int) maxDurationHours : (int) maxDurationHours);
                durationLeftAxis.setLabelCount(maxDurationHours > (int) maxDurationHours ? 2 + (int) maxDurationHours : 1 + (int) maxDurationHours, true);
            } else {
                durationLeftAxis.resetAxisMaximum();
            }
            durationLeftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float v) {
                    return (int) v + "h";
                }
            });
            ChartUtil.setBarData(durationChart, durationEntries,
                    Color.parseColor("#A19BDD"),
                    Color.parseColor("#4B73F4"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void computeChartData() {
        // Does nothing on a null or empty list, so the averages and entries stay as resetData left
        // them.
        if (null != digests && digests.size() > 0) {
            // 排序
            Collections.sort(digests, (o1, o2) -> o1.sectionStartDate < o2.sectionStartDate ? -1 : 1);

            float totalScore = 0;
            long totalDuration = 0;
            long totalSleepTime = 0;
            long totalWakeUp = 0;

            long totalBathCount = 0;
            long totalDrinkCount = 0;
            long totalSexCount = 0;
            long totalDreamCount = 0;
            long totalBabyCount = 0;
            for (int i = 0; i < digests.size(); i++) {
                HistoryDigest historyDigest = digests.get(i);
                // A session flagged isAfterMidnight is dated one day earlier, so a 01:00 start on
                // Monday counts as Sunday night. Subtracting exactly 24 hours keeps the hour and
                // minute read below.
                calendar.setTimeInMillis(historyDigest.isAfterMidnight ?
                        historyDigest.sectionStartDate - 24 * 60 * 60 * 1000 : historyDigest.sectionStartDate);

                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int sleepHour = calendar.get(Calendar.HOUR_OF_DAY);
                int sleepMin = calendar.get(Calendar.MINUTE);

                // --------------- x Axis ---------------
                if (dayOfWeek == Calendar.SUNDAY) {
                    dateLabels.add(weekNames[dayOfWeek - 1] + "\n"
                            + "\n" + SleepFragment.dayMonthFormat.format(historyDigest.isAfterMidnight
                            ? historyDigest.sectionStartDate - 24 * 60 * 60 * 1000
                            : historyDigest.sectionStartDate));
                } else {
                    dateLabels.add("");
                }

                // Placeholder days, which have an end of -1, keep their date label but add no
                // entries or totals, leaving a gap at their x position.
                if (historyDigest.getSectionEndDate() == -1) {
                    continue;
                }

                //----------- Sleep time----------
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, sleepHour);
                calendar.set(Calendar.MINUTE, sleepMin);
                if (sleepHour < 12) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                totalSleepTime += calendar.getTimeInMillis();

                //----------- Score -----------
                totalScore += historyDigest.score;

                //----------- Duration -----------
                totalDuration += historyDigest.duration;

                //----------- Note count -----------
                totalBathCount += historyDigest.noteBathCount;
                totalDrinkCount += historyDigest.noteDrinkCount;
                totalSexCount += historyDigest.noteSexCount;
                totalDreamCount += historyDigest.noteDreamCount;
                totalBabyCount += historyDigest.noteBabyCount;
                // Totals only grow, so after the loop maxNoteCount equals the largest of the five
                // final totals.
                maxNoteCount = Math.max(maxNoteCount, totalBathCount);
                maxNoteCount = Math.max(maxNoteCount, totalDrinkCount);
                maxNoteCount = Math.max(maxNoteCount, totalSexCount);
                maxNoteCount = Math.max(maxNoteCount, totalDreamCount);
                maxNoteCount = Math.max(maxNoteCount, totalBabyCount);

                // Milliseconds to hours: 27,000,000 ms is 7.5 hours.
                float hours = (float) historyDigest.duration / (1000 * 60 * 60);
                maxDurationHours = Math.max(maxDurationHours, hours);

                calendar.setTimeInMillis(historyDigest.sectionEndDate);
                float sleepHours = sleepHour + (sleepMin / 60f);

                // Unlike the bed time, the wake time is put on today's date without any day
                // rollover before it is summed.
                calendar.setTimeInMillis(historyDigest.sectionEndDate);
                int awakeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int awakeMin = calendar.get(Calendar.MINUTE);
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, awakeHour);
                calendar.set(Calendar.MINUTE, awakeMin);
                totalWakeUp += calendar.getTimeInMillis();
                float awakeHours = awakeHour + (awakeMin / 60f);

                // --------------- sleep Duration ---------------
                BarEntry durationEntry = new BarEntry(i, hours);

                // --------------- Regularity ---------------
                // Stacked bar: offset of the sleep time from minStartHour, then the sleep duration in hours
                BarEntry sleepEntry = new BarEntry(i, new float[]{
                        historyDigest.isAfterMidnight ? sleepHours - minStartHour : sleepHours - 24f - minStartHour,
                        hours}, true);
                // Uses the whole hour of bed time; the minutes stay inside the axis because
                // maxSleepTimeAxis gets +1 after the loop.
                minSleepTimeAxis = Math.min(minSleepTimeAxis, historyDigest.isAfterMidnight ? sleepHour : sleepHour - 24);
                maxSleepTimeAxis = Math.max(maxSleepTimeAxis, historyDigest.isAfterMidnight ? sleepHour : sleepHour - 24);

                // 23:59： 23 + 59 / 60f = 23.98f
                Entry sleepHourEntry = new Entry(i, historyDigest.isAfterMidnight ? sleepHours : sleepHours - 24f);

                float awakeHourFinal = awakeHours;
                // A session that starts and ends on the same calendar day before midnight stores
                // its wake hour 24 lower, like its start hour, so a 23:30 wake becomes -0.5. The
                // axis labels map a negative hour h back to h+24.
                if (TimeUtil.isSameDay(historyDigest.sectionStartDate, historyDigest.sectionEndDate, TimeZone.getDefault())) {
                    awakeHour -= 24;
                    awakeHourFinal -= 24;
                    // An after-midnight session undoes the shift, so its wake hour stays as read.
                    if (historyDigest.isAfterMidnight) {
                        awakeHour += 24;
                        awakeHourFinal = awakeHours;
                    }
                }
                // The bounds use the whole wake hour, while the plotted point keeps its minutes.
                minWakeUpAxis = (int) Math.min(minWakeUpAxis, awakeHour);
                maxWakeUpAxis = (int) Math.max(maxWakeUpAxis, awakeHour);
                Entry awakeHourEntry = new Entry(i, awakeHourFinal);

                // --------------- Sleep goal debt ---------------
                float debt = (historyDigest.duration - historyDigest.goalDuration) * 1f / (1000 * 60 * 60f);
                minDebtHours = Math.min(minDebtHours, debt);
                maxDebtHours = Math.max(maxDebtHours, debt);
                Entry debtEntry = new Entry(i, debt);

                // --------------- Sleep goal ---------------
                float goal = historyDigest.duration * 1f / historyDigest.goalDuration;
                if (goal > 1.2f) {
                    goal = 1.2f;
                }
                BarEntry goalPercentEntry = new BarEntry(i, goal);

                // --------------- add entries ---------------
                durationEntries.add(durationEntry);
                regularityEntries.add(sleepEntry);
                sleepTimeEntries.add(sleepHourEntry);
                wakeUpEntries.add(awakeHourEntry);
                debtEntries.add(debtEntry);
                goalEntries.add(goalPercentEntry);

                // --------------- Fall asleep duration ---------------
                if (historyDigest.fallAsleepDuration == -1) {
                    // 未计算入睡时长时默认为4min，也就是240_000ms
                    historyDigest.fallAsleepDuration = 1000 * 60 * 4L;
                }
                // A default of 4 minutes becomes 4.0.
                float fallAsleepMinutes = historyDigest.fallAsleepDuration / (1000 * 60f);
                maxFallAsleepMinutes = Math.max(maxFallAsleepMinutes, fallAsleepMinutes);
                fallAsleepEntries.add(new Entry(i, fallAsleepMinutes));
            }

            // extend the axis maximum by one hour
            maxSleepTimeAxis += 1;
            // extend the axis maximum by one hour
            maxWakeUpAxis += 1;

            // One bar per note type, summed over the whole period, at the same x positions as
            // noteIcons.
            notesEntries.add(new BarEntry(0, totalBathCount));
            notesEntries.add(new BarEntry(1, totalDrinkCount));
            notesEntries.add(new BarEntry(2, totalSexCount));
            notesEntries.add(new BarEntry(3, totalDreamCount));
            notesEntries.add(new BarEntry(4, totalBabyCount));
            // 如果所有的Notes都为0（也就是一个都没有记录），则隐藏这个视图
            if (totalBathCount == 0 && totalDrinkCount == 0 && totalSexCount == 0 && totalDreamCount == 0
                    && totalBabyCount == 0) {
                hasNotes = false;
            }

            // Averages divide by validCount, the number of real sessions counted while loading,
            // which matches the digests that pass the placeholder check.
            averageScore = ArithUtil.divideWithScale(totalScore, validCount, 1);
            averageDuration = ArithUtil.divide2(totalDuration, validCount);
            averageSleepTime = ArithUtil.divide2(totalSleepTime, validCount);
            averageWakeUp = ArithUtil.divide2(totalWakeUp, validCount);
        }
    }

    /**
     * Message 1 is sent after a failure too, so the loading view is always hidden.
     */
    private void loadDataTask() {
        try {
            // Any Throwable from loading is logged and swallowed, leaving whatever state loadData
            // had built when it stopped.
            loadData();
        } catch (Throwable throwable) {
            Log.e("luis2", "UpdateTask -- " + throwable.toString());
        } finally {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Synchronized with updateViews. Every path first calls resetData, sets isEmptyData and
     * isSampleData, then fills the fields either from the database or from sample data.
     */
    private synchronized void loadData() {
        if (null == getContext()) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        Log.i("HistoryMonthFragment", "MONTH::initData, isVip = " + VipActivity.isBillingAvailable(getContext()));
        // Without billing, sample data is shown but not flagged as empty.
        if (!VipActivity.isBillingAvailable(getContext())) {
            setEmptyData(false);
            isSampleData = true;

            resetData();
            loadFakeData();
            return;
        }

        setEmptyData(false);
        isSampleData = false;
        resetData();
        // Only the first element of the result is used; it is the day the 30-day window counts
        // back from.
        long[] timeStarts = SampleDbHelper.getInstance(getContext()).queryLastSectionStartTime(System.currentTimeMillis());
        Log.i("HistoryMonthFragment", "MONTH::initData, times = " + timeStarts);
        // 没有数据，加载FakeData
        if (timeStarts == null) {
            setEmptyData(true);
            isSampleData = true;
            loadFakeData();
            return;
        } else {
            validCount = 0;
            // Offsets 0 to -29 cover 30 days, ending on the day of timeStarts[0]. Digests are
            // added newest first, and computeChartData sorts them.
            for (int i = 0; i > -30; i--) {
                calendar.setTimeInMillis(timeStarts[0]);
                calendar.add(Calendar.DAY_OF_MONTH, i);
                // 有数据的日期从数据库中获取摘要，没有数据的日期只填入开始日期
                HistoryDigest historyDigest = SampleDbHelper.getInstance(getContext()).querySectionDigest(calendar.getTimeInMillis());
                if (null != historyDigest) {
                    validCount++;

                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTimeInMillis(historyDigest.sectionStartDate);
                    int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                    startCalendar.setTimeInMillis(historyDigest.sectionEndDate);
                    int endHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                    // Same sign rule as the chart bounds. A 22:15 start gives -2, an
                    // after-midnight 01:15 start gives 1.
                    minStartHour = Math.min(minStartHour, historyDigest.isAfterMidnight ? startHour : startHour - 24);
                    // A session that ends on the day it started, and does not start after
                    // midnight, ends before midnight, so its end hour is shifted down by 24. 22:00
                    // to 23:30 gives -1; 23:00 to 07:10 on the next day gives 7.
                    if (TimeUtil.isSameDay(historyDigest.sectionStartDate, historyDigest.sectionEndDate, TimeZone.getDefault())) {
                        maxEndHour = Math.max(maxEndHour, endHour - 24);
                        if (historyDigest.isAfterMidnight) {
                            maxEndHour = Math.max(maxEndHour, endHour);
                        }
                    } else {
                        maxEndHour = Math.max(maxEndHour, endHour);
                    }
                } else {
                    // "虚假的" summary 实体
                    historyDigest = new HistoryDigest();
                    // A placeholder is dated 20:00 on the missing day, with an end of -1 as its
                    // marker. It gets a date label but no chart entries.
                    calendar.set(Calendar.HOUR_OF_DAY, 20);
                    historyDigest.setSectionStartDate(calendar.getTimeInMillis());
                    historyDigest.setSectionEndDate(-1);
                }
                digests.add(historyDigest);
            }
            Log.i("HistoryMonthFragment", "MONTH::initData, mValidCount = " + validCount);

            // Fewer than 3 real sessions discards the partial results and shows sample data
            // flagged as empty. resetData must run again because the loop already filled digests
            // and the bounds.
            if (validCount < 3) {
                setEmptyData(true);
                isSampleData = true;

                resetData();
                loadFakeData();
                return;
            }
            // One hour of headroom above the latest wake hour, as with the sleep and wake axes.
            maxEndHour += 1;

            computeChartData();
            // Posted only after real data is computed; the sample-data paths do not post it.
            EventBus.getDefault().post(new HistoryAllFragment.UpdateEvent());
        }
    }

    /**
     * Parses the asset into a new digests list, then recounts validCount and the start and end
     * bounds with the same rules as loadData, before the shared computeChartData runs.
     */
    private void loadFakeData() {
        try {

            StringBuilder json = new StringBuilder();
            AssetManager assetManager = getContext().getResources().getAssets();
            InputStream inputStream = assetManager.open("history_fake_month_data.json");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String string;
            while ((string = bufferedReader.readLine()) != null) {
                json.append(string);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();

            // Replaces the digests list outright; the other lists and bounds must already be reset
            // by the caller.
            digests = new Gson()
                    .fromJson(json.toString(), new TypeToken<List<HistoryDigest>>() {
                    }.getType());

            validCount = 0;
            HistoryDigest historyDigest;
            for (int i = 0; i < digests.size(); i++) {
                historyDigest = digests.get(i);
                // Placeholders in the sample file use the same end marker of -1 and are excluded
                // from validCount and the bounds.
                if (historyDigest.getSectionEndDate() == -1) {
                    continue;
                }
                validCount++;
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(historyDigest.sectionStartDate);
                int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                startCalendar.setTimeInMillis(historyDigest.sectionEndDate);
                int endHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                minStartHour = Math.min(minStartHour, historyDigest.isAfterMidnight ? startHour : startHour - 24);
                if (TimeUtil.isSameDay(historyDigest.sectionStartDate, historyDigest.sectionEndDate, TimeZone.getDefault())) {
                    maxEndHour = Math.max(maxEndHour, endHour - 24);
                    if (historyDigest.isAfterMidnight) {
                        maxEndHour = Math.max(maxEndHour, endHour);
                    }
                } else {
                    maxEndHour = Math.max(maxEndHour, endHour);
                }
            }

            maxEndHour += 1;

            computeChartData();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.logDebug("luis", "initFakeData e = " + e);
        }
    }

    private void setEmptyData(boolean emptyData) {
        isEmptyData = emptyData;
    }

    /**
     * Restores every list, the calendar and each sentinel bound. computeChartData appends to the
     * lists and folds new values into the existing bounds, so skipping this would mix in data from
     * an earlier load.
     */
    private void resetData() {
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
        calendar = Calendar.getInstance();

        minStartHour = 24;
        maxEndHour = 0;
        minDebtHours = 24;
        maxDebtHours = 0;
        maxNoteCount = 0;
        maxDurationHours = 0;
        maxFallAsleepMinutes = 0;
        minSleepTimeAxis = 24;
        maxSleepTimeAxis = -24;
        minWakeUpAxis = 24;
        maxWakeUpAxis = -24;
        hasNotes = true;
    }
}

/*
 * Configures MPAndroidChart bar and line charts with a shared look and fills them with data. Call
 * a setup method first to style the axes and install index labels, then a setBarData or
 * setLineData variant to add or replace entries. The data methods reuse the chart's first data set
 * when one exists, so options set at creation are fixed by the first call. Bar widths are computed
 * after layout through the static viewportScale. Style 0 is the default and 1 fixes a 30-slot x
 * range; on line data, 2 handles a single point specially.
 */
package app.common;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.evdavan.aio.chart.ChartTextRenderer;
import util.android.view.LayoutUtils;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import java.util.List;

public class ChartUtil {

    /**
     * Style 0: no vertical grid lines, and the x range is left to the library.
     */
    public static void setupBarChart(BarChart barChart, List<String> xValues) {
        setupBarChartStyled(barChart, xValues, 0);
    }

    /**
     * Styles a non-interactive bar chart with no legend or description, using semi-transparent
     * white text and faint grid lines. Any non-zero style adds vertical grid lines, and only style
     * 1 fixes the x range.
     */
    public static void setupBarChartStyled(BarChart barChart, List<String> xValues, int style) {
        barChart.setTouchEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBorders(false);

        Description description = new Description();
        description.setEnabled(false);
        barChart.setDescription(description);

        barChart.getLegend().setEnabled(false);

        YAxis leftAxis = barChart.getAxisLeft();
        YAxis rightAxis = barChart.getAxisRight();
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#80FFFFFF"));
        xAxis.setTextSize(12f);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(style != 0);
        xAxis.setGridColor(Color.parseColor("#1AD8D8D8"));
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.parseColor("#1AD8D8D8"));
        xAxis.setYOffset(10f);

        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#1AD8D8D8"));
        leftAxis.setDrawAxisLine(false);
        leftAxis.setTextColor(Color.parseColor("#80FFFFFF"));
        leftAxis.setTextSize(12f);
        leftAxis.setXOffset(15f);

        rightAxis.setDrawAxisLine(false);
        // Only the left axis carries values; the right one is hidden entirely.
        rightAxis.setEnabled(false);

        // Bars are measured from zero, so the left axis always includes it.
        leftAxis.setStartAtZero(true);

        if (style == 1) {
            // Style 1 reserves exactly 30 slots: with bars at x 0 to 29, the half-unit margins at
            // -0.5 and 29.5 keep the first and last bar fully inside the chart.
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(29.5f);
            xAxis.setLabelCount(30);
        }

        // Granularity 1 keeps labels on whole x values, which is what IndexAxisValueFormatter
        // needs to map x = i to xValues.get(i).
        xAxis.setGranularity(1f);

        // With a null or empty list, the chart keeps the default numeric labels, the default
        // renderer and no extra bottom offset.
        if (xValues != null && xValues.size() > 0) {
            xAxis.setValueFormatter(new IndexAxisValueFormatter(xValues));
            ChartTextRenderer xAxisRender = new ChartTextRenderer(
                    barChart.getViewPortHandler(), xAxis,
                    barChart.getTransformer(YAxis.AxisDependency.LEFT));
            barChart.setXAxisRenderer(xAxisRender);

            // The 30 units of extra offset under the content are added only when text labels are
            // installed.
            float extraW = 30f;
            barChart.setExtraBottomOffset(extraW);
        }
    }

    /**
     * Style 0: no vertical grid lines, and the x range is left to the library.
     */
    public static void setupLineChart(LineChart lineChart, List<String> xValues) {
        setupLineChartStyled(lineChart, xValues, 0);
    }

    /**
     * Same look as the bar setup. The differences are that the left axis is not tied to zero, the
     * left axis gets granularity 1, and style 1 uses a range without half-slot margins.
     */
    public static void setupLineChartStyled(LineChart lineChart, List<String> xValues, int style) {
        lineChart.setTouchEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);

        Description description = new Description();
        description.setEnabled(false);
        lineChart.setDescription(description);

        lineChart.getLegend().setEnabled(false);

        YAxis leftAxis = lineChart.getAxisLeft();
        YAxis rightAxis = lineChart.getAxisRight();
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#80FFFFFF"));
        xAxis.setTextSize(12f);
        xAxis.setDrawLabels(true);
        xAxis.setYOffset(10f);
        xAxis.setDrawGridLines(style != 0);
        xAxis.setGridColor(Color.parseColor("#1AD8D8D8"));

        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.parseColor("#1AD8D8D8"));

        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#1AD8D8D8"));
        leftAxis.setDrawAxisLine(false);
        leftAxis.setTextColor(Color.parseColor("#80FFFFFF"));
        leftAxis.setTextSize(12f);
        leftAxis.setXOffset(15f);

        rightAxis.setDrawAxisLine(false);
        rightAxis.setEnabled(false);

        // Unlike the bar chart, the left axis is not forced to include zero, so it can fit the
        // data range.
        leftAxis.setStartAtZero(false);

        xAxis.setGranularity(1f);
        // Granularity 1 on the left axis stops it from showing fractional steps.
        leftAxis.setGranularity(1f);

        if (style == 1) {
            // Style 1 spans x 0 to 29 with 30 labels, so points at whole indices sit on the axis
            // edges rather than half a slot in.
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(29f);
            xAxis.setLabelCount(30);
        }

        // Unlike the bar setup, this reads the size directly, so xValues must be a non-null list.
        if (xValues.size() > 0) {
            xAxis.setValueFormatter(new IndexAxisValueFormatter(xValues));
            ChartTextRenderer xAxisRender = new ChartTextRenderer(
                    lineChart.getViewPortHandler(), xAxis,
                    lineChart.getTransformer(YAxis.AxisDependency.LEFT));
            lineChart.setXAxisRenderer(xAxisRender);

            float extraW = 30f;
            lineChart.setExtraBottomOffset(extraW);
        }
    }

    /**
     * Content width in pixels of the chart last measured by a post-layout callback. It is static,
     * so all charts share it; each callback overwrites it before reading it.
     */
    private static float viewportScale;

    /**
     * Non-animated variant: bar width is based on 30 slots of 5dp.
     */
    public static void setBarData(final BarChart barChart, final List<BarEntry> values, final int color1, final int color2) {
        setBarDataAnimated(barChart, values, color1, color2, false);
    }

    /**
     * Puts values into the chart, reusing the first data set when one exists and otherwise
     * creating a gradient-coloured one. In both cases the bar width is set afterwards, in a
     * callback given to LayoutUtils.runAfterLayout. The animated flag only selects the width
     * formula; nothing here starts an animation.
     */
    public static void setBarDataAnimated(final BarChart barChart, final List<BarEntry> values, final int color1, final int color2, boolean animated) {

        // Update path: color1 and color2 are ignored, because the existing data set keeps the
        // gradient it was created with.
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            final BarData data = barChart.getData();
            data.notifyDataChanged();
            barChart.notifyDataSetChanged();
            barChart.invalidate();

            if (animated) {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    // Bar width is in x units, so pixels are divided by the content width. For
                    // example, 7 values at 16dp on a density-2 screen give 224 px, and over 896 px
                    // of content that is 0.25 of a slot.
                    float groupWidth = values.size() * Utils.convertDpToPixel(16f);
                    float groupSpace = groupWidth / viewportScale;
                    data.setBarWidth(groupSpace);
                    barChart.notifyDataSetChanged();
                });
            } else {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    // Fixed width of 30 x 5dp, whatever the number of values. On a density-2
                    // screen that is 300 px, which over 900 px of content gives about 0.33 of a
                    // slot.
                    float groupWidth = 30f * Utils.convertDpToPixel(5f);
                    float groupSpace = groupWidth / viewportScale;
                    data.setBarWidth(groupSpace);
                    barChart.notifyDataSetChanged();
                });
            }

        } else {
            BarData data = new BarData();

            BarDataSet dataSet = new BarDataSet(values, "barChart");
            dataSet.setDrawValues(false);

            // Gradient colours are applied only here, when the data set is first created.
            dataSet.setGradientColor(color1, color2);

            data.addDataSet(dataSet);
            barChart.setData(data);
            if (!animated) {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    float groupWidth = 30f * Utils.convertDpToPixel(5f);
                    float groupSpace = groupWidth / viewportScale;
                    data.setBarWidth(groupSpace);
                    barChart.notifyDataSetChanged();
                });
            } else {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    float groupWidth = values.size() * Utils.convertDpToPixel(16f);
                    float groupSpace = groupWidth / viewportScale;
                    data.setBarWidth(groupSpace);
                    barChart.notifyDataSetChanged();
                });
            }

            // Redraws with the library's default bar width; the callback above replaces it after
            // layout.
            barChart.invalidate();
        }
    }

    /**
     * Replaces any limit line on the left axis with a single new one at value. A null label gets a
     * fixed default text, strokeColor -1 keeps the library's colours, and doDash selects a 10-on,
     * 10-off dash pattern.
     */
    public static void addLimitLine(LineChart lineChart, float value, String label, int strokeColor, boolean doDash) {
        String preFix = label == null ? "\u9650\u5236\u7ebf" : label;

        LimitLine ll = new LimitLine(value, preFix);
        if (strokeColor != -1) {
            ll.setLineColor(strokeColor);
            ll.setTextColor(strokeColor);
        }

        if (doDash) {
            ll.enableDashedLine(10f, 10f, 0f);
        } else {
            ll.disableDashedLine();
        }

        YAxis leftAxis = lineChart.getAxisLeft();
        // Clearing first means repeated calls move the line instead of stacking several.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(ll);
        lineChart.invalidate();
    }

    /**
     * Fills or refreshes a line chart from values. On refresh only the entries change, plus the
     * circle toggle for style 2, so the mode, colour, gradient and radii set on creation stay as
     * they were.
     */
    public static void setLineDataFull(LineChart lineChart, List<Entry> values, LineDataSet.Mode lineMode, int strokeColor, Drawable gradient, int style) {
        if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            if (style == 2) {
                // Style 2 shows circles only for a lone entry, since one point has no segment to
                // draw; with two or more entries they are hidden again.
                set1.setDrawCircles(values.size() == 1);
            }
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
            lineChart.invalidate();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setColor(strokeColor);
            set1.setLineWidth(2f);
            set1.setMode(lineMode);
            // Circles start on only in straight-line mode; curved modes start without them.
            set1.setDrawCircles(lineMode == LineDataSet.Mode.LINEAR);


            // Radii per style: 0 gives 6 with a hole of 4, and 1 gives 3.6 with a hole of 2.5.
            // Style 2 sets only a hole of 3, and only for a single entry; any other style keeps
            // the library defaults.
            switch (style) {
                case 2:
                    if (values.size() == 1) {
                        set1.setCircleHoleRadius(3);
                        set1.setDrawCircles(true);
                    }
                    break;
                case 1:
                    set1.setCircleRadius(3.6f);
                    set1.setCircleHoleRadius(2.5f);
                    break;
                case 0:
                    set1.setCircleRadius(6);
                    set1.setCircleHoleRadius(4);
                    break;
            }
            // Circle and hole share the stroke colour, so the hole does not stand out in another
            // colour.
            set1.setCircleColor(strokeColor);
            set1.setCircleHoleColor(strokeColor);

            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);

            if (gradient != null) {
                set1.setDrawFilled(true);
                set1.setFillDrawable(gradient);
                // The fill reaches down to the left axis minimum, read at draw time, rather than
                // to zero; this matters because the line chart's axis need not start at zero.
                set1.setFillFormatter((dataSet, dataProvider) -> lineChart.getAxisLeft().getAxisMinimum());
            }

            // create a data object with the data sets
            LineData data = new LineData(set1);
            lineChart.setData(data);
            lineChart.invalidate();
        }
    }

    /**
     * Style 0 with the fixed stroke colour.
     */
    public static void setLineData(LineChart lineChart, List<Entry> values, LineDataSet.Mode lineMode, Drawable gradient) {

        setLineDataColored(lineChart, values, lineMode, gradient, 0);
    }

    public static void setLineDataColored(LineChart lineChart, List<Entry> values, LineDataSet.Mode lineMode, Drawable gradient, int style) {
        // Every line set through this method and setLineData gets the same fixed stroke colour.
        setLineDataFull(lineChart, values, lineMode, Color.parseColor("#4ED1EF"), gradient, style);
    }

}

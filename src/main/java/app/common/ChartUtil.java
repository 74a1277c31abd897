package app.common;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.evdavan.aio.chart.ChartTextRenderer;
import util.android.view.LayoutUtils;

import c.b.a.a.c.c_2;
import c.b.a.a.c.g_2;
import c.b.a.a.c.h_2;
import c.b.a.a.c.i_2;
import c.b.a.a.d.a_2;
import c.b.a.a.d.b_2;
import c.b.a.a.d.o;
import c.b.a.a.d.p;
import c.b.a.a.d.q;
import c.b.a.a.e.e_2;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import java.util.List;

/**
 * Applies one shared dark look to bar and line charts and fills each with a single data set.
 */
public class ChartUtil {

    public static void setupBarChart(BarChart barChart, List<String> xValues) {
        setupBarChartStyled(barChart, xValues, 0);
    }

    /**
     * Style 0 is the default, and any non-zero style changes the flag on the next-but-four line.
     * Style 1 also sets fixed values for 30 x positions: -0.5 and 29.5 here, but 0 and 29 for line
     * charts.
     */
    public static void setupBarChartStyled(BarChart barChart, List<String> xValues, int style) {
        barChart.setTouchEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBorders(false);

        c_2 description = new c_2();
        description.g(false);
        barChart.setDescription(description);

        barChart.getLegend().g(false);

        i_2 leftAxis = barChart.getAxisLeft();
        i_2 rightAxis = barChart.getAxisRight();
        h_2 xAxis = barChart.getXAxis();
        xAxis.i0(h_2.a_2.BOTTOM);
        xAxis.h(Color.parseColor("#80FFFFFF"));
        xAxis.i(12f);
        xAxis.W(true);
        xAxis.U(style != 0);
        xAxis.Y(Color.parseColor("#1AD8D8D8"));
        xAxis.T(true);
        xAxis.Q(Color.parseColor("#1AD8D8D8"));
        xAxis.k(10f);

        leftAxis.U(true);
        leftAxis.Y(Color.parseColor("#1AD8D8D8"));
        leftAxis.T(false);
        leftAxis.h(Color.parseColor("#80FFFFFF"));
        leftAxis.i(12f);
        leftAxis.j(15f);

        rightAxis.T(false);
        rightAxis.g(false);

        leftAxis.w0(true);

        if (style == 1) {
            xAxis.S(-0.5f);
            xAxis.R(29.5f);
            xAxis.a0(30);
        }

        xAxis.X(1f);

        // A null or empty list keeps the default labels and renderer and adds no bottom offset.
        if (xValues != null && xValues.size() > 0) {
            xAxis.e0(new e_2(xValues));
            ChartTextRenderer xAxisRender = new ChartTextRenderer(
                    barChart.getViewPortHandler(), xAxis,
                    barChart.a(i_2.a_2.LEFT));
            barChart.setXAxisRenderer(xAxisRender);

            float extraW = 30f;
            // The extra 30 bottom offset is only added together with the custom label renderer.
            barChart.setExtraBottomOffset(extraW);
        }
    }

    public static void setupLineChart(LineChart lineChart, List<String> xValues) {
        setupLineChartStyled(lineChart, xValues, 0);
    }

    public static void setupLineChartStyled(LineChart lineChart, List<String> xValues, int style) {
        lineChart.setTouchEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);

        c_2 description = new c_2();
        description.g(false);
        lineChart.setDescription(description);

        lineChart.getLegend().g(false);

        i_2 leftAxis = lineChart.getAxisLeft();
        i_2 rightAxis = lineChart.getAxisRight();
        h_2 xAxis = lineChart.getXAxis();
        xAxis.i0(h_2.a_2.BOTTOM);
        xAxis.h(Color.parseColor("#80FFFFFF"));
        xAxis.i(12f);
        xAxis.W(true);
        xAxis.k(10f);
        xAxis.U(style != 0);
        xAxis.Y(Color.parseColor("#1AD8D8D8"));

        xAxis.T(true);
        xAxis.Q(Color.parseColor("#1AD8D8D8"));

        leftAxis.U(true);
        leftAxis.Y(Color.parseColor("#1AD8D8D8"));
        leftAxis.T(false);
        leftAxis.h(Color.parseColor("#80FFFFFF"));
        leftAxis.i(12f);
        leftAxis.j(15f);

        rightAxis.T(false);
        rightAxis.g(false);

        leftAxis.w0(false);

        xAxis.X(1f);
        leftAxis.X(1f);

        if (style == 1) {
            xAxis.S(0f);
            xAxis.R(29f);
            xAxis.a0(30);
        }

        // Unlike the bar version, xValues must not be null here.
        if (xValues.size() > 0) {
            xAxis.e0(new e_2(xValues));
            ChartTextRenderer xAxisRender = new ChartTextRenderer(
                    lineChart.getViewPortHandler(), xAxis,
                    lineChart.a(i_2.a_2.LEFT));
            lineChart.setXAxisRenderer(xAxisRender);

            float extraW = 30f;
            lineChart.setExtraBottomOffset(extraW);
        }
    }

    /**
     * Shared by all charts and written only inside layout callbacks, so the last callback to run
     * sets it.
     */
    private static float viewportScale;

    public static void setBarData(final BarChart barChart, final List<c.b.a.a.d.c_2> values, final int color1, final int color2) {
        setBarDataAnimated(barChart, values, color1, color2, false);
    }

    /**
     * Spacing is computed after layout because the viewport scale is read only then. Both paths
     * use the same two formulas; only the branch order differs.
     */
    public static void setBarDataAnimated(final BarChart barChart, final List<c.b.a.a.d.c_2> values, final int color1, final int color2, boolean animated) {

        // Existing chart data is reused: its first set takes the new values and keeps its earlier
        // styling. color1 and color2 apply only when the data is first created.
        if (barChart.getData() != null && barChart.getData().g() > 0) {
            b_2 set1 = (b_2) barChart.getData().f(0);
            set1.d1(values);
            final a_2 data = barChart.getData();
            data.t();
            barChart.s();
            barChart.invalidate();

            if (animated) {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    // Animated spacing grows with the bar count: 7 values give 7 times the
                    // converted 16. The fixed form uses 30 times the converted 5, whatever the
                    // count.
                    float groupWidth = values.size() * c.b.a.a.k.i_2.e(16f);
                    float groupSpace = groupWidth / viewportScale;
                    data.v(groupSpace);
                    barChart.s();
                });
            } else {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    float groupWidth = 30f * c.b.a.a.k.i_2.e(5f);
                    float groupSpace = groupWidth / viewportScale;
                    data.v(groupSpace);
                    barChart.s();
                });
            }

        } else {
            a_2 data = new a_2();

            b_2 dataSet = new b_2(values, "barChart");
            dataSet.W0(false);

            dataSet.X0(color1, color2);

            data.a(dataSet);
            barChart.setData(data);
            if (!animated) {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    float groupWidth = 30f * c.b.a.a.k.i_2.e(5f);
                    float groupSpace = groupWidth / viewportScale;
                    data.v(groupSpace);
                    barChart.s();
                });
            } else {
                LayoutUtils.runAfterLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    float groupWidth = values.size() * c.b.a.a.k.i_2.e(16f);
                    float groupSpace = groupWidth / viewportScale;
                    data.v(groupSpace);
                    barChart.s();
                });
            }

            // Redraws now; the layout callback updates the chart again once the spacing is known.
            barChart.invalidate();
        }
    }

    public static void addLimitLine(LineChart lineChart, float value, String label, int strokeColor, boolean doDash) {
        // A null label falls back to a fixed default label.
        String preFix = label == null ? "\u9650\u5236\u7ebf" : label;

        g_2 ll = new g_2(value, preFix);
        // -1 means the limit line keeps its default colors.
        if (strokeColor != -1) {
            ll.u(strokeColor);
            ll.h(strokeColor);
        }

        if (doDash) {
            ll.m(10f, 10f, 0f);
        } else {
            ll.l();
        }

        i_2 leftAxis = lineChart.getAxisLeft();
        leftAxis.N();
        leftAxis.l(ll);
        lineChart.invalidate();
    }

    /**
     * The update path only swaps values and keeps mode, colors and gradient from creation. Of the
     * styles, only style 2 is looked at again.
     */
    public static void setLineDataFull(LineChart lineChart, List<o> values, q.a_2 lineMode, int strokeColor, Drawable gradient, int style) {
        if (lineChart.getData() != null && lineChart.getData().g() > 0) {
            q set1 = (q) lineChart.getData().f(0);
            set1.d1(values);
            if (style == 2) {
                // Style 2 sets the flag for a single value and clears it once more values arrive.
                set1.n1(values.size() == 1);
            }
            lineChart.getData().t();
            lineChart.s();
            lineChart.invalidate();
        } else {
            // create a dataset and give it a type
            q set1 = new q(values, "");
            set1.V0(strokeColor);
            set1.h1(2f);
            set1.p1(lineMode);
            // The flag starts true only in LINEAR mode. Style 2 with a single value forces it
            // true.
            set1.n1(lineMode == q.a_2.LINEAR);


            // Styles other than 0, 1 and 2 leave the sizes at the data set defaults.
            switch (style) {
                case 2:
                    if (values.size() == 1) {
                        set1.l1(3);
                        set1.n1(true);
                    }
                    break;
                case 1:
                    set1.m1(3.6f);
                    set1.l1(2.5f);
                    break;
                case 0:
                    set1.m1(6);
                    set1.l1(4);
                    break;
            }
            set1.j1(strokeColor);
            set1.k1(strokeColor);

            set1.W0(false);
            set1.Y0(false);

            if (gradient != null) {
                set1.f1(true);
                set1.g1(gradient);
                // The fill callback reads the left axis each time it runs, so it follows later
                // axis changes.
                set1.o1((dataSet, dataProvider) -> lineChart.getAxisLeft().r());
            }

            // create a data object with the data sets
            p data = new p(set1);
            lineChart.setData(data);
            lineChart.invalidate();
        }
    }

    public static void setLineData(LineChart lineChart, List<o> values, q.a_2 lineMode, Drawable gradient) {

        setLineDataColored(lineChart, values, lineMode, gradient, 0);
    }

    public static void setLineDataColored(LineChart lineChart, List<o> values, q.a_2 lineMode, Drawable gradient, int style) {
        // Fixed stroke color #4ED1EF.
        setLineDataFull(lineChart, values, lineMode, Color.parseColor("#4ED1EF"), gradient, style);
    }

}

/*
 * Fills one record card per RecordData: the score, bar chart, date and clock times, total
 * duration, average decibels, and three rings showing the awake, light and deep share of the stage
 * counts. Formatting goes through static helpers on RecordActivity and SleepTimeFormatter.
 * RecordActivity.initStatusView fills the status area. The setting image is registered as a child
 * click target, so the list's child-click listener receives taps on it.
 */
package com.garsatix.snore.insomnia.records.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sleep.util.SleepTimeFormatter;

import app.common.ArithUtil;

import com.garsatix.snore.common.adapter.BaseQuickAdapter;
import com.garsatix.snore.common.adapter.BaseViewHolder;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.App;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.record.RecordActivity;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.result.CirclePercentView;

import util.android.widget.BarChartView;

public class RecordsAdapter extends BaseQuickAdapter<RecordFragment.RecordData, BaseViewHolder> {
    /**
     * Used for every resource lookup and formatting helper in this adapter, so it must not be null
     * when rows are bound.
     */
    private Context context;

    public RecordsAdapter(Context context) {
        super(R.layout.record_fragment_item);
        this.context = context;
    }

    /**
     * Puts the month-day text of the timestamp into the record_item_date format string; the lint
     * suppression silences the format-argument check on that resource.
     */
    @SuppressLint("StringFormatInvalid")
    private String formatDate(long time) {
        return String.format(context.getResources().getString(R.string.record_item_date), SleepFragment.monthDayFormat.format(time));
    }

    /**
     * Resolves a color resource through Resources.getColor without a theme; used for the gray
     * parts of the minute and decibel texts.
     */
    private int getColor2(int colorId) {
        return context.getResources().getColor(colorId);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecordFragment.RecordData record) {
        // Registering the setting image here routes its taps to the adapter's child-click listener
        // instead of the row click.
        helper.addOnClickListener(R.id.setting_image);
        ImageView settingImage = helper.getView(R.id.setting_image);
        TextView orderText = helper.getView(R.id.order_text);
        BarChartView barView = helper.getView(R.id.bar_view);

        TextView dateText = helper.getView(R.id.date_text);
        TextView startText = helper.getView(R.id.start_text);
        TextView endText = helper.getView(R.id.end_text);
        LinearLayout factorContainer = helper.getView(R.id.factor_container);
        LinearLayout factorIconsContainer = helper.getView(R.id.factor_icons_container);
        CirclePercentView awakeProgress = helper.getView(R.id.awake_progress);
        TextView awakeDurationText = helper.getView(R.id.awake_duration_tv);
        CirclePercentView lightProgress = helper.getView(R.id.light_progress);
        TextView lightDurationText = helper.getView(R.id.light_duration_tv);
        CirclePercentView deepProgress = helper.getView(R.id.deep_progress);
        TextView deepDurationText = helper.getView(R.id.deep_duration_tv);
        TextView firstText = helper.getView(R.id.first_text);
        TextView secondText = helper.getView(R.id.second_text);
        TextView thirdText = helper.getView(R.id.third_text);
        TextView forthText = helper.getView(R.id.forth_text);
        ViewGroup statusContainer = helper.getView(R.id.status_container);
        TextView statusText = helper.getView(R.id.status_text);
        TextView debugText = helper.getView(R.id.debug_text);
        // The score and the fixed "/10" suffix go to buildColoredText as two parts, so a score of
        // 7 is shown as 7 followed by /10.
        orderText.setText(RecordActivity.buildColoredText(context, record.score + "", "/10"));
        barView.setAppCode(record.appCode);
        barView.updateModels(record.bars, false);

        dateText.setText(formatDate(record.startTime));
        startText.setText(RecordActivity.formatClock(record.startTime));
        endText.setText(RecordActivity.formatClock(record.endTime));
        // The absolute value keeps the duration positive even if end is before start; for example,
        // 23:00 to 07:00 the next day gives 28,800,000 ms, which is eight hours.
        long duration = Math.abs(record.endTime - record.startTime);
        firstText.setText(RecordActivity.buildMinuteText(context, duration, getColor2(R.color.light_gray_color)));
        secondText.setText(SleepTimeFormatter.buildDurationText(context, record.startTime, R.color.light_gray_color, 14));
        thirdText.setText(SleepTimeFormatter.buildDurationText(context, record.endTime, R.color.light_gray_color, 14));
        forthText.setText(RecordActivity.buildDbText(context, (long) record.averageDb, getColor2(R.color.light_gray_color)));
        // Debug text is only written in debug builds; otherwise the debug view is left untouched.
        if (App.isDebug) {
            String debugContent = "[" + record.sectionStartId + " ] " + record.label + ", " + record.detail + "\n" + SleepFragment.shortDateMinuteFormat.format(record.startTime) + " - " + SleepFragment.shortDateMinuteFormat.format(record.endTime);
            debugText.setText(debugContent);
        }


        // A zero total skips every stage ratio below to avoid dividing by zero. In that case the
        // stage rings and texts are reset to zero.
        int total = record.totalCount;
        if (total != 0) {

            // Each stage ratio is multiplied by 100 for the ring; for example, 120 awake out of
            // 480 total gives 0.25, which shows as 25.
            float awakePercent = (float) ArithUtil.divide2(record.awakeCount, total);
            awakeProgress.setProgress(awakePercent * 100);
            // Each count is treated as one minute. Awake time drops one minute and is floored at
            // zero, so an awakeCount of 5 gives 240,000 ms and 0 gives 0.
            CharSequence awakeDuration = RecordActivity.buildMinuteText(context, Math.max(record.awakeCount - 1, 0) * 60000L, getColor2(R.color.light_gray_color));
            awakeDurationText.setText(awakeDuration);

            float lightSleepPercent = (float) ArithUtil.divide2(record.lightCount, record.totalCount);
            lightProgress.setProgress(lightSleepPercent * 100);
            // The 60000L literal makes the multiplication long, so large counts do not overflow
            // int arithmetic.
            CharSequence lightDuration = RecordActivity.buildMinuteText(context, record.lightCount * 60000L, getColor2(R.color.light_gray_color));
            lightDurationText.setText(lightDuration);

            float deepSleepPercent = (float) ArithUtil.divide2(record.deepCount, record.totalCount);
            deepProgress.setProgress(deepSleepPercent * 100);
            CharSequence deepDuration = RecordActivity.buildMinuteText(context, record.deepCount * 60000L, getColor2(R.color.light_gray_color));
            deepDurationText.setText(deepDuration);

        } else {
            // The zero values must be set explicitly because a recycled holder would otherwise
            // keep the previous record's rings and texts.
            awakeProgress.setProgress(0);
            awakeDurationText.setText(RecordActivity.buildMinuteText(context, 0L, getColor2(R.color.light_gray_color)));
            lightProgress.setProgress(0);
            lightDurationText.setText(RecordActivity.buildMinuteText(context, 0L, getColor2(R.color.light_gray_color)));
            deepProgress.setProgress(0);
            deepDurationText.setText(RecordActivity.buildMinuteText(context, 0L, getColor2(R.color.light_gray_color)));
        }

        // Returning false leaves the long press unconsumed, so it is passed on like an unhandled
        // long click.
        settingImage.setOnLongClickListener(v -> {
            return false;
        });

        RecordActivity.initStatusView(record, statusContainer, statusText);
    }
}

/*
 * Shows one cell per day of the current week. The days run Sunday to Saturday, stored as
 * start-of-day timestamps, and the labels come from week_string_array. A cell is highlighted when
 * selected, and its text is brighter when some section ended on that day. The constructor builds
 * the days, loads the recorded days, sets the labels and selects today.
 */
package com.garsatix.snore.insomnia.records.adapter;

import android.content.Context;
import android.graphics.Color;

import com.garsatix.snore.common.adapter.BaseQuickAdapter;
import com.garsatix.snore.common.adapter.BaseViewHolder;
import com.garsatix.snore.common.utils.ResUtils;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.model.SampleDbHelper;

import app.common.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import util.android.view.ScreenUtil;
import util.android.widget.RoundRectLayout;

public class RecordsWeekAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private int selectedPosition = -1;
    private List<Long> weekDays;
    private List<Long> recordedDays;

    public RecordsWeekAdapter(Context context) {
        super(R.layout.item_records_week);
        String[] weeitems = context.getResources().getStringArray(R.array.week_string_array);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        weekDays = new ArrayList<>();
        // Offsets are taken from today's DAY_OF_WEEK (1 is Sunday); if today is Wednesday (4), day
        // 1 maps to three days back and day 7 to three days ahead.
        for (int currentDay = 1; currentDay <= 7; currentDay++) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, currentDay - today);
            weekDays.add(DateUtil.startOfDay(calendar.getTimeInMillis()));
        }
        loadRecordedDays(context);
        // Labels are set only when the array has exactly seven entries; otherwise the adapter has
        // no data and no cells are bound.
        if (weeitems.length == weekDays.size())
            setNewData(new ArrayList<>(Arrays.asList(weeitems)));
        selectPosition(getTodayPosition());
    }

    /**
     * indexOf gives -1 when the current day is no longer in the stored week, for example after
     * midnight on Saturday, and that leaves no cell highlighted.
     */
    public int getTodayPosition() {
        if (weekDays != null) {
            return weekDays.indexOf(DateUtil.startOfDay(Calendar.getInstance().getTimeInMillis()));
        }
        return selectedPosition;
    }

    /**
     * Each section is reduced to the start of its end date, duplicates are skipped and the list is
     * sorted ascending, so a day is listed once however many sections ended on it.
     */
    public void loadRecordedDays(Context context) {
        recordedDays = new ArrayList<>();
        List<SyncHelper.Digest> digests = SampleDbHelper.getInstance(context).querySectionDigests();
        for (SyncHelper.Digest digest : digests) {
            long sectionEndDay = DateUtil.startOfDay(digest.sectionEndDate);
            if (!recordedDays.contains(sectionEndDay)) {
                recordedDays.add(sectionEndDay);
            }
        }
        Collections.sort(recordedDays);
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        // The adapter position indexes weekDays directly, so the label list and weekDays must stay
        // in the same Sunday-first order.
        int pos = holder.getAdapterPosition();
        //获取动态宽高
        ScreenUtil.setViewSize(holder.itemView, 42, 56);
        holder.setText(R.id.week_tv, item);
        holder.setText(R.id.week_number_tv, DateUtil.getDayOfMonth(weekDays.get(pos)) + "");
        RoundRectLayout view = (RoundRectLayout) holder.itemView;
        if (selectedPosition == pos) {
            view.setPaintColor(Color.parseColor("#312F52"));
        } else {
            view.setPaintColor(ResUtils.getColor(mContext, R.color.primary_bg));
        }
        // Matching uses Long equality on start-of-day values, so it only works because both lists
        // are normalized with DateUtil.startOfDay.
        if (recordedDays.contains(weekDays.get(pos))) {
            //有睡眠数据
            holder.setTextColor(R.id.week_tv, ResUtils.getColor(mContext, R.color.primary_gray_color));
            holder.setTextColor(R.id.week_number_tv, ResUtils.getColor(mContext, R.color.white));
        } else {
            //无睡眠数据
            holder.setTextColor(R.id.week_tv, ResUtils.getColor(mContext, R.color.secondary_pane_color));
            holder.setTextColor(R.id.week_number_tv, ResUtils.getColor(mContext, R.color.secondary_pane_color));
        }
    }

    /**
     * Every cell is redrawn because both the old and the new selection change color.
     */
    public void selectPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }
}

package com.evdavan.aio.record;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsatix.snore.common.base.BasePresenterFragment;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.records.adapter.RecordsAdapter;
import com.garsatix.snore.insomnia.records.presenter.RecordsPresenterImpl;
import com.evdavan.aio.backup.BackupSyncTask;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.result.SleepScoreHolder;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.model.SampleDbHelper;

import app.activity.base.EmptyPlaceholder;
import app.record.RecordCallback;
import app.sleep.util.VipNavigator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.android.widget.BarChartView;

/**
 * The Records tab (MainActivity page 1). It lists the nights of the latest recorded day. A row
 * opens the details, the calendar icon opens the calendar of recorded days and the backup icon
 * uploads the records; for users without VIP both icons open the VIP page instead. The record
 * model and the events of the record screens live here too.
 */
public class RecordFragment extends BasePresenterFragment<RecordsPresenterImpl> implements RecordCallback {

    /** True while the tab has no record to show. */
    public static boolean isNoData;

    private RecordsAdapter adapter;
    private View emptyContainer;
    private ImageView backupImage;
    /** Days that have records on the server, from the last sync. */
    private List<Long> serverDays = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.record_fragment;
    }

    @Override
    protected RecordsPresenterImpl createPresenter() {
        return new RecordsPresenterImpl(context);
    }

    @Override
    protected void initViews(View view) {
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RecordsAdapter(context);
        adapter.setOnItemClickListener((a, v, position) -> {
            Intent intent = new Intent(context, VipRecordDetailsActivity.class);
            intent.putExtra("extra_section_end_id", adapter.getItem(position).sectionEndId);
            startActivity(intent);
        });
        // The row's menu icon deletes the night as the day list's does.
        adapter.setOnItemChildClickListener((a, v, position) ->
                new RecordActivity.RecordItemMenu(getActivity(), adapter.getData(), adapter, v, position).onItemClick(null, 0, 0));
        recycler.setAdapter(adapter);
        // Without records the tab offers the sample report.
        emptyContainer = findViewById(R.id.empty_container);
        emptyContainer.setOnClickListener(v -> startActivity(new Intent(context, VipRecordDetailsActivity.class)));
        findViewById(R.id.calendar_button).setOnClickListener(v -> openCalendar());
        backupImage = findViewById(R.id.backup_image);
        backupImage.setOnClickListener(v -> {
            if (VipActivity.isBillingAvailable(context)) {
                BackupSyncTask.getInstance().startSync(context);
            } else {
                VipNavigator.openVipPage(getActivity(), "RecordFragment2", "suc_backup");
            }
        });
        loadLatestNight();
    }

    /** Loads the nights of the day on which the latest record ended. */
    private void loadLatestNight() {
        long latest = 0;
        for (SyncHelper.Digest digest : SampleDbHelper.getInstance(context).querySectionDigests()) {
            latest = Math.max(latest, digest.sectionEndDate);
        }
        if (latest > 0) {
            presenter.loadRecords(latest);
        } else {
            onRecordsLoaded(new ArrayList<>());
        }
    }

    @Override
    public void onRecordsLoaded(List<RecordData> recordList) {
        adapter.setNewData(recordList);
        isNoData = recordList.isEmpty();
        emptyContainer.setVisibility(isNoData ? View.VISIBLE : View.GONE);
        EventBus.getDefault().post(new NoDataEvent(isNoData));
    }

    private void openCalendar() {
        if (!VipActivity.isBillingAvailable(context)) {
            VipNavigator.openVipPage(getActivity(), "RecordFragment_Calendar", "suc_calendar");
            return;
        }
        // CalendarDialog marks the day of each date and spans the first to the last, once sorted.
        List<Long> days = new ArrayList<>(serverDays);
        for (SyncHelper.Digest digest : SampleDbHelper.getInstance(context).querySectionDigests()) {
            days.add(digest.sectionEndDate);
        }
        Collections.sort(days);
        new CalendarDialog(getActivity(), days).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RecordsChangedEvent event) {
        loadLatestNight();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SectionDeletedEvent event) {
        loadLatestNight();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncDoneEvent event) {
        loadLatestNight();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SleepScoreHolder event) {
        loadLatestNight();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DigestListEvent event) {
        serverDays = event.days;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BackupSyncTask.SyncResultEvent event) {
        backupImage.setImageResource(event.failCount == 0 ? R.drawable.main_activity_backup_complete : R.drawable.main_activity_backup);
    }

    /**
     * Fills what a list row shows and the record itself does not hold: the stage bars and counts
     * (as the details chart builds them) and the average noise.
     */
    public static void prepareRecord(Context context, RecordData data) {
        RecordChartView.buildChart(context, data);
        data.averageDb = (long) SampleDbHelper.getInstance(context).querySamplesAvg(data.sectionStartId, data.sampleStartId, data.sampleEndId, data.baseDb);
    }

    /**
     * One recorded night. SampleDbHelper fills the stored fields and the samples; the chart
     * building fills the bars, the stage counts and the fall-asleep duration.
     */
    public static class RecordData extends EmptyPlaceholder {
        /** Section ids; -1 marks the sample report. */
        public long sectionStartId, sectionEndId;
        public long sampleStartId, sampleEndId;
        public long startTime, endTime;
        public long createTime, duration;
        public float score;
        public long ratings;
        /** App version that recorded the night; records without one use the current chart. */
        public long appCode = 63;
        public long durGoal = 8 * 3600 * 1000L;
        /** -1 until the chart has found it. */
        public long fallAsleepDuration = -1;
        public int sectionMark;
        /** JSON int array of factor ids and JSON string array of the user's own factors. */
        public String factors, customFactors;
        public float baseDb;
        public long averageDb;
        public List<ContentValues> samples = new ArrayList<>();
        public List<BarChartView.BarEntry> bars = new ArrayList<>();
        /** Stage counts, one per chart column. */
        public int totalCount, awakeCount, lightCount, deepCount, remCount, emptyCount;
        /** Stage durations of records older than version 49. */
        public long deepDuration, lightDuration, awakeDuration, remDuration, emptyDuration, totalDuration, durationUnit;
        public int startIndex, endIndex;
        public String label, detail;
        /** Sample report values. */
        public float efficiency;
        public int hours, count;
        public String levels;
        public long interval;

        public long getSectionDuration() {
            return Math.abs(endTime - startTime);
        }

        /** Slept time as a percentage of the goal. */
        public long getDurGoalPercent() {
            return durGoal > 0 ? getSectionDuration() * 100 / durGoal : 0;
        }

        public String getDebugInfo(Context context) {
            return "total/awake/light/deep/rem/empty = " + totalCount + "/" + awakeCount + "/" + lightCount + "/" + deepCount + "/" + remCount + "/" + emptyCount
                    + ", app " + appCode + ", fall asleep " + fallAsleepDuration;
        }
    }

    /** A native ad row of a record list. */
    public static class AdItem extends EmptyPlaceholder {
    }

    public static class NoDataEvent {
        public boolean noData;

        public NoDataEvent(boolean noData) {
            this.noData = noData;
        }
    }

    /** Records were added from the server. */
    public static class RecordsChangedEvent {
    }

    /** A sync merged records from the server. */
    public static class SyncDoneEvent {
    }

    public static class SectionDeletedEvent {
        public final long sectionEndId;

        public SectionDeletedEvent(long sectionEndId) {
            this.sectionEndId = sectionEndId;
        }
    }

    /** The days that have records on the server. */
    public static class DigestListEvent {
        public final List<Long> days;

        public DigestListEvent(List<Long> days) {
            this.days = days;
        }
    }
}

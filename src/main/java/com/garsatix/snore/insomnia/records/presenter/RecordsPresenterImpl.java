/*
 * Loads one day's sleep records off the main thread and hands them to the attached RecordCallback.
 * loadRecords sets the loading flag and schedules queryRecords on AppExecutors. queryRecords
 * prepares each section through RecordFragment.prepareRecord, then posts the list back through
 * AppExecutors.post. The cancelled flag is cleared on attach and checked before each section.
 */
package com.garsatix.snore.insomnia.records.presenter;

import android.content.Context;
import android.util.Log;

import app.record.RecordCallback;

import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.common.utils.AppExecutors;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.model.SampleDbHelper;

import java.util.ArrayList;
import java.util.List;

public class RecordsPresenterImpl extends BasePresenter {
    private Context context;
    private boolean loading;
    private boolean cancelled;
    private RecordCallback view;

    public RecordsPresenterImpl(Context context) {
        // The application context is kept so the background query holds no activity context.
        this.context = context.getApplicationContext();
    }

    private void notifyRecords(List<RecordFragment.RecordData> records) {
        if (view != null) {
            view.onRecordsLoaded(records);
        }
    }

    private void queryRecords(long timeMillis) {
        List<RecordFragment.RecordData> sections = SampleDbHelper.getInstance(context).querySectionsForDay(timeMillis);
        final List<RecordFragment.RecordData> recordsToDisplay = new ArrayList<>();
        int n = sections.size();
        for (int i = 0; i < n; i++) {
            Log.i(TAG, "buildBarViews, SECTION ============================================================================");
            // On cancellation the loop stops, but the records prepared so far are still posted
            // below.
            if (cancelled) {
                loading = false;
                break;
            }
            RecordFragment.RecordData recordData = sections.get(i);
            Log.i(TAG, "FAD::queryRecords");
            RecordFragment.prepareRecord(context, recordData);
            recordsToDisplay.add(recordData);
        }

        // Delivery goes through AppExecutors.post, and notifyRecords drops the result if no
        // RecordCallback is attached.
        AppExecutors.getInstance().post(() -> notifyRecords(recordsToDisplay));
        loading = false;
    }

    @Override
    public <T extends ActivityCallback> void attachView(T mvpView) {
        super.attachView(mvpView);
        // Attaching a view clears any earlier cancellation so the next load runs fully.
        cancelled = false;
        if (mvpView instanceof RecordCallback) {
            view = (RecordCallback) mvpView;
        }
    }

    public void release() {

    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The flag is set before scheduling, so isLoading reports true as soon as this returns.
     */
    public void loadRecords(long timeMillis) {
        loading = true;
        AppExecutors.getInstance().execute(() -> queryRecords(timeMillis));
    }
}

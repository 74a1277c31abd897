/*
 * Uploads stored sections and reports the result in three ways: an EventBus SyncResultEvent, an
 * analytics event and a toast. startSync passes doSync as a task to
 * ThreadPoolUtil.executeSingleThread. doSync holds the volatile syncing flag true while it runs,
 * so other threads can poll isSyncing. The class is a lazily created singleton, so every caller
 * shares that one flag.
 */
package com.evdavan.aio.backup;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.analytics.FirebaseUtil;
import app.threadpool.ThreadPoolUtil;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.model.SampleDbHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import util.android.widget.ToastUtils2;

public class BackupSyncTask {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private volatile static BackupSyncTask sInstance;

    private volatile boolean syncing;

    private BackupSyncTask() {
        // Private constructor
    }

    public static BackupSyncTask getInstance() {

        if (sInstance == null) {
            synchronized (BackupSyncTask.class) {
                if (sInstance == null) {
                    sInstance = new BackupSyncTask();
                }
            }
        }

        return sInstance;
    }

    private void doSync(Context context) {
        syncing = true;
        try {

            List sections = SampleDbHelper.getInstance(context).querySectionsPage(0, 30);

            // resultCount[0] is read as the number of sections backed up and resultCount[1] as the
            // number that failed.
            int[] resultCount = ApiHelper.uploadSectionsAndSounds(context, sections);

            int failCount = resultCount[1];
            int backupCount = resultCount[0];

            Log.e("SyncTask", "doSync: sections.size / failCount / backedUpCount -- " + sections.size() + " / " + failCount + " / " + backupCount);
            // The event is posted before any analytics or toast work, and it carries only the fail
            // count.
            EventBus.getDefault().post(new SyncResultEvent(failCount));

            // Example: 10 sections with 4 backed up gives 6 still needed. A failCount of 0 means
            // all succeeded, 6 means all failed, and 2 is partial with the toast showing 4. With
            // 10 backed up and no failures the case is already done.
            int backupNeedCount = sections.size() - backupCount;
            if (failCount == 0) {
                if (backupNeedCount == 0) {
                    FirebaseUtil.logEvent(context, "Backup_Already_Done");
                } else {
                    FirebaseUtil.logEvent(context, "Backup_All_Success");
                }

                ToastUtils2.showShortToastOnMainThread(context, context.getResources().getString(R.string.record_toast_backup_all_success));
            } else if (failCount == backupNeedCount) {
                FirebaseUtil.logEvent(context, "Backup_All_Fail");

                ToastUtils2.showShortToastOnMainThread(context, context.getResources().getString(R.string.record_toast_backup_all_fail));
            } else {
                FirebaseUtil.logEvent(context, "Backup_Part_Success");

                ToastUtils2.showShortToastOnMainThread(context, context.getResources().getString(R.string.record_toast_backup_fail, backupNeedCount - failCount));
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            // Only Resources.NotFoundException is caught, but finally still clears the flag when
            // any other exception escapes.
            syncing = false;
        }
    }


    /**
     * A null context is ignored. The syncing flag is not consulted here, so callers that want one
     * sync at a time check isSyncing first.
     */
    public void startSync(Context context) {
        if (context == null) return;
        ThreadPoolUtil.executeSingleThread("http://sync.example/basis/sync_report", () -> {
            doSync(context);
        });
    }

    public boolean isSyncing() {
        return syncing;
    }

    public static class SyncResultEvent {
        public int failCount;

        SyncResultEvent(int failCount) {
            this.failCount = failCount;
        }
    }
}

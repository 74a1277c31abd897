/*
 * Runs a one-time migration of old unfinished sections. An unfinished section (mark -1 or -4)
 * whose preceding row has mark 1 is merged into a new section under a Snowflake id, and that sleep
 * row's mp3s, actions, notes, samples and sync flags are moved to it. Then the section,
 * section-map and sync tables are emptied and only the kept sections are saved again. The work
 * runs in an Rx Observable, with progress posted to the main thread. The MMKV flag
 * key_sync_old_section stores the result, so needsSync stops the migration from running again once
 * it has succeeded.
 */
package com.garsatix.snore.insomnia.splash.presenter;

import android.os.Handler;
import android.os.Looper;

import app.sleep.data.store.ActionDao;
import app.sleep.data.store.Mp3Dao;
import app.sleep.data.store.NoteTextDao;
import app.sleep.data.store.SampleDao;
import app.sleep.data.store.SectionDao;
import app.sleep.data.store.SectionMapDao;
import app.sleep.data.store.SectionModel;
import app.sleep.data.store.SyncDao;
import app.sleep.data.store.SyncModel;
import app.sleep.callback.SleepCallback;
import app.sleep.util.SnowflakeIdWorker;
import app.analytics.FirebaseUtil;

import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.common.utils.CollectionUtils;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.common.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashPresenterImpl extends BasePresenter {
    /**
     * Progress comes from the Rx worker, so it is posted through a main-looper handler before
     * reaching the view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An AtomicBoolean so the worker reads an up-to-date value each time it polls isCancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private SleepCallback view;

    private void notifyProgress(int progress, int max) {
        if (view != null) {
            view.onProgress(progress, max);
        }
    }

    /**
     * The result is stored as-is, so a cancelled run stores false and needsSync will attempt the
     * migration again on a later launch.
     */
    private void onSyncComplete(Boolean result) throws Exception {
        MmkvUtils.encode("key_sync_old_section", result);
        LogUtils.d("Sync old database complete !! -- > " + result);
        if (view != null) {
            if (result) {
                view.onRefresh();
            } else {
                view.onMessage("Sync canceled!");
            }
        }
    }

    /**
     * Errors are reported through FirebaseUtil and shown as a message; the MMKV flag is not
     * written, so a later launch can retry.
     */
    private void onSyncError(Throwable throwable) throws Exception {
        FirebaseUtil.recordException2(throwable);
        if (view != null) {
            view.onMessage(throwable.getMessage());
        }
    }

    private void postProgress(int progress, int max) {
        mainHandler.post(() -> notifyProgress(progress, max));
    }

    @Override
    public <T extends ActivityCallback> void attachView(T mvpView) {
        super.attachView(mvpView);
        if (mvpView instanceof SleepCallback) {
            view = (SleepCallback) mvpView;
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Returns true only when the MMKV flag is unset and countIncompleteSections reports at least
     * one section.
     */
    public boolean needsSync() {
        boolean isSynced = MmkvUtils.decodeBool("key_sync_old_section", false);
        LogUtils.d(isSynced);
        if (isSynced) {
            return false;
        }
        long unfinishedCount = SectionDao.getInstance().countIncompleteSections();
        if (unfinishedCount <= 0) {
            return false;
        }
        return true;
    }

    public void syncOldSections() {

        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                        // When nothing needs migrating, emitting true stores the flag, so later
                        // launches skip the database count.
                        if (!needsSync()) {
                            e.onNext(true);
                            return;
                        }
                        List<SectionModel> unfinishedSections = SectionDao.getInstance().selector2()
                                .where("section_mark", "=", -1)
                                .or("section_mark", "=", -4)
                                .findAll();
                        LogUtils.d(unfinishedSections);
                        if (!CollectionUtils.isEmpty(unfinishedSections)) {
                            List<SectionModel> sectionsToUpdate = new ArrayList<>();
                            SnowflakeIdWorker idWorker = new SnowflakeIdWorker(0L, 0L);
                            // find the sleep section
                            for (SectionModel unfinishedSection : unfinishedSections) {
                                if (isCancelled()) {
                                    e.onNext(false);
                                    return;
                                }
                                // Progress is the zero-based index of the current section, so the
                                // third of ten sections posts (2, 10).
                                postProgress(unfinishedSections.indexOf(unfinishedSection), unfinishedSections.size());
                                // The merge candidate is the row whose _id is exactly one less
                                // than the unfinished section's.
                                SectionModel sleepSection = (SectionModel) SectionDao.getInstance().selector2()
                                        .where("_id", "=", unfinishedSection.getId() - 1L)
                                        .findFirst();
                                LogUtils.d(sleepSection);
                                // Unfinished sections whose preceding row has mark 1 are merged
                                // with it, and sections that already have an end date are kept as
                                // they are. All other sections, including that preceding sleep
                                // section itself, are gone after the deletes below.
                                if (sleepSection != null && sleepSection.getSectionMark() == 1) {
                                    // The old row id is saved before a new section id is assigned,
                                    // because the sync flags are looked up by it below.
                                    long oldSectionId = unfinishedSection.getId();
                                    unfinishedSection.setSectionId(idWorker.nextId());
                                    // The end is set from the unfinished row's own start before
                                    // start and sample id are overwritten; the merged section
                                    // spans from the sleep row's start to the unfinished row's
                                    // start.
                                    unfinishedSection.setEndTime(unfinishedSection.getStartTime());
                                    unfinishedSection.setSampleEndId(unfinishedSection.getSampleId());
                                    // set section start and sample id
                                    unfinishedSection.setSampleId(sleepSection.getSampleId());
                                    unfinishedSection.setStartTime(sleepSection.getStartTime());
                                    unfinishedSection.setDurGoal(sleepSection.getDurGoal());
                                    // tag the sleep section's mp3 files with the new section
                                    List<Long> mp3Ids = SectionMapDao.getInstance().getMp3IdsForSection(sleepSection.getId());
                                    // The mp3 ids are read through the section map before
                                    // SectionMapDao.deleteAll below, which would otherwise lose
                                    // them.
                                    Mp3Dao.getInstance().assignSection(unfinishedSection.getSectionId(), mp3Ids);
                                    // update action
                                    ActionDao.getInstance().updateSectionId(unfinishedSection.getSectionId(), sleepSection.getId());
                                    // update note
                                    NoteTextDao.getInstance().updateSectionId(unfinishedSection.getSectionId(), sleepSection.getId());
                                    // update sample section id
                                    SampleDao.getInstance().reassignSectionRange(unfinishedSection.getSampleId(),
                                            unfinishedSection.getSampleEndId(), unfinishedSection.getSectionId());
                                    // copy the sync flags of the old section
                                    SyncModel model = SyncDao.getInstance().findById2(oldSectionId);
                                    LogUtils.d(model);
                                    // Without a sync row, the pushed and deleted values stay as
                                    // loaded from the section row.
                                    if (model != null) {
                                        unfinishedSection.setPushed(model.getPushed());
                                        unfinishedSection.setDeleted(model.getDeleted());
                                    }
                                    // cache section
                                    sectionsToUpdate.add(unfinishedSection);
                                } else if (unfinishedSection.getEndTime() > 0) {
                                    sectionsToUpdate.add(unfinishedSection);
                                }
                            }
                            // This check comes before the deletes, so cancelling during the loop
                            // leaves the tables as they were.
                            if (isCancelled()) {
                                e.onNext(false);
                                return;
                            }
                            // delete all sync, section map and section rows
                            SyncDao.getInstance().deleteAll();
                            SectionMapDao.getInstance().deleteAll();
                            SectionDao.getInstance().deleteAll();
                            // add updated sections
                            SectionDao.getInstance().saveAll(sectionsToUpdate);
                        }
                        // True is also emitted when the query finds no unfinished sections, so the
                        // flag is stored and the migration is not tried again.
                        e.onNext(true);
                    }
                })
                .compose(RxUtils.schedulersTransformer())
                .subscribe((s) -> onSyncComplete(s), (throwable) -> onSyncError(throwable)));
    }
}

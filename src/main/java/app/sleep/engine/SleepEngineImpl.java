/*
 * Implements the sleep repository over the section, sample and mp3 DAO tables, plus helper
 * singletons that open new sections. Most section queries filter on section_mark: rows with mark
 * -1 are listed, paged and counted, and rows set to -4 are the ones pruned by hasMark. reset opens
 * a section, stores its id through SleepingActivity and posts a TimeRange event.
 * getSectionIdByIndex later closes whichever section id is stored, so it relies on an earlier
 * reset. Database methods catch DbException, print it and return a default (false, 0, null or an
 * empty list) instead of throwing.
 */
package app.sleep.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import app.sleep.data.SleepRepository;
import app.sleep.data.store.Mp3Dao;
import app.sleep.data.store.Mp3Model;
import app.sleep.data.store.SampleDao;
import app.sleep.data.store.SampleModel;
import app.sleep.data.store.SectionDao;
import app.sleep.data.store.SectionModel;
import app.sleep.util.SnowflakeIdWorker;
import app.sleep.util.UserCache;

import app.common.DateUtil;

import app.context.PackageUtils;

import app.analytics.FirebaseUtil;

import com.google.gson.Gson;
import com.garsatix.snore.common.utils.AppUtils;
import com.garsatix.snore.common.utils.LogUtils;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.factor.FactorDbHelper;
import com.evdavan.aio.mp3.Mp3Helper;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.model.SampleDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class SleepEngineImpl implements SleepRepository {

    /**
     * Filled lazily by getContext; the constructor calls it so that methods reading the field
     * directly (getAllSummaries, isAllPushed, reset) get the application context.
     */
    private Context context;

    public SleepEngineImpl() {
        getContext();
    }

    @Override
    public boolean updateSectionScore(long sectionId, int rating) {
        boolean result = false;
        try {
            SectionDao.getInstance().getDbManager().update(SectionModel.class,
                    WhereBuilder.b("section_id", "=", sectionId),
                    new KeyValue("deleted", rating));
            result = true;
        } catch (DbException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int countSectionsBySample(long id) {
        int mark = 0;
        SectionModel sm = getSectionByEndId(id);
        if (sm != null) {
            mark = sm.getSectionMark();
        }
        return mark;
    }

    @Override
    public List<SyncHelper.Digest> getAllSummaries() {
        List<SyncHelper.Digest> list = new ArrayList<>();
        try {
            List<SectionModel> all = SectionDao.getInstance().selector2()
                    .where("deleted", "=", 0)
                    .and("section_mark", "=", -4)
                    .findAll();
            if (all != null) {
                for (SectionModel sm : all) {
                    SyncHelper.Digest d = new SyncHelper.Digest();
                    d.sectionEndId = sm.getSectionId();
                    d.sectionStartDate = sm.getStartTime();
                    d.sectionEndDate = sm.getEndTime();
                    d.appVersionCode = PackageUtils.getVersionCode(this.context);
                    list.add(d);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<SectionModel> getSectionsInRange(int skip, int limit) {
        List<SectionModel> ret = null;
        try {
            ret = SectionDao.getInstance().selector2().where("section_mark", "=", -1)
                    .offset(skip)
                    .limit(limit)
                    .orderBy("section_end_date", true).findAll();
            LogUtils.d(ret);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // A null result, including after an exception, becomes an empty list so callers can
        // iterate without checks.
        if (ret == null) ret = new ArrayList<>();
        return ret;
    }

    @Override
    public List<Mp3Model> getMp3s(long endId) {
        List<Mp3Model> list = null;
        try {
            list = Mp3Dao.getInstance().selector2().where("section_id", "=", endId).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (list == null) list = new ArrayList<>();
        return list;
    }

    @Override
    public int countSamples(long sectionEndId) {
        int count = 0;
        SectionModel sm = getSectionByEndId(sectionEndId);
        LogUtils.d(sm);
        if (sm != null) {
            count = sm.getPushed();
        }
        return count;
    }

    @Override
    public long getLastId() {
        long ret = 0;
        try {
            ret = SectionDao.getInstance().selector2().where("section_mark", "=", -1).count();
            LogUtils.d(ret);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public List<SyncHelper.Digest> getSummariesBySample(long sampleId) {
        Log.i("SleepEngineImpl", "CAL::queryDigest");
        List<SyncHelper.Digest> list = new ArrayList<>();
        List<SectionModel> lines = getSectionsForSample(sampleId);
        for (SectionModel sm : lines) {
            SyncHelper.Digest d = new SyncHelper.Digest();
            d.sectionEndId = sm.getSectionId();
            d.sectionStartDate = sm.getStartTime();
            d.sectionEndDate = sm.getEndTime();
            list.add(d);
        }
        Log.i("SleepEngineImpl", "CAL::queryDigest, list = " + list);

        return list;
    }

    @Override
    public boolean updateSectionMark(long sectionId, int m) {
        boolean result = false;
        try {
            SectionDao.getInstance().getDbManager().update(SectionModel.class,
                    WhereBuilder.b("section_id", "=", sectionId),
                    new KeyValue("section_mark", m));
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List<SyncHelper.Digest> getPendingSummaries() {
        List<SyncHelper.Digest> list = new ArrayList<>();
        try {
            List<SectionModel> es = SectionDao.getInstance().selector2()
                    .where("deleted", "=", 0)
                    .and("pushed", "=", 0)
                    .findAll();
            if (es != null) {
                for (SectionModel sm : es) {
                    SyncHelper.Digest d = new SyncHelper.Digest();
                    d.sectionEndId = sm.getSectionId();
                    d.sectionStartDate = sm.getStartTime();
                    d.sectionEndDate = sm.getEndTime();
                    list.add(d);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public boolean updateRatings(long sectionId, int mark) {
        boolean result = false;
        try {
            SectionDao.getInstance().getDbManager().update(SectionModel.class,
                    WhereBuilder.b("section_id", "=", sectionId),
                    new KeyValue("pushed", mark));
            result = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isAllPushed() {
        SectionModel max = findLatestSectionBefore(System.currentTimeMillis());
        boolean bc = false;
        if (max != null && max.getSectionMark() == 1) {
            long sss = SleepingActivity.getSleepStartTime(context, 0);
            if (System.currentTimeMillis() - sss < DateUtils.DAY_IN_MILLIS) {
                bc = true;
            }
        }
        return bc;
    }

    @Override
    public List<SectionModel> getAllSections() {
        List<SectionModel> ret = null;
        try {
            ret = SectionDao.getInstance().selector2()
                    .where("section_mark", "=", -1)
                    .orderBy("_id", true).findAll();
            LogUtils.d(ret);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (ret == null) ret = new ArrayList<>();
        return ret;
    }

    @Override
    public boolean hasSection(long sampleId) {
        SectionModel sm = getSectionByEndId(sampleId);
        LogUtils.d(sm);
        return sm == null || sm.getPushed() != 0;
    }

    @Override
    public boolean isSampleSynced(long sampleId) {
        boolean result = false;
        try {
            SampleDao.getInstance().getDbManager().delete(SampleModel.class, WhereBuilder.b("_section_id", "=", sampleId));
            result = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List<SyncHelper.Digest> getPushedSummaries() {
        List<SyncHelper.Digest> list = new ArrayList<>();
        List<SectionModel> es = getAllSections();
        for (SectionModel sm : es) {
            SyncHelper.Digest d = new SyncHelper.Digest();
            d.sectionEndId = sm.getSectionId();
            d.sectionStartDate = sm.getStartTime();
            d.sectionEndDate = sm.getEndTime();
            list.add(d);
        }
        LogUtils.d(list);
        return list;
    }

    @Override
    public boolean hasMp3s(long endId) {
        try {
            List<Mp3Model> mp3s = Mp3Dao.getInstance().selector2().where("section_id", "=", endId).findAll();
            LogUtils.d(mp3s);
            if (mp3s != null) {
                for (Mp3Model mp3 : mp3s) {
                    File f = new File(Mp3Helper.getMp3Path(this.getContext()) + mp3.getFileName());
                    // Starts true so a row whose file is already gone is still removed.
                    boolean ti = true;
                    if (f.exists()) {
                        ti = f.delete();
                    }

                    if (ti) {
                        Mp3Dao.getInstance().getDbManager().delete(mp3);
                    }
                }
                // onChanged is called once after the loop, not per deleted row.
                Mp3Dao.getInstance().onChanged();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean hasMark(int keep) {
        boolean result = false;
        try {
            List<SectionModel> sections = SectionDao.getInstance().selector2()
                    .where("section_mark", "=", -1)
                    .orderBy("section_date").findAll();
            LogUtils.d(keep, sections == null ? 0 : sections.size(), sections);

            // keep only the newest "keep" sections; older ones are marked -4 and their samples and mp3s removed
            if (sections != null && sections.size() > keep && keep >= 0) {
                // section_date is sorted ascending, so the front of the list is oldest; with 12
                // sections and keep 10, subList(0, 2) takes the two oldest, while keep 0 prunes
                // all.
                List<SectionModel> removes = sections.subList(0, sections.size() - keep);
                for (SectionModel sm : removes) {
                    sm.setSectionMark(-4);
                    boolean ti = SectionDao.getInstance().update2(sm);
                    LogUtils.d("Delete out section -- > " + sm.toString()
                            + "\nUpdate section mark result = " + ti);
                    // Samples and mp3s go only after the mark update succeeded; the row itself
                    // stays with mark -4 and is later found by getAllSummaries.
                    if (ti) {
                        LogUtils.d("Delete record samples = " + isSampleSynced(sm.getSectionId()) + "  , Delete record mp3 = " + hasMp3s(sm.getSectionId()));
                    }
                }
            }
            result = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public SectionModel getSectionByEndId(long sectionEndId) {
        SectionModel sm = null;
        try {
            sm = SectionDao.getInstance().selector2().where("section_id", "=", sectionEndId).orderBy("_id", true).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        LogUtils.d(sm);
        return sm;
    }

    @Override
    public SectionModel getSection(long id) {
        SectionModel sm = null;
        try {
            sm = SectionDao.getInstance().selector2()
                    .where("section_end_date", "<", id)
                    .and("section_mark", "=", -1)
                    .orderBy("section_end_date", true)
                    .findFirst();
            LogUtils.d(sm);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return sm;
    }

    @Override
    public List<SectionModel> getSectionsForSample(long sampleDate) {
        long startTime = DateUtil.startOfDay(sampleDate);
        long endTime = startTime + android.text.format.DateUtils.DAY_IN_MILLIS;
        List<SectionModel> ret = null;
        try {
            ret = SectionDao.getInstance().selector2()
                    .where("section_mark", "=", -1)
                    .and("section_end_date", ">=", startTime)
                    .and("section_end_date", "<", endTime)
                    .orderBy("section_end_date", true)
                    .findAll();
            LogUtils.d(ret);
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (ret == null) {
            ret = new ArrayList<>();
        }

        return ret;
    }

    @Override
    public void reset() {
        try {
            // A new worker is created on each call and its first id becomes the section id.
            SnowflakeIdWorker idWorker = new SnowflakeIdWorker(0, 0);
            long sid = idWorker.nextId();
            // The start time uses the same minute truncation that getSectionIdByIndex applies to
            // the end time.
            long newStartTime = DateUtil.truncateToMinute(System.currentTimeMillis());
            SleepingActivity.saveStartTime(context, newStartTime);
            Gson gson = new Gson();
            List<List<String>> sd = FactorDbHelper.getInstance(this.getContext()).querySelectedSounds();
            // Expects at least two lists: index 0 is stored through String.valueOf and index 1 as
            // JSON; fewer lists throw and land in the catch below.
            String summary = String.valueOf(sd.get(0));
            List<String> content = sd.get(1);
            // For non-VIP users the list is emptied before serialising, so "[]" is stored.
            if(!UserCache.isVip(getContext())){
                content.clear();
            }
            String contents = gson.toJson(content);
            long vc= PackageUtils.getVersionCode(context);
            SampleDbHelper helper = SampleDbHelper.getInstance(context);
            // The same next sample id goes into the section row and the TimeRange event, so the
            // sampling service starts where the section says it starts.
            long nextInsertSampleId = helper.queryLastSampleSequence() + 1;
            LogUtils.d("next_insert_sample_id: " + nextInsertSampleId);
            helper.insertSection(sid, newStartTime, 1, nextInsertSampleId, summary, contents, 0L, vc, 28800000L, -1L);
            // getSectionIdByIndex reads this stored id to close the section.
            SleepingActivity.setSectionStartId(context, sid);
            FirebaseUtil.logMessage("SleepEngineImpl", "vol::MP3::mRunnable, next_insert_sample_id = " + nextInsertSampleId);
            EventBus.getDefault().post(new SleepSamplingService.TimeRange(nextInsertSampleId, newStartTime, 1L));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Resets the stored create counter to 0 for the new section.
            editor.putInt("SleepingActivity_create_count", 0).apply();
        } catch (Exception e) {
            // Steps done before a failure are not undone; for instance the start time may be saved
            // without a section row.
            e.printStackTrace();
        }

    }

    /**
     * Uses AppUtils.getApp() only while the field is null, then returns the cached value.
     */
    public Context getContext() {
        if (this.context == null) {
            this.context = AppUtils.getApp();
        }

        return this.context;
    }

    @Override
    public long getSectionIdByIndex(int tag) {
        long endId = -1;
        SampleDbHelper helper = SampleDbHelper.getInstance(this.getContext());
        // close the current section: end date, mark and last sample id
        long lastEndId = SleepingActivity.getSectionStartId(this.getContext(), -1);
        // For tags -5, -3 and -2 the section's sample rows are deleted before the row is closed.
        if (tag == -5 || tag == -3 || tag == -2) {
            isSampleSynced(lastEndId);
        }

        long endTime = DateUtil.truncateToMinute(System.currentTimeMillis());
        // The last sample id becomes _sample_end_id, pairing with the start sample id that reset
        // inserted.
        long sampleEndId = helper.queryLastSampleId();
        try {
            SectionDao.getInstance().getDbManager().update(SectionModel.class,
                    WhereBuilder.b("section_id", "=", lastEndId),
                    new KeyValue("section_end_date", endTime),
                    new KeyValue("section_mark", tag),
                    new KeyValue("_sample_end_id", sampleEndId));
        } catch (DbException e) {
            e.printStackTrace();
        }
        endId = lastEndId;

        return endId;
    }

    /**
     * Ignores section_mark: returns the row with the greatest section_date strictly before date,
     * or null.
     */
    public SectionModel findLatestSectionBefore(long date) {
        SectionModel se = null;
        try {
            SectionDao dao = SectionDao.getInstance();
            se = (SectionModel) dao.selector2()
                    .where("section_date", "<", date)
                    .orderBy("section_date", true).findFirst();
            LogUtils.d(se);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return se;
    }

}

/*
 * Stores sound-level samples in a local SQLite database and assembles them with section records
 * into RecordData, HistoryDigest and summary objects. Section metadata comes mostly from
 * SleepRepositoryFactory or SectionDao, while a few reads and updates touch the section table
 * through this helper's own connection. Each method that uses the connection directly calls
 * openDatabase first and closeDatabase in a finally block; a shared reference count opens the
 * connection on the first call and closes it when the last caller leaves. Sample inserts and
 * section updates serialize on sampleLock, and the two last-id reads serialize on readLock.
 * Several queries rate a section by sample coverage, meaning sample rows per minute of section
 * length, against a 30 percent threshold.
 */
package com.evdavan.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.core.math.MathUtils;

import app.sleep.data.SleepRepositoryFactory;
import app.sleep.data.store.SectionDao;
import app.sleep.data.store.SectionModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsatix.snore.common.utils.LogUtils;
import com.evdavan.aio.bean.HistoryDigest;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.record.RecordFragment.RecordData;
import com.evdavan.aio.result.SleepScoreCalculator;
import com.evdavan.aio.vip.ApiHelper;

import app.common.IoUtil;
import app.log.LogUtil;
import app.analytics.FirebaseUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;

/**
 * Created only through getInstance, because the constructor is private. SQLiteOpenHelper runs
 * onCreate for a new database file and onUpgrade when the stored version is below
 * DATABASE_VERSION.
 */
public class SampleDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "SampleDbHelper";

    /**
     * Set once by getInstance under the class lock. removeOldData synchronizes on it, which is
     * safe because any object this code can reach was created by getInstance.
     */
    private static SampleDbHelper instance;

    /**
     * The positional arguments %1$s to %14$s take the table name, _ID and then the columns in the
     * order listed below. The nine value columns before the section id are NOT NULL. The section
     * id and the three acc_max_d* columns may be null.
     */
    public static final String sampleTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s " +
                    "(%2$s INTEGER PRIMARY KEY AUTOINCREMENT , %3$s REAL NOT NULL, %4$s REAL NOT NULL, " +
                    "%5$s REAL NOT NULL, %6$s INTEGER NOT NULL, %7$s INTEGER NOT NULL, " +
                    "%8$s INTEGER NOT NULL, %9$s INTEGER NOT NULL, %10$s REAL NOT NULL, %11$s INTEGER, " +
                    "%12$s REAL, %13$s REAL, %14$s REAL);",
            SampleDbContract.SampleEntry.TABLE, SampleDbContract.SampleEntry._ID, SampleDbContract.SampleEntry.MIN,
            SampleDbContract.SampleEntry.MAX, SampleDbContract.SampleEntry.AVG,
            SampleDbContract.SampleEntry.COUNT, SampleDbContract.SampleEntry.DATE, SampleDbContract.SampleEntry.DURATION,
            SampleDbContract.SampleEntry.CHANNEL, SampleDbContract.SampleEntry.BASE_DB,
            SampleDbContract.SampleEntry.ASSOCIATED_SECTION_ID,
            SampleDbContract.SampleEntry.ACC_MAX_DX, SampleDbContract.SampleEntry.ACC_MAX_DY,
            SampleDbContract.SampleEntry.ACC_MAX_DZ);

    /**
     * Same layout as the sample table, except that three per-axis maxima (acc_max_x/y/z) replace
     * the section id and the delta columns, so it takes 13 placeholders instead of 14.
     */
    private static final String accSampleTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s " +
                    "(%2$s INTEGER PRIMARY KEY AUTOINCREMENT , %3$s REAL NOT NULL, %4$s REAL NOT NULL, " +
                    "%5$s REAL NOT NULL, %6$s INTEGER NOT NULL, %7$s INTEGER NOT NULL, " +
                    "%8$s INTEGER NOT NULL, %9$s INTEGER NOT NULL, %10$s REAL NOT NULL, " +
                    "%11$s REAL, %12$s REAL, %13$s REAL);",
            SampleDbContract.AccEntry.TABLE, SampleDbContract.AccEntry._ID, SampleDbContract.AccEntry.MIN,
            SampleDbContract.AccEntry.MAX, SampleDbContract.AccEntry.AVG,
            SampleDbContract.AccEntry.COUNT, SampleDbContract.AccEntry.DATE, SampleDbContract.AccEntry.DURATION,
            SampleDbContract.AccEntry.CHANNEL, SampleDbContract.AccEntry.BASE_DB,
            SampleDbContract.AccEntry.ACC_MAX_X,
            SampleDbContract.AccEntry.ACC_MAX_Y, SampleDbContract.AccEntry.ACC_MAX_Z);

    /**
     * IF EXISTS lets the statement succeed when the table is absent.
     */
    private static final String sampleTableDeleteSql = String.format("DROP TABLE IF EXISTS %1$s",
            SampleDbContract.SampleEntry.TABLE);

    /**
     * Nineteen placeholders. Section date, mark and sample id are NOT NULL integers, and all later
     * columns are nullable. Under SQLite's affinity rules the "LONG" type given to section_id
     * yields NUMERIC affinity, so whole-number values are still stored as integers.
     */
    public static final String sectionTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s " +
                    "(%2$s INTEGER PRIMARY KEY AUTOINCREMENT , %3$s INTEGER NOT NULL, %4$s INTEGER NOT NULL, " +
                    "%5$s INTEGER NOT NULL, %6$s TEXT, %7$s INTEGER, %8$s INTEGER, %9$s INTEGER, %10$s INTEGER, " +
                    "%11$s REAL, %12$s INTEGER, %13$s TEXT, %14$s INTEGER, %15$s INTEGER, " +
                    "%16$s LONG, %17$s INTEGER, %18$s INTEGER, %19$s TEXT);",
            SampleDbContract.SectionEntry.TABLE, SampleDbContract.SectionEntry._ID, SampleDbContract.SectionEntry.SECTION_DATE,
            SampleDbContract.SectionEntry.SECTION_MARK,
            SampleDbContract.SectionEntry.SAMPLE_ID, SampleDbContract.SectionEntry.SECTION_FACTORS,
            SampleDbContract.SectionEntry.SECTION_RATINGS,
            SampleDbContract.SectionEntry.SAMPLE_END_ID, SampleDbContract.SectionEntry.SECTION_END_DATE,
            SampleDbContract.SectionEntry.SECTION_SCORE, SampleDbContract.SectionEntry.NEW_SCORE,
            SampleDbContract.SectionEntry.APP_VCODE,
            SampleDbContract.SectionEntry.TEXT_NOTE, SampleDbContract.SectionEntry.DUR_GOAL,
            SampleDbContract.SectionEntry.DUR_FALL_SLEEP, SampleDbContract.SectionEntry.SECTION_ID,
            SampleDbContract.SectionEntry.PUSHED, SampleDbContract.SectionEntry.DELETED,
            SampleDbContract.SectionEntry.SECTION_CUSTOM_FACTORS);

    /**
     * Like the sample drop statement, this is a no-op when the section table does not exist.
     */
    private static final String sectionTableDeleteSql = String.format("DROP TABLE IF EXISTS %1$s",
            SampleDbContract.SectionEntry.TABLE);

    /**
     * Shared handle. openDatabase assigns it when the count goes from 0 to 1, and closeDatabase
     * closes it when the count returns to 0. Code should use it only between its own openDatabase
     * and closeDatabase calls.
     */
    private SQLiteDatabase db;
    /**
     * Counts the callers currently between openDatabase and closeDatabase. It is atomic, but both
     * methods also synchronize on this object, so the increment and the open (or the decrement and
     * the close) happen as one step.
     */
    private AtomicInteger refCount = new AtomicInteger();

    /**
     * Holds the application context, which lives as long as the process, so the singleton never
     * keeps a shorter-lived context alive. querySectionDigest passes it to
     * NoteDbHelper.getInstance.
     */
    private Context appContext;
    /**
     * Passes the application context, the name sample.db, the default cursor factory (null) and
     * version 18 to SQLiteOpenHelper. The file is not opened here but on the first
     * getWritableDatabase call.
     */
    private SampleDbHelper(Context context) {
        super(context.getApplicationContext(),
                SampleDbContract.DATABASE_NAME,
                null,
                SampleDbContract.DATABASE_VERSION);

        appContext = context.getApplicationContext();
    }

    /**
     * One-shot flag so that getInstance sends its Firebase log message only on the first call in a
     * process. It is read and written only inside the synchronized getInstance.
     */
    private static boolean initialized;

    /**
     * Runs a single ALTER TABLE ADD COLUMN. Any Throwable is caught and printed, for example
     * SQLite rejecting a duplicate column name. Because of that, onUpgrade can request a column
     * that may already exist and still go on to the next statement.
     */
    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String type) {
        try {
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, type);
            Log.i(TAG, "addColumn, sql = " + sql);
            db.execSQL(sql);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Static synchronized, so concurrent first calls still create one object. The context argument
     * matters only when instance is null; later calls ignore it and return the existing helper.
     */
    public static synchronized SampleDbHelper getInstance(Context context){

        if (!initialized) {
            initialized = true;
            FirebaseUtil.logMessage(TAG, "get");
        }

        if(instance == null){
            instance = new SampleDbHelper(context);
        }

        return instance;
    }

    /**
     * Zero-length arrays used only as monitors. sampleLock serializes insertSample with the
     * section update methods, and readLock serializes the two last-id reads. The two locks do not
     * exclude each other, so a read can overlap an insert; the reference count keeps the shared
     * connection open until both have finished.
     */
    private static final byte[] sampleLock = new byte [0];
    private static final byte[] readLock = new byte [0];


    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when insert reports failure or any
     * Throwable is thrown. With AUTOINCREMENT, ids never reuse a value issued before, even after
     * the rows holding it are deleted; on an empty, never-used table the first insert gets id 1.
     */
    public long insertSample(final long sectionId, final float min, final float max, float avg,
                             final long count, final long date, final long duration, final int channel,
                             final float baseDb, float accMaxDx, float accMaxDy, float accMaxDz){

        synchronized(sampleLock) {
            long res = -1;

            try {
                openDatabase();

                ContentValues values = new ContentValues();
                // The section id written here is the value that querySamplesAvg,
                // querySectionSamplePercent, queryLastSectionStartTime and querySectionDigest
                // filter on through the _section_id column.
                values.put(SampleDbContract.SampleEntry.ASSOCIATED_SECTION_ID, sectionId);
                values.put(SampleDbContract.SampleEntry.MIN, min);
                values.put(SampleDbContract.SampleEntry.MAX, max);
                values.put(SampleDbContract.SampleEntry.AVG, avg);
                values.put(SampleDbContract.SampleEntry.COUNT, count);
                values.put(SampleDbContract.SampleEntry.DATE, date);
                values.put(SampleDbContract.SampleEntry.DURATION, duration);
                values.put(SampleDbContract.SampleEntry.CHANNEL, channel);
                values.put(SampleDbContract.SampleEntry.BASE_DB, baseDb);
                values.put(SampleDbContract.SampleEntry.ACC_MAX_DX, accMaxDx);
                values.put(SampleDbContract.SampleEntry.ACC_MAX_DY, accMaxDy);
                values.put(SampleDbContract.SampleEntry.ACC_MAX_DZ, accMaxDz);
                // Passing null as nullColumnHack is fine here because values always holds twelve
                // entries, so insert never receives an empty row.
                res = db.insert(SampleDbContract.SampleEntry.TABLE, null, values);

            } catch (Throwable t) {
                Log.d(TAG, "INSERT::insert, Throwable = " + t);
                t.printStackTrace();
                // The finally block still runs before this return, so the connection reference
                // taken by openDatabase is released on the failure path as well.
                return -1;
            } finally {
                if (null != db)
                    closeDatabase();
            }

            return res;
        }
    }

    /**
     * delete oldest data when exceeding capacity
     */
    public void removeOldData(Context context){
        // Locks on the singleton rather than sampleLock, so trimming can run while insertSample is
        // writing. Row visibility between the two then depends on SQLite's own locking on the
        // shared connection.
        synchronized (instance) {
            Cursor cursor = null;
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The row limit comes from the default SharedPreferences key "max_data" and falls
                // back to 25000 rows when the key is unset.
                int maxData = sharedPreferences.getInt("max_data", 25000);
                Log.i(TAG, "db::removeOldData, maxData = " + maxData);

                openDatabase();
                String[] projection = {
                        SampleDbContract.SampleEntry._ID
                };
                // No ORDER BY is given. The position arithmetic below assumes the rows arrive in
                // ascending _ID order, which is how a plain scan of a rowid table returns them.
                cursor = db.query(
                        SampleDbContract.SampleEntry.TABLE,    // The table to query
                        projection,                             // The array of columns to return (pass null to get all)
                        null,                                   // The columns for the WHERE clause
                        null,                                   // The values for the WHERE clause
                        null,                                   // Don't group the rows
                        null,                                   // Don't filter by row groups
                        null                                    // The sort order
                );
                // Example: with 25,010 rows and a limit of 25,000, the cursor moves to position 10
                // (the 11th row). Deleting every id below that row removes the 10 oldest rows and
                // leaves exactly 25,000. At or below the limit, nothing is deleted.
                if (cursor.getCount() > maxData) {
                    if (cursor.moveToPosition(cursor.getCount() - maxData)) {
                        long old_sample_id = cursor.getLong(0);
                        Log.i(TAG, "db::removeOldData, old_sample_id = " + old_sample_id);
                        // old_sample_id is a long read from the table, so concatenating it into
                        // the SQL yields a plain integer literal.
                        db.execSQL("delete from " + SampleDbContract.SampleEntry.TABLE + " where " + SampleDbContract.SampleEntry._ID + " < " + old_sample_id);
                    }
                }
            } catch (Throwable t) {
                // Failures are only logged; the method returns normally and the table keeps
                // whatever rows it had.
                Log.e(TAG, "db::removeOldData, Throwable=" + t);
            } finally {
                IoUtil.closeQuietly(cursor);

                if (null != db)
                    closeDatabase();
            }
        }
    }

    /**
     * Averages the max column over rows of one section whose _id lies in the inclusive range
     * startId to endId, skipping negative maxima. It returns defaultSleepScore unchanged when no
     * row qualifies, when the qualifying maxima sum to zero or less, or on any error. Example:
     * maxes 50, -1 and 70 give (50 + 70) / 2 = 60.
     */
    public float querySamplesAvg(long currentSectionId, long startId, long endId, float defaultSleepScore){
        Log.i(TAG, "querySamplesAvg, startId/endId = "+startId+"/"+endId);
        float total = 0;
        long count = 0;
        Cursor cursor = null;
        try {
            // Both id bounds are inclusive, and all three values are longs, so %s formats them as
            // bare integers inside the SQL text.
            String sql = String.format("SELECT * FROM %s WHERE %s >= %s AND %s <= %s AND %s = %s", SampleDbContract.SampleEntry.TABLE,
                    SampleDbContract.SampleEntry._ID, startId, SampleDbContract.SampleEntry._ID, endId,
                    SampleDbContract.SampleEntry.ASSOCIATED_SECTION_ID, currentSectionId);
            openDatabase();
            cursor = db.rawQuery(sql, null);

            while(cursor.moveToNext()){
                int dbIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.MAX);
                float dbValue = cursor.getFloat(dbIndex);
                if (dbValue >= 0) {
                    // The float total keeps each value's fraction, and the quotient below is
                    // float division. Example: maxes 40.7 and 41.9 add up to 82.6 over 2 rows,
                    // which gives 41.3.
                    total += dbValue;
                    count++;
                }
            }

            // Requiring total > 0 means a section whose qualifying rows all have max 0 returns the
            // caller's default, not 0.
            if (total > 0 && count > 0) {
                defaultSleepScore = total/count;
                // Keeps the result within 0 to 120. For example, an average of 130 is returned as
                // 120.
                defaultSleepScore = MathUtils.clamp(defaultSleepScore, 0.0f, 120.0f);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }finally{
            IoUtil.closeQuietly(cursor);

            if(null != db)
                closeDatabase();
        }

        Log.i(TAG, "querySamplesAvg, res = " + defaultSleepScore);
        return defaultSleepScore;
    }

    /**
     * Returns every row with _id in the inclusive range, whatever its section, as serialized by
     * ApiHelper.cursorToJson. The cursor is closed right after that call, so the JSON must be
     * fully built before it returns. Returns null on any error.
     */
    public String querySamplesJson(long startId, long endId){
        Log.i(TAG, "querySamplesJson, startId/endId = "+startId+"/"+endId);
        String res = null;
        Cursor cursor = null;
        try {
            String sql = String.format("SELECT * FROM %s WHERE %s >= %s AND %s <= %s", SampleDbContract.SampleEntry.TABLE,
                    SampleDbContract.SampleEntry._ID, startId, SampleDbContract.SampleEntry._ID, endId);
            openDatabase();
            cursor = db.rawQuery(sql, null);
            res = ApiHelper.cursorToJson(cursor);
        }catch(Throwable t){
            t.printStackTrace();
        }finally{
            IoUtil.closeQuietly(cursor);

            if(null != db)
                closeDatabase();
        }

        return res;
    }

    /**
     * Computes end time minus start time of the repository's section. It returns 0 when the
     * section is missing, and also for a section whose end time equals its start.
     */
    public long queryLastSectionDuration(long currentSectionId){
        long duration = 0L;
        SectionModel section = SleepRepositoryFactory.getInstance().getSection(currentSectionId);
        if(section != null) {
            duration = section.getEndTime() - section.getStartTime();
        }
        Log.i(TAG, "GOAL::CMP::queryLastSectionDuration, LAST Duration = "+duration);
        return duration;
    }

    public boolean hasSection(long currentSectionId)
    {
        // Delegates entirely to the repository; this helper's connection is not opened.
        return (SleepRepositoryFactory.getInstance().hasSection(currentSectionId)) ;
    }

    public long queryLastFallAsleepDuration(long currentSectionId){
        // Starts at -1 so callers can tell a missing section from a stored fall-asleep duration of
        // 0.
        long duration = -1L;
        SectionModel section = SleepRepositoryFactory.getInstance().getSection(currentSectionId);
        if(section != null){
            duration = section.getDurFallSleep();
        }
        Log.i(TAG, "GOAL::CMP::queryLastFallAsleepDuration, LAST fallAsleepDuration = " + duration);
        return duration;
    }

    /**
     * Copies the supplied section fields into a new RecordData, then loads each sample whose _id
     * and date both fall in the given inclusive ranges. Each sample is stored as a ContentValues
     * map. The record is returned even when the query fails; it then has no samples and totalCount
     * stays at its default. Only newScore feeds the record's score.
     */
    public RecordData querySamplesForSection(long sectionId, long sectionEndId, long startId, long endId,
                                             String sampleFactors, String customFactors,
                                             long startTime, long endTime, long sectionRating,
                                             long sectionScore, float newScore, long appVcode){
        Log.i(TAG, "querySamplesV49, ============================================== ");
        Log.i(TAG, "querySamplesV49, section_start_id / section_end_id = "+ sectionId+" / "+ sectionEndId);
        RecordData sounds = new RecordData();
        sounds.sectionStartId = sectionId;
        sounds.sectionEndId = sectionEndId;
        sounds.sampleStartId = startId;
        sounds.sampleEndId = endId;
        sounds.factors = sampleFactors;
        sounds.customFactors = customFactors;
        sounds.startTime = startTime;
        sounds.endTime = endTime;
        // The row keeps no other creation date than its start (section_date).
        sounds.createTime = startTime;
        sounds.duration = sounds.getSectionDuration();
        sounds.ratings = sectionRating;
        sounds.score = newScore;
        sounds.appCode = appVcode;
        LogUtil.logVerbose(TAG, "SCORE::querySamplesV49, newScore = " + newScore);

        Cursor cursor = null;
        try{
            openDatabase();
            String[] projection = {
                    SampleDbContract.SampleEntry.MIN,
                    SampleDbContract.SampleEntry.MAX,
                    SampleDbContract.SampleEntry.AVG,
                    SampleDbContract.SampleEntry.COUNT,
                    SampleDbContract.SampleEntry.DATE,
                    SampleDbContract.SampleEntry.DURATION,
                    SampleDbContract.SampleEntry.CHANNEL,
                    SampleDbContract.SampleEntry._ID,
                    SampleDbContract.SampleEntry.BASE_DB,
                    SampleDbContract.SampleEntry.ACC_MAX_DX,
                    SampleDbContract.SampleEntry.ACC_MAX_DY,
                    SampleDbContract.SampleEntry.ACC_MAX_DZ
            };
            // All four bounds use placeholders. SQLite applies the INTEGER affinity of _id and
            // date to the string arguments, so the comparisons are numeric. A row inside the id
            // range but dated outside startTime to endTime is excluded.
            String selection = SampleDbContract.SampleEntry._ID + " >= ? AND " + SampleDbContract.SampleEntry._ID + " <= ?"
                    + " AND " +  SampleDbContract.SampleEntry.DATE  + " >= ?" + " AND " +  SampleDbContract.SampleEntry.DATE  + " <= ?";
            String[] selectionArgs = {
                    ""+startId,
                    ""+endId,
                    ""+startTime,
                    ""+endTime
            };
            String sortOrder = null;

            String table = SampleDbContract.SampleEntry.TABLE;
            cursor = db.query(
                    table,    // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // Don't group the rows
                    null,                   // Don't filter by row groups
                    sortOrder               // The sort order
            );

            // This is the count after both id and date filters, and it equals the number of maps
            // added to samples below.
            sounds.totalCount = cursor.getCount();
            Log.i(TAG, "querySamplesV49, section.totalCount = " + sounds.totalCount);

            // Falls back to 25.0 when no sample matches. Otherwise base_db is taken from the last
            // row the cursor returns, which with no sort order is the last row SQLite returns for
            // the query.
            sounds.baseDb = 25.0f;
            if(cursor.getCount() > 0){
                if(cursor.moveToPosition(cursor.getCount()-1)){
                    int baseDbIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.BASE_DB);
                    sounds.baseDb = cursor.getFloat(baseDbIndex);
                }

                Log.i(TAG, "querySamplesV49, section.baseDb = " + sounds.baseDb);

                // The loop ends at the row count or when moveToPosition fails, whichever comes
                // first, so a short cursor stops the loop instead of throwing.
                for(int i = 0; i < cursor.getCount() && cursor.moveToPosition(i); i++){
                    int minIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.MIN);
                    int maxIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.MAX);
                    int avgIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.AVG);
                    int counIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.COUNT);
                    int dateIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.DATE);
                    int durationIndex = cursor.getColumnIndex(SampleDbContract.SampleEntry.DURATION);

                    float min = cursor.getFloat(minIndex);
                    float max = cursor.getFloat(maxIndex);
                    float avg = cursor.getFloat(avgIndex);
                    long count = cursor.getLong(counIndex);
                    long date = cursor.getLong(dateIndex);
                    long duration = cursor.getLong(durationIndex);

                    Log.i(TAG, "querySamplesV49, i / max / duration / newScore = " + i + " / " + max + " / " + duration + " / " + newScore);

                    ContentValues values = new ContentValues();
                    values.put(SampleDbContract.SampleEntry.MIN, min);
                    values.put(SampleDbContract.SampleEntry.MAX, max);
                    values.put(SampleDbContract.SampleEntry.AVG, avg);
                    values.put(SampleDbContract.SampleEntry.COUNT, count);
                    values.put(SampleDbContract.SampleEntry.DATE, date);
                    values.put(SampleDbContract.SampleEntry.DURATION, duration);
                    // Channel, _id, base_db and the three acc_max_d* values are copied as well, so
                    // each map carries every column of the projection.
                    values.put(SampleDbContract.SampleEntry.CHANNEL,
                            cursor.getLong(cursor.getColumnIndex(SampleDbContract.SampleEntry.CHANNEL)));
                    values.put(SampleDbContract.SampleEntry._ID,
                            cursor.getLong(cursor.getColumnIndex(SampleDbContract.SampleEntry._ID)));
                    values.put(SampleDbContract.SampleEntry.BASE_DB,
                            cursor.getFloat(cursor.getColumnIndex(SampleDbContract.SampleEntry.BASE_DB)));
                    values.put(SampleDbContract.SampleEntry.ACC_MAX_DX,
                            cursor.getFloat(cursor.getColumnIndex(SampleDbContract.SampleEntry.ACC_MAX_DX)));
                    values.put(SampleDbContract.SampleEntry.ACC_MAX_DY,
                            cursor.getFloat(cursor.getColumnIndex(SampleDbContract.SampleEntry.ACC_MAX_DY)));
                    values.put(SampleDbContract.SampleEntry.ACC_MAX_DZ,
                            cursor.getFloat(cursor.getColumnIndex(SampleDbContract.SampleEntry.ACC_MAX_DZ)));

                    // new_score and app_vcode are section column names. Every sample map in the
                    // record therefore carries the same section-level score and app code.
                    values.put(SampleDbContract.SectionEntry.NEW_SCORE, newScore);
                    values.put(SampleDbContract.SectionEntry.APP_VCODE, appVcode);

                    sounds.samples.add(values);
                }
            }

            Log.i(TAG, "querySamplesV49, newScore / appVcode = " + sounds.score + " / "+ sounds.appCode);
            if(sounds.score <= 0 && sounds.appCode <= 22) { // try calculating the score if sleep score is 0 for sessions of older app versions
                // Example: a stored score of 0 with app code 20 is recomputed here from the record
                // whose sample list has just been filled. A score of 0 with app code 23, or any
                // positive score, is kept as stored.
                sounds.score = SleepScoreCalculator.scoreSectionV22(sounds);
                LogUtil.logVerbose(TAG, "SCORE::querySamplesV49, newScore = " + sounds.score);
            }
        } catch(Throwable t){
            Log.d(TAG, "querySamplesV49, Throwable = " + t);
            t.printStackTrace();
        }finally{
            IoUtil.closeQuietly(cursor);
            if(null != db)
                closeDatabase();
        }


        Log.i(TAG, "querySamplesV1, section = " + sounds);
        return sounds;
    }


    /**
     * Private pass-through that logs and forwards all twelve arguments. Every list and
     * single-section method below reaches querySamplesForSection through it.
     */
    private RecordData querySamples(long sectionId, long sectionEndId, long startId, long endId,
                                   String sampleFactors, String customFactors,
                                   long startTime, long endTime, long sectionRating,
                                   long sectionScore, float newScore, long appVcode){
        Log.i(TAG, "querySamples, section_start_id, appVcode = "+ sectionId+", "+ appVcode);

        RecordData sounds = querySamplesForSection(sectionId, sectionEndId, startId, endId, sampleFactors, customFactors, startTime, endTime,
                                                sectionRating, sectionScore, newScore, appVcode);

        Log.i(TAG, "SZ::querySamples, res = "+ sounds);
        return sounds;
    }

    /**
     * Looks the section up by end id and builds a record only when its mark is -1; any other mark,
     * or a missing section, yields null. The section's own id is passed as both the start and the
     * end section id.
     */
    public RecordData querySection(long sectionEndId){
        Log.i(TAG, "SCORE2::querySection, sectionEndId = " + sectionEndId);

        RecordData sounds = null;
        SectionModel section = SleepRepositoryFactory.getInstance().getSectionByEndId(sectionEndId);
        if((section != null) && (section.getSectionMark() == -1)){
            sounds = querySamples(section.getSectionId(), section.getSectionId(),
                                    section.getSampleId(), section.getSampleEndId(),
                                section.getSectionFactors(), section.getSectionCustomFactors(),
                                    section.getStartTime(), section.getEndTime(),
                                    section.getSectionRatings(),
                                    section.getSectionScore(), section.getNewScore(), section.getAppVcode());
            // sounds is non-null here because querySamplesForSection always returns a new object.
            // The stored goal is copied only when it is positive, so 0 or negative values leave
            // RecordData's default in place.
            if (section.getDurGoal() > 0) {
                sounds.durGoal = section.getDurGoal();
            }

        }

        return sounds;
    }

    public List<RecordData> querySectionsForDay(long timeOfDay){
        List<RecordData> sections = new ArrayList<RecordData>();

        // Each section returned by the repository triggers its own sample query, with a separate
        // openDatabase and closeDatabase. The list keeps the repository's order.
        List<SectionModel> allSections = SleepRepositoryFactory.getInstance().getSectionsForSample(timeOfDay);
        for(SectionModel section : allSections){
            sections.add(
                    querySamples(section.getSectionId(), section.getSectionId(),
                            section.getSampleId(), section.getSampleEndId(),
                            section.getSectionFactors(), section.getSectionCustomFactors(),
                            section.getStartTime(), section.getEndTime(),
                            section.getSectionRatings(),
                            section.getSectionScore(), section.getNewScore(), section.getAppVcode()));
        }
        LogUtils.d(sections);
        return sections;
    }

    public List<RecordData> querySectionsAll(){
        List<RecordData> sections = new ArrayList<RecordData>();

        // Loads the samples of every section, so the work grows with both the number of sections
        // and the number of samples per section.
        List<SectionModel> allSections = SleepRepositoryFactory.getInstance().getAllSections();
        for(SectionModel section : allSections){
            sections.add(
                    querySamples(section.getSectionId(), section.getSectionId(),
                            section.getSampleId(), section.getSampleEndId(),
                            section.getSectionFactors(), section.getSectionCustomFactors(),
                            section.getStartTime(), section.getEndTime(),
                            section.getSectionRatings(),
                            section.getSectionScore(), section.getNewScore(), section.getAppVcode()));
        }
        LogUtils.d(sections);
        return sections;
    }

    /**
     * lists all sections with their basic fields only, without loading samples
     */
    public List<RecordData> querySectionSummaries(){
        List<RecordData> sections = new ArrayList<RecordData>();

        // Reads through SectionDao.findAll2 rather than the repository. A null result leaves the
        // returned list empty.
        List<SectionModel> allSections = SectionDao.getInstance().findAll2();
        if(allSections != null) {
            for(SectionModel section : allSections){
                // Only six fields are filled. The other RecordData fields keep their defaults, and
                // no samples are loaded.
                RecordData record = new RecordData();
                record.sectionStartId = section.getSectionId();
                record.startTime = section.getStartTime();
                record.sectionMark = section.getSectionMark();
                record.sampleStartId = section.getSampleId();
                record.factors = section.getSectionFactors();
                record.ratings = section.getSectionRatings();
                sections.add(record);
            }
        }
        LogUtils.d(sections);
        return sections;
    }

    public int countSections(){
        int count = 0;
        // Returns the repository's last id, narrowed to int by the cast. When ids run 1, 2, 3 and
        // so on without gaps, this matches the number of sections.
        count = (int) SleepRepositoryFactory.getInstance().getLastId();
        return count;
    }

    /**
     * Scans the _id column and reads the last row. That gives the largest id currently present
     * when rows come back in rowid order. Returns 0 for an empty table or on error, and reports
     * errors to Crashlytics.
     */
    public long queryLastSampleId(){
        Log.i(TAG, "DB::queryLastSampleId");

        long id = 0;
        Cursor cursor = null;
        synchronized(readLock){
            try{
                openDatabase();
                String[] projection = {
                        SampleDbContract.SampleEntry._ID
                };
                cursor = db.query(
                        SampleDbContract.SampleEntry.TABLE,    // The table to query
                        projection,                             // The array of columns to return (pass null to get all)
                        null,                                   // The columns for the WHERE clause
                        null,                                   // The values for the WHERE clause
                        null,                                   // Don't group the rows
                        null,                                   // Don't filter by row groups
                        null                                    // The sort order
                );
                if (cursor.moveToLast()){
                    int index = cursor.getColumnIndex(SampleDbContract.SampleEntry._ID);
                    id = cursor.getLong(index);
                    Log.i(TAG, "UNF::DB::queryLastSampleId, id = " + id);
                }
            }catch(Throwable t){
                Log.d(TAG, "DB::queryLastSampleId, Throwable = " + t);
                FirebaseCrashlytics.getInstance().recordException(t);
            }finally{
                IoUtil.closeQuietly(cursor);
                if(null != db)
                    closeDatabase();
            }

        }
        Log.i(TAG, "DB::queryLastSampleId, res = " + id);
        return id;
    }

    /**
     * Reads SQLite's sqlite_sequence table, which AUTOINCREMENT tables use to record the highest
     * id ever issued. Example: after inserting ids 1 to 100 and deleting them all, this returns
     * 100 while queryLastSampleId returns 0. Returns 0 if the sample table has never had a row,
     * and also on error.
     */
    public long queryLastSampleSequence(){

        long res = 0;
        Cursor cursor = null;
        synchronized(readLock){
            try{
                openDatabase();
                String sql = "SELECT * FROM SQLITE_SEQUENCE";
                cursor = db.rawQuery(sql, null);
                while(cursor.moveToNext()){
                    String tableName = cursor.getString(cursor.getColumnIndex("name"));
                    Log.i(TAG, "UNF::DB::queryLastSampleId, name = " + tableName);
                    // The name is matched case-insensitively against sample_table, so other
                    // AUTOINCREMENT tables listed in sqlite_sequence are skipped.
                    if(SampleDbContract.SampleEntry.TABLE.equalsIgnoreCase(tableName)){
                        String seq = cursor.getString(cursor.getColumnIndex("seq"));
                        res = Long.parseLong(seq);
                        Log.i(TAG, "UNF::DB::queryLastSampleId, seq = " + res);
                        // Returning from inside try still runs the finally block, so the cursor is
                        // closed and the connection reference released.
                        return res;
                    }
                }
            }catch(Throwable t){
                Log.d(TAG, "DB::queryLastSampleId, Throwable = " + t);
                FirebaseCrashlytics.getInstance().recordException(t);
            }finally{
                IoUtil.closeQuietly(cursor);
                if(null != db)
                    closeDatabase();
            }

        }
        Log.i(TAG, "DB::queryLastSampleId, res = " + res);
        return res;
    }

    /**
     * Writes through SectionDao.save2 rather than this helper's connection. End time, end sample
     * id, scores and the pushed flag keep the model's defaults. The save result is only logged,
     * and the method returns nothing.
     */
    public void insertSection(long sectionId, long section_date, long section_mark, long sample_id, String sectionFactors, String customFactors,
                              long sectionRatings, long appVcode, long durGoal, long durFallSleep){
        Log.i(TAG, "UNF::db::insertSection, section_date / section_mark / sample_id / factors / ratings / appVcode = " + section_date
                + " / " + section_mark + " / " + sample_id + " / " + sectionFactors + " / " + sectionRatings + " / " + appVcode);
        SectionModel sectionModel = new SectionModel();
        sectionModel.setSectionId(sectionId);
        sectionModel.setSampleId(sample_id);
        sectionModel.setStartTime(section_date);
        // The long arguments for mark, ratings, app code, goal and fall-asleep duration are
        // narrowed to int, so values outside the int range wrap.
        sectionModel.setSectionMark((int)section_mark);
        sectionModel.setSectionFactors(sectionFactors);
        sectionModel.setSectionCustomFactors(customFactors);
        sectionModel.setSectionRatings((int) sectionRatings);
        sectionModel.setAppVcode((int) appVcode);
        sectionModel.setDurGoal((int)durGoal);
        sectionModel.setDurFallSleep((int)durFallSleep);

        boolean result = SectionDao.getInstance().save2(sectionModel);
        Log.d(TAG,"insert section -- > " + sectionModel.toString() + " -- result -- > " + result);
    }

    /**
     * inserts a section with all of its fields
     */
    public void insertSectionFull(long sectionId, long sample_id, long sample_end_id,
                                  long section_date, long section_end_date, int section_mark,
                                  String section_factors, String customFactors, long sectionRatings,
                                  int section_score, float new_score,
                                  long appVcode, long durGoal, long durFallSleep, int pushed) {

        SectionModel sectionModel = new SectionModel();
        sectionModel.setSectionId(sectionId);
        sectionModel.setSampleId(sample_id);
        sectionModel.setSampleEndId(sample_end_id);
        sectionModel.setStartTime(section_date);
        sectionModel.setEndTime(section_end_date);
        sectionModel.setSectionMark(section_mark);
        sectionModel.setSectionFactors(section_factors);
        sectionModel.setSectionCustomFactors(customFactors);
        sectionModel.setSectionRatings((int) sectionRatings);
        sectionModel.setSectionScore(section_score);
        sectionModel.setNewScore(new_score);
        sectionModel.setAppVcode((int) appVcode);
        sectionModel.setDurGoal((int)durGoal);
        sectionModel.setDurFallSleep((int)durFallSleep);
        sectionModel.setPushed(pushed);

        // As in insertSection, save2's result is only logged. The narrowed int fields follow the
        // same wrapping rule for out-of-range longs.
        boolean result = SectionDao.getInstance().save2(sectionModel);
        Log.d(TAG,"insert section -- > " + sectionModel.toString() + " -- result -- > " + result);
    }


    /**
     * Updates score, new score and app code on every row whose section_id equals the given value,
     * using xUtils' DbManager. Returns the updated row count, or -1 on error. The finally block
     * calls SectionDao's closeDb after each call, and sampleLock keeps the update from
     * interleaving with insertSample.
     */
    public int updateSectionScore(long sectionEndId, long section_score, float newScore, long appVcode){
        Log.i(TAG, "db::updateSectionScore, sectionEndId / newScore =" +sectionEndId  + " / " + newScore);
        synchronized(sampleLock) {
            try {
                return SectionDao.getInstance().getDbManager().update(SectionModel.class,
                                WhereBuilder.b(SampleDbContract.SectionEntry.SECTION_ID, "=", sectionEndId),
                        new KeyValue(SampleDbContract.SectionEntry.SECTION_SCORE, section_score),
                        new KeyValue(SampleDbContract.SectionEntry.NEW_SCORE, newScore),
                        new KeyValue(SampleDbContract.SectionEntry.APP_VCODE, appVcode));
            } catch (Throwable t) {
                Log.d(TAG, "db::updateSection, Throwable = " + t);
                t.printStackTrace();
                return -1;
            } finally {
                SectionDao.getInstance().closeDb();
            }
        }
    }

    public int updateSectionRatings(long sectionEndId, int section_ratings){
        Log.i(TAG, "db::updateSection, sectionEndId = " +sectionEndId  + "/ " + section_ratings);
        synchronized(sampleLock) {
            try {
                // Same pattern as updateSectionScore, touching only the ratings column. It returns
                // 0 when no row has that section_id and -1 on error.
                return SectionDao.getInstance().getDbManager().update(SectionModel.class,
                                WhereBuilder.b(SampleDbContract.SectionEntry.SECTION_ID, "=", sectionEndId),
                                new KeyValue(SampleDbContract.SectionEntry.SECTION_RATINGS, section_ratings));

            } catch (Throwable t) {
                Log.d(TAG, "db::updateSection, Throwable = " + t);
                t.printStackTrace();
                return -1;
            } finally {
                SectionDao.getInstance().closeDb();
            }
        }
    }


    public boolean updateSectionMark(long sectionEndId, int section_m){
        Log.i(TAG, "db::updateSectionMark, sectionEndId / sectionMark = " +sectionEndId  + "/ " + section_m);

        // Delegates to the repository and does not take sampleLock, unlike the other section
        // updates.
        return SleepRepositoryFactory.getInstance().updateSectionMark(sectionEndId, section_m);
    }


    /**
     * Updates dur_goal through this helper's own connection, matching on section_id. Returns true
     * only when at least one row changed, and false when none matched or an error occurred.
     */
    public boolean updateSectionDurGoal(long sectionId, long durGoal){
        Log.i(TAG, "db::GOAL::updateSectionDurGoal, sectionStartId / durGoal = " + sectionId+ " / "+durGoal);

        boolean res = false;
        synchronized(sampleLock) {
            try {
                openDatabase();
                String selection = SampleDbContract.SectionEntry.SECTION_ID + "=?";
                String[] selectionArgs = {""+sectionId};
                ContentValues values = new ContentValues();
                values.put(SampleDbContract.SectionEntry.DUR_GOAL, durGoal);
                if(db.update(SampleDbContract.SectionEntry.TABLE, values, selection, selectionArgs) > 0){
                    res = true;
                }
            } catch (Throwable t) {
                Log.d(TAG, "db::updateSectionDurGoal, Throwable = " + t);
                t.printStackTrace();
            } finally {
                if (null != db)
                    closeDatabase();
            }

            return res;
        }
    }

    /**
     * Mirrors updateSectionDurGoal for dur_fall_sleep, with the same matching rule and return
     * values.
     */
    public boolean updateSectionDurFallSleep(long sectionId, long fallAsleepDuration){
        Log.i(TAG, "db::GOAL::updateSectionDurFallSleep, sectionStartId / durGoal = " + sectionId+ " / "+fallAsleepDuration);

        boolean res = false;
        synchronized(sampleLock) {
            try {
                openDatabase();
                String selection = SampleDbContract.SectionEntry.SECTION_ID + "=?";
                String[] selectionArgs = {""+sectionId};
                ContentValues values = new ContentValues();
                values.put(SampleDbContract.SectionEntry.DUR_FALL_SLEEP, fallAsleepDuration);
                if(db.update(SampleDbContract.SectionEntry.TABLE, values, selection, selectionArgs) > 0){
                    res = true;
                }
            } catch (Throwable t) {
                Log.d(TAG, "db::updateSectionDurFallSleep, Throwable = " + t);
                t.printStackTrace();
            } finally {
                if (null != db)
                    closeDatabase();
            }

            return res;
        }
    }


    /**
     * Finds the section with mark -1 whose section_id matches, counts the samples linked to that
     * id, and divides the count by the section length in minutes. Example: 8 hours is 28,800,000
     * ms, or 480 minutes, so 360 samples give 75. Returns 0 when no matching section exists or on
     * error.
     */
    public float querySectionSamplePercent(long sectionStartId){
        Log.i(TAG, "SP::querySectionSamplePercent, sectionStartId ============ " + sectionStartId);
        float res = 0;
        Cursor sectionCursor = null;
        Cursor cursor = null;
        try {
            openDatabase();
            String[] projection = {
                    SampleDbContract.SectionEntry._ID,
                    SampleDbContract.SectionEntry.SAMPLE_ID,
                    SampleDbContract.SectionEntry.SAMPLE_END_ID,
                    SampleDbContract.SectionEntry.SECTION_DATE,
                    SampleDbContract.SectionEntry.SECTION_END_DATE
            };

            String selection = SampleDbContract.SectionEntry.SECTION_MARK + " = ? and " +SampleDbContract.SectionEntry.SECTION_ID +" = ?";

            String[] selectionArgs = { "-1", sectionStartId+"" };

            String sortOrder = null;
            sectionCursor = db.query(
                    SampleDbContract.SectionEntry.TABLE,    // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // Don't group the rows
                    null,                   // Don't filter by row groups
                    sortOrder               // The sort order
            );

            if(sectionCursor.moveToFirst()){
                // Indexes 3 and 4 are positions in the projection above (section date and section
                // end date), so reordering that array changes what these calls read.
                long section_date = sectionCursor.getLong(3);
                long section_end_date = sectionCursor.getLong(4);
                String sql = String.format("SELECT * FROM %s WHERE %s = %s",
                        SampleDbContract.SampleEntry.TABLE, SampleDbContract.SampleEntry.ASSOCIATED_SECTION_ID, sectionStartId);
                cursor = db.rawQuery(sql, null);
                long items = cursor.getCount();
                Log.i(TAG, "SP::querySectionSamplePercent, sectionDuration = " + section_end_date+" - "+ section_date);
                // Dividing by 60000f forces float arithmetic, so a 90-second section counts as 1.5
                // minutes rather than 1.
                float recordLength = ((section_end_date - section_date)/(60000f));
                Log.i(TAG, "SP::querySectionSamplePercent, samplesCount / shouldCount = " + items+" / "+ recordLength);
                res = ((float) items / recordLength) * 100f;
            }
        } catch(Throwable t){
            Log.d(TAG, "SP::querySectionSamplePercent, Throwable = " + t);
            FirebaseCrashlytics.getInstance().recordException(t);
        }finally {
            IoUtil.closeQuietly(sectionCursor);
            IoUtil.closeQuietly(cursor);
            if(null != db)
                closeDatabase();
        }

        Log.i(TAG, "SP::querySectionSamplePercent, res = "  + res);
        return res;
    }


    /**
     * Coverage threshold in percent. A 480-minute section needs at least 144 sample rows to
     * qualify.
     */
    private static final int MIN_SAMPLE_PERCENT = 30;
    /**
     * Returns a pair: the start of the newest mark -1 section before the cutoff whose coverage
     * reaches MIN_SAMPLE_PERCENT, and the start of the oldest section in the same result set.
     * Returns null when fewer than three sections match the query, when none qualifies, or on
     * error.
     */
    public long[] queryLastSectionStartTime(long calendarDate) {
        long[] dates = null;

        Cursor sectionCursor = null;

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendarDate);
            calendar.set(Calendar.HOUR_OF_DAY, 7);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            calendar.set(Calendar.MILLISECOND, 00);
            // The cutoff is 07:00 on the day after calendarDate's day. Any time on day D gives D+1
            // at 07:00, so sections starting in the early hours after day D are still included.
            calendar.add(Calendar.DATE, 1);
            long tomorrowAt7 = calendar.getTimeInMillis();

            openDatabase();

            final String[] projection = {
                    SampleDbContract.SectionEntry.SAMPLE_ID,
                    SampleDbContract.SectionEntry.SECTION_FACTORS,
                    SampleDbContract.SectionEntry.SECTION_ID,
                    SampleDbContract.SectionEntry.SECTION_DATE,
                    SampleDbContract.SectionEntry.SECTION_END_DATE,
                    SampleDbContract.SectionEntry.SAMPLE_END_ID,
                    SampleDbContract.SectionEntry.SECTION_RATINGS,
                    SampleDbContract.SectionEntry.SECTION_SCORE,
                    SampleDbContract.SectionEntry.NEW_SCORE,
                    SampleDbContract.SectionEntry.APP_VCODE,
                    SampleDbContract.SectionEntry.DUR_GOAL,
                    SampleDbContract.SectionEntry.DUR_FALL_SLEEP,
                    SampleDbContract.SectionEntry.SECTION_CUSTOM_FACTORS,
            };

            final String selection = SampleDbContract.SectionEntry.SECTION_MARK + " = ? AND "
                    + SampleDbContract.SectionEntry.SECTION_DATE + " < ?";
            final String[] selectionArgs = {
                    "-1",
                    tomorrowAt7 + ""
            };

            // Newest first, so the loop tests the most recent section before older ones, and the
            // last row is the oldest.
            final String sortOrder = String.format("%s DESC", SampleDbContract.SectionEntry.SECTION_DATE);
            sectionCursor = db.query(
                    SampleDbContract.SectionEntry.TABLE,    // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // Don't group the rows
                    null,                   // Don't filter by row groups
                    sortOrder               // The sort order
            );


            // The minimum of three applies to all matching sections before any coverage check, so
            // three sections with poor coverage still pass this test.
            if (sectionCursor.getCount() >= 3) {
                Cursor lastSectionCursor = null;

                while (sectionCursor.moveToNext()) {
                    final long section_id = sectionCursor.getLong(sectionCursor.getColumnIndex(SampleDbContract.SectionEntry.SECTION_ID));

                    final String sql = String.format("SELECT * FROM %s WHERE %s = %s",
                            SampleDbContract.SampleEntry.TABLE, SampleDbContract.SampleEntry.ASSOCIATED_SECTION_ID, section_id);
                    lastSectionCursor = db.rawQuery(sql, null);
                    final long samplesCount = lastSectionCursor.getCount();
                    // Each per-section count cursor is closed inside the loop. Only the outer
                    // cursor is left for the finally block.
                    lastSectionCursor.close();

                    long endDate = sectionCursor.getLong(sectionCursor.getColumnIndex(SampleDbContract.SectionEntry.SECTION_END_DATE));
                    long startDate = sectionCursor.getLong(sectionCursor.getColumnIndex(SampleDbContract.SectionEntry.SECTION_DATE));

                    final float shouldCount = (endDate - startDate) / (60000f);

                    Log.i(TAG, "queryLastSectionStartTime, samplesCount / shouldCount = " + samplesCount + " / " + shouldCount);

                    float percent = (samplesCount / shouldCount) * 100f;
                    if (percent >= MIN_SAMPLE_PERCENT) {
                        // this section has enough sound samples
                        dates = new long[2];

                        dates[0] = sectionCursor.getLong(sectionCursor.getColumnIndex(SampleDbContract.SectionEntry.SECTION_DATE));

                        // moveToLast moves the outer cursor to the oldest section. The break right
                        // after ends the loop, so iteration never resumes from that position. With
                        // at least three rows the move succeeds.
                        if (sectionCursor.moveToLast()) {
                            dates[1] = sectionCursor.getLong(sectionCursor.getColumnIndex(SampleDbContract.SectionEntry.SECTION_DATE));
                        }
                        break;
                    }
                }
            }

        } catch (Throwable t) {
            Log.d(TAG, "queryLastSectionStartTime, Throwable = " + t);

        } finally {
            IoUtil.closeQuietly(sectionCursor);
            if (null != db)
                closeDatabase();
        }

        return (dates);
    }

    /**
     * picks the digest of the night for the given day: the longest section in the usual sleep range
     * (20:00 to 10:00 of the next day) or else the longest section
     */
    public HistoryDigest querySectionDigest(long time) {
        Log.i(TAG, "querySectionDigest, time = " + time);
        List<HistoryDigest> digests = new ArrayList<>();

        // From time's day D, the calendar yields five bounds. rangeStart is D at 20:00 and
        // dayStart is D at 07:00. After adding a day, dayEnd is D+1 at 07:00, midnight is D+1 at
        // 00:00 and rangeEnd is D+1 at 10:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long rangeStart = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        long dayEnd = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        long midnight = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long rangeEnd = calendar.getTimeInMillis();

        HistoryDigest digest = null;
        Cursor sectionCursor = null;
        try {
            openDatabase();

            final String[] projection = {
                    SampleDbContract.SectionEntry.SECTION_ID,
                    SampleDbContract.SectionEntry.SECTION_DATE,
                    SampleDbContract.SectionEntry.SECTION_END_DATE,
                    SampleDbContract.SectionEntry.DUR_GOAL,
                    SampleDbContract.SectionEntry.DUR_FALL_SLEEP,
                    SampleDbContract.SectionEntry.NEW_SCORE
            };

            final String selection = SampleDbContract.SectionEntry.SECTION_MARK + " = ? AND "
                    + SampleDbContract.SectionEntry.SECTION_DATE + " >= ? AND "
                    + SampleDbContract.SectionEntry.SECTION_DATE + " < ?";
            // Only sections with mark -1 that start on or after D at 07:00 and before D+1 at 07:00
            // are considered.
            final String[] selectionArgs = {
                    String.valueOf(-1),
                    String.valueOf(dayStart),
                    String.valueOf(dayEnd)
            };

            sectionCursor = db.query(
                    SampleDbContract.SectionEntry.TABLE,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            while (sectionCursor.moveToNext()) {
                long sectionId = sectionCursor.getLong(0);
                long startDate = sectionCursor.getLong(1);
                long endDate = sectionCursor.getLong(2);
                long goalDuration = sectionCursor.getLong(3);
                long fallAsleepDuration = sectionCursor.getLong(4);
                float score = sectionCursor.getFloat(5);

                final String sql = String.format("SELECT * FROM %s WHERE %s = %s",
                        SampleDbContract.SampleEntry.TABLE, SampleDbContract.SampleEntry.ASSOCIATED_SECTION_ID, sectionId);
                Cursor samplesCursor = db.rawQuery(sql, null);
                final long samplesCount = samplesCursor.getCount();
                long duration = endDate - startDate;
                final float shouldCount = duration / (60000f);

                Log.i(TAG, "querySectionDigest, samplesCount / shouldCount = " + samplesCount + " / " + shouldCount);

                // Uses the same 30 percent coverage rule as queryLastSectionStartTime.
                // samplesCount is a long, and dividing it by the float shouldCount makes the
                // division float.
                if ((samplesCount / shouldCount) * 100f >= MIN_SAMPLE_PERCENT) {
                    HistoryDigest item = new HistoryDigest();
                    item.sectionId = sectionId;
                    item.score = score;
                    item.sectionStartDate = startDate;
                    item.sectionEndDate = endDate;
                    item.duration = duration;
                    if (goalDuration == 0) {
                        // A stored goal of 0 is replaced with 8 hours in milliseconds, so every
                        // digest item carries a non-zero goal.
                        goalDuration = 28800000L; // 8 hours
                    }
                    item.goalDuration = goalDuration;
                    item.fallAsleepDuration = fallAsleepDuration;
                    // Example: a section from D at 23:00 to D+1 at 06:30 is in range and not after
                    // midnight. One starting at D+1 at 01:00 is after midnight, and it is in range
                    // if it ends by 10:00.
                    item.isRange = startDate >= rangeStart && endDate <= rangeEnd;
                    item.isAfterMidnight = startDate >= midnight;
                    // Reads note counts for action codes 1 through 5 of this section from
                    // NoteDbHelper, which uses its own database helper.
                    item.noteBathCount = NoteDbHelper.getInstance(appContext).getActionCount(sectionId, 1);
                    item.noteDrinkCount = NoteDbHelper.getInstance(appContext).getActionCount(sectionId, 2);
                    item.noteSexCount = NoteDbHelper.getInstance(appContext).getActionCount(sectionId, 3);
                    item.noteDreamCount = NoteDbHelper.getInstance(appContext).getActionCount(sectionId, 4);
                    item.noteBabyCount = NoteDbHelper.getInstance(appContext).getActionCount(sectionId, 5);
                    digests.add(item);
                }
                samplesCursor.close();
            }

            // Picks the longest in-range item, falling back to the longest overall. The strict
            // less-than comparison keeps the earlier row on ties. Example: an in-range 7-hour
            // section beats an out-of-range 9-hour one; with no in-range item, the 9-hour one is
            // chosen.
            if (digests.size() > 0) {
                long longestRangeDuration = 0L;
                long longestDuration = 0L;
                int longestRangeIndex = -1;
                int longestIndex = -1;
                for (int i = 0; i < digests.size(); i++) {
                    HistoryDigest item = digests.get(i);
                    if (item.isRange) {
                        if (longestRangeDuration < item.duration) {
                            longestRangeIndex = i;
                            longestRangeDuration = item.duration;
                        }
                    }
                    if (longestDuration < item.duration) {
                        longestIndex = i;
                        longestDuration = item.duration;
                    }
                }
                digest = longestRangeIndex != -1 ? digests.get(longestRangeIndex) : digests.get(longestIndex);
            }
        } catch (Throwable t) {
            Log.e("robin2", "querySectionDigest, Throwable = " + t);
            // Any error discards items already collected and makes the method return null.
            digest = null;
        } finally {
            IoUtil.closeQuietly(sectionCursor);
            if (null != db)
                closeDatabase();
        }

        Log.e("robin2", "querySectionDigest, res = " + digest);
        return digest;
    }

    public List<SyncHelper.Digest> querySectionDigests() {

        Log.i(TAG, "querySectionDigests");

       // Pushed summaries come from the repository alone. This helper's connection is not opened.
       return SleepRepositoryFactory.getInstance().getPushedSummaries();
    }

    public List<SyncHelper.Digest> querySectionDigestsSince(long startTime){
        Log.i(TAG, "querySectionDigests");

        // Returns the repository's summaries selected by the given start time.
        return SleepRepositoryFactory.getInstance().getSummariesBySample(startTime);
    }

    /**
     * update old data version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade, oldVersion, newVersion = " + oldVersion + ", " + newVersion);
        // Databases at version 17 or below gain the section_id, pushed and deleted columns. The
        // custom factors column is requested on every upgrade, and addColumn absorbs the
        // duplicate-column error if it already exists.
        if (oldVersion <= 17) {
            addColumn(db, SampleDbContract.SectionEntry.TABLE, SampleDbContract.SectionEntry.SECTION_ID, "LONG");
            addColumn(db, SampleDbContract.SectionEntry.TABLE, SampleDbContract.SectionEntry.PUSHED, "INTEGER");
            addColumn(db, SampleDbContract.SectionEntry.TABLE, SampleDbContract.SectionEntry.DELETED, "INTEGER");
        }
        addColumn(db, SampleDbContract.SectionEntry.TABLE, SampleDbContract.SectionEntry.SECTION_CUSTOM_FACTORS, "TEXT");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New installs get the full current section schema here, including the upgrade columns.
        // SQLiteOpenHelper calls onCreate instead of onUpgrade for a new file.
        db.execSQL(sampleTableSql);
        db.execSQL(sectionTableSql);
    }

    /**
     * Only the caller that raises the count to 1 opens the database. If getWritableDatabase
     * throws, the count is rolled back and db is cleared before the exception is rethrown, so the
     * next caller tries to open again.
     */
    public synchronized SQLiteDatabase openDatabase(){
        if(refCount.incrementAndGet() == 1){
            try {
                db = this.getWritableDatabase();
            } catch (RuntimeException e) {
                refCount.decrementAndGet();
                db = null;
                throw e;
            }
        }
        return db;
    }

    /**
     * Must be paired with a successful openDatabase. Closing happens only when the last holder
     * leaves, so nested or overlapping users keep one connection open.
     */
    public synchronized void closeDatabase(){
        if(refCount.decrementAndGet() == 0){
            db.close();
        }
    }



    public List<RecordData> querySectionsPage(int pageIndex, int pageSize){
        Log.i(TAG, "SCORE::querySections, start / length = "+ pageIndex+" / "+ pageSize);
        List<RecordData> sections = new ArrayList<RecordData>();

        // Passes the page index and page size straight to the repository. A null result yields an
        // empty list.
        List<SectionModel> secs = SleepRepositoryFactory.getInstance().getSectionsInRange(pageIndex, pageSize);
        if(secs != null) {
        for(SectionModel section : secs){
            sections.add(
                    querySamples(section.getSectionId(), section.getSectionId(),
                            section.getSampleId(), section.getSampleEndId(),
                            section.getSectionFactors(), section.getSectionCustomFactors(),
                            section.getStartTime(), section.getEndTime(),
                            section.getSectionRatings(),
                            section.getSectionScore(), section.getNewScore(), section.getAppVcode()));
            }
        }
        return sections;
    }


    /**
     * database name, version, tables and columns
     */
    private static class SampleDbContract {
        public static final String DATABASE_NAME = "sample.db";
        /**
         * SQLiteOpenHelper compares this value with the version stored in the file; a higher value
         * here triggers onUpgrade with the stored value as oldVersion.
         */
        public static final int DATABASE_VERSION = 18;

        public static class SampleEntry implements BaseColumns{
            public final static String TABLE = "sample_table";

            public static final String MIN = "min";
            public static final String MAX = "max";
            public static final String AVG = "avg";
            public static final String COUNT = "count";
            public static final String DATE = "date";
            public static final String DURATION = "duration";
            public static final String CHANNEL = "channel";
            public static final String BASE_DB = "base_db";
            public static final String ACC_MAX_DX = "acc_max_dx";
            public static final String ACC_MAX_DY = "acc_max_dy";
            public static final String ACC_MAX_DZ = "acc_max_dz";
            /**
             * Holds the value that the coverage and digest queries compare with section_id in the
             * section table, linking each sample to its section.
             */
            public static final String ASSOCIATED_SECTION_ID = "_section_id";
        }

        /**
         * Shares its column names with SampleEntry apart from the three per-axis maxima, matching
         * the layout built in accSampleTableSql.
         */
        public static class AccEntry implements BaseColumns{
            public final static String TABLE = "acc_table";

            public static final String MIN = "min";
            public static final String MAX = "max";
            public static final String AVG = "avg";
            public static final String COUNT = "count";
            public static final String DATE = "date";
            public static final String DURATION = "duration";
            public static final String CHANNEL = "channel";
            public static final String BASE_DB = "base_db";
            public static final String ACC_MAX_X = "acc_max_x";
            public static final String ACC_MAX_Y = "acc_max_y";
            public static final String ACC_MAX_Z = "acc_max_z";
        }

        public static class SectionEntry implements BaseColumns{
            public final static String TABLE = "section_table";

            public static final String SAMPLE_ID = "_sample_id";
            public static final String SAMPLE_END_ID = "_sample_end_id";
            public static final String SECTION_DATE = "section_date";
            public static final String SECTION_FACTORS = "section_factors";
            public static final String SECTION_RATINGS = "section_ratings";
            public static final String SECTION_MARK = "section_mark";
            public static final String SECTION_END_DATE = "section_end_date";
            public static final String SECTION_SCORE = "section_score";
            public static final String NEW_SCORE = "new_score";
            public static final String APP_VCODE = "app_vcode";        // app code
            public static final String TEXT_NOTE = "text_note";
            public static final String DUR_GOAL = "dur_goal";
            public static final String DUR_FALL_SLEEP = "dur_fall_sleep";
            /**
             * This is separate from the _ID row id. The score, ratings, goal and fall-asleep
             * updates, and the coverage queries, all match sections on this column.
             */
            public static final String SECTION_ID = "section_id";

            public static final String PUSHED = "pushed";

            public static final String DELETED = "deleted";

            public static final String SECTION_CUSTOM_FACTORS = "section_custom_factors";
        }
    }

    public long querySectionMark(long sectionStartId) {
        // Returns the repository's countSectionsBySample for the given id, as a count.
        long res = SleepRepositoryFactory.getInstance().countSectionsBySample(sectionStartId);
        Log.i(TAG, "MP3::querySectionMark, res = " + res);
        return res;
    }
}

/*
 * Keeps per-month sleep summaries (YearData) in the single SQLite table tb_section_all in
 * trend.db, through one process-wide helper. Each public operation opens the shared handle with
 * openDatabase and releases it with closeDatabase in a finally block; the two reference-count the
 * handle, so it opens for the first user and closes when the last one finishes. Writers also hold
 * the static lock, while readers do not. The list and count queries take at most the twelve newest
 * rows by timestamp, and the query and update methods catch their own errors and hand back an
 * empty list, -1 or partial results.
 */
package com.evdavan.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.aio.bean.YearData;

import app.common.DateUtil;
import app.common.IoUtil;
import app.analytics.FirebaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TrendDbHelper extends SQLiteOpenHelper {

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the handle opens when this
     * goes from 0 to 1 and closes when it returns to 0.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * Handle shared by every operation; it is set on the first open and still refers to the closed
     * handle after the count reaches zero, until the next first open replaces it.
     */
    private SQLiteDatabase database;
    private Context mAppContext;

    private static TrendDbHelper instance;
    /**
     * Makes the Firebase message below fire only on the first getInstance call in the process.
     */
    private static boolean hasLogged = false;

    /**
     * Synchronized so two threads cannot each create a helper; the context matters only on the
     * first call, and later calls return the existing instance.
     */
    public static synchronized TrendDbHelper getInstance(Context context) {

        if(!hasLogged) {
            hasLogged = true;
            FirebaseUtil.logMessage("TrendDbHelper", "get");
        }

        if (instance == null) {
            instance = new TrendDbHelper(context);
        }

        return instance;
    }

    /**
     * tb_section_all
     */
    private static final String TABLE_NAME_SECTION_ALL = "tb_section_all";
    private static final String COL_SECTION_DATE = "section_date";
    private static final String COL_SECTION_START_DATE = "section_start_date";
    private static final String COL_SECTION_END_DATE = "section_end_date";
    private static final String COL_SECTION_DUR_GOAL = "dur_goal";
    private static final String COL_SECTION_SCORE = "section_score";
    private static final String COL_SECTION_DUR_FALL_SLEEP = "dur_fall_sleep";
    private static final String COL_SECTION_KEY_DURATION = "key_duration";
    private static final String KEY_ACTION_BATH = "key_action_bath";
    private static final String KEY_ACTION_BABY = "key_action_baby";
    private static final String KEY_ACTION_DREAM = "key_action_dream";
    private static final String KEY_ACTION_LOVE = "key_action_love";
    private static final String KEY_ACTION_WATER = "key_action_water";
    private static final String KEY_DATETIMESTAMP = "key_datetimestamp";

    /**
     * section_date is the TEXT primary key, so the table holds one row per date string; every
     * other column has INTEGER affinity, under which SQLite keeps non-numeric text such as the
     * start and end times as TEXT and non-integral scores as REAL.
     */
    private static final String createTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s " +
                    "(%2$s TEXT PRIMARY KEY, %3$s INTEGER, %4$s INTEGER, %5$s INTEGER, %6$s INTEGER, %7$s INTEGER, %8$s INTEGER, %9$s INTEGER, %10$s INTEGER, " +
                        "%11$s INTEGER, %12$s INTEGER, %13$s INTEGER, %14$s INTEGER);", TABLE_NAME_SECTION_ALL,
                COL_SECTION_DATE, COL_SECTION_START_DATE, COL_SECTION_END_DATE,
                COL_SECTION_SCORE, COL_SECTION_DUR_GOAL,
                COL_SECTION_DUR_FALL_SLEEP, COL_SECTION_KEY_DURATION, KEY_ACTION_BATH, KEY_ACTION_BABY, KEY_ACTION_DREAM, KEY_ACTION_LOVE, KEY_ACTION_WATER,
                KEY_DATETIMESTAMP);

    private static final String dropTableSql = String.format("DROP TABLE IF EXISTS %1$s", TABLE_NAME_SECTION_ALL);

    /**
     * Zero-length array that serves as the monitor serializing updateYearData and insertYearData;
     * being public and static, other code can synchronize on it too.
     */
    public static final byte[] lock = new byte[0];

    /**
     * Deletes every row but keeps the table and its schema; a failure is printed and ignored, and
     * the finally block still releases the handle.
     */
    public void clearSectionAll() {
        try {
            openDatabase();
            database.execSQL("delete from " + TABLE_NAME_SECTION_ALL);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        } finally {
            // When the first open fails, openDatabase sets database to null and undoes its own
            // increment, so skipping close here keeps openCount from dropping to -1.
            if (database != null) {
                closeDatabase();
            }
        }
    }

    /**
     * Database file trend.db at schema version 19; both the helper and mAppContext hold the
     * application context, so a passed activity is not retained.
     */
    private TrendDbHelper(Context context) {
        super(context.getApplicationContext(), "trend.db", null, 19);
        mAppContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int curVersion, int newVersion) {

        // curVersion is the stored version. An upgrade from above 8 only re-runs CREATE TABLE IF
        // NOT EXISTS, so existing rows and columns stay and no column is added; for example, 12 to
        // 19 creates the table only if it is missing, while 8 or lower to 19 runs nothing. A
        // failure is printed and the upgrade still completes.
        if (curVersion > 8) {
            try {
                sqLiteDatabase.execSQL(createTableSql);
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Builds YearData items from the twelve rows with the largest timestamps, newest first. Any
     * exception, such as a malformed date or time, stops the loop and returns the items built so
     * far, or an empty list if opening failed.
     */
    public List<YearData> queryYearDataList() {
        Cursor cursor = null;
        List<YearData> queryDataList = new ArrayList<>();

        try {
            openDatabase();
            String[] columns = {COL_SECTION_DATE,
                    COL_SECTION_START_DATE,
                    COL_SECTION_END_DATE,
                    COL_SECTION_SCORE,
                    COL_SECTION_DUR_GOAL,
                    COL_SECTION_DUR_FALL_SLEEP,
                    COL_SECTION_KEY_DURATION,
                    KEY_ACTION_BABY,
                    KEY_ACTION_BATH,
                    KEY_ACTION_DREAM,
                    KEY_ACTION_LOVE,
                    KEY_ACTION_WATER,
                    KEY_DATETIMESTAMP
            };

            // The limit "12" caps the result at twelve rows, and the ordering is by the parsed
            // timestamp, not by the text date.
            String orderBy = String.format("%s desc", KEY_DATETIMESTAMP);
            cursor = database.query(TABLE_NAME_SECTION_ALL, columns, null,
                    null, null, null, orderBy, "12");

            while (cursor.moveToNext()) {
                // These indices follow the columns array above, where baby comes before bath, not
                // the table's column order; reordering the array means changing every index.
                String sectionDate = cursor.getString(0);
                String sectionStartTime = cursor.getString(1);
                String sectionEndTime = cursor.getString(2);
                float sectionScore = cursor.getFloat(3);
                long durationGoal = cursor.getLong(4);
                long duration = cursor.getLong(6);
                int babyCare = cursor.getInt(7);
                int useBathroom = cursor.getInt(8);
                int dream = cursor.getInt(9);
                int love = cursor.getInt(10);
                int drinkWater = cursor.getInt(11);
                long dateTimeStamp = cursor.getLong(12);

                YearData yearData = new YearData();
                yearData.setDate(sectionDate);
                yearData.setSectionScore(sectionScore);
                yearData.setSectionStart(sectionStartTime);
                yearData.setSectionEnd(sectionEndTime);
                yearData.setDurGoal(durationGoal);
                yearData.setDuration(duration);
                yearData.setBabyCare(babyCare);
                yearData.setUseBathroom(useBathroom);
                yearData.setDream(dream);
                yearData.setLove(love);
                yearData.setDrinkWater(drinkWater);
                yearData.setDateTimeStamp(dateTimeStamp);

                // Year and month are the first two '-'-separated parts of section_date, parsed as
                // integers; fewer than two parts or a non-numeric part throws, which ends the loop
                // through the catch below.
                String[] dateSegments = sectionDate.split("-");
                String yearSegment = dateSegments[0];
                String monthSegment = dateSegments[1];
                yearData.setYear(Integer.parseInt(yearSegment));
                yearData.setMonth(Integer.parseInt(monthSegment));

                // The check is on the end time, but both times are split on ':'. For example,
                // "23:40" gives hour 23 and minute 40, and a null start paired with a non-empty
                // end throws.
                if (!TextUtils.isEmpty(sectionEndTime)) {
                    dateSegments = sectionStartTime.split(":");
                    String startHourSegment = dateSegments[0];
                    String startMinSegment = dateSegments[1];
                    yearData.setSectionStartHour(Integer.parseInt(startHourSegment));
                    yearData.setSectionStartMin(Integer.parseInt(startMinSegment));

                    dateSegments = sectionEndTime.split(":");
                    String endHourSegment = dateSegments[0];
                    String endMinSegment = dateSegments[1];
                    yearData.setSectionEndHour(Integer.parseInt(endHourSegment));
                    yearData.setSectionEndMin(Integer.parseInt(endMinSegment));
                }

                queryDataList.add(yearData);
            }
        } catch (Throwable err) {
            Log.d("TrendDbHelper", "querySectionAllDigest, Throwable = " + err);
        } finally {
            IoUtil.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }

        Log.i("TrendDbHelper", "querySectionAllDigest, res = " + queryDataList);
        return queryDataList;
    }

    /**
     * Runs the same capped query and returns only its row count, so the result is 0 to 12 (20
     * stored rows give 12), or -1 if opening or querying failed.
     */
    public int queryDigestCount() {
        int resCount = -1;
        Cursor cursor = null;

        try {
            openDatabase();
            String[] columns = {COL_SECTION_DATE,
                    COL_SECTION_START_DATE,
                    COL_SECTION_END_DATE,
                    COL_SECTION_SCORE,
                    COL_SECTION_DUR_GOAL,
                    COL_SECTION_DUR_FALL_SLEEP,
                    COL_SECTION_KEY_DURATION,
                    KEY_ACTION_BABY,
                    KEY_ACTION_BATH,
                    KEY_ACTION_DREAM,
                    KEY_ACTION_LOVE,
                    KEY_ACTION_WATER,
                    KEY_DATETIMESTAMP
            };

            String orderBy = String.format("%s desc", KEY_DATETIMESTAMP);
            cursor = database.query(TABLE_NAME_SECTION_ALL, columns, null,
                    null, null, null, orderBy, "12");
            resCount = cursor.getCount();

        } catch (Throwable err) {
            Log.d("TrendDbHelper", "querySectionAllDigestCount, Throwable = " + err);
        } finally {
            IoUtil.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }

        Log.i("TrendDbHelper", "querySectionAllDigestCount, res = " + resCount);
        return resCount;
    }

    /**
     * Under lock, upserts each item keyed by its date, reusing one open handle for the whole list.
     * There is no transaction, so an exception partway through keeps the rows already written. A
     * null list returns before anything is opened.
     */
    public void updateYearData(List<YearData> yearDataList) {
        Log.i("TrendDbHelper", "YEAR::updateSectionAllTrend");
        if (null == yearDataList) {
            return;
        }

        synchronized (lock) {
            try {
                Log.i("TrendDbHelper", "updateSectionAllTrend: yearDataList = " + yearDataList.size());
                openDatabase();

                for (YearData yearData : yearDataList) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(COL_SECTION_DATE, yearData.getDate());
                    contentValues.put(COL_SECTION_START_DATE, yearData.getSectionStart());
                    contentValues.put(COL_SECTION_END_DATE, yearData.getSectionEnd());
                    contentValues.put(COL_SECTION_SCORE, yearData.getSectionScore());
                    contentValues.put(COL_SECTION_DUR_GOAL, yearData.getDurGoal());
                    // getDuration goes to key_duration and dur_fall_sleep is not written, so a new
                    // row leaves that column NULL and an update leaves it unchanged.
                    contentValues.put(COL_SECTION_KEY_DURATION, yearData.getDuration());
                    contentValues.put(KEY_ACTION_BABY, yearData.getBabyCare());
                    contentValues.put(KEY_ACTION_BATH, yearData.getUseBathroom());
                    contentValues.put(KEY_ACTION_DREAM, yearData.getDream());
                    contentValues.put(KEY_ACTION_LOVE, yearData.getLove());
                    contentValues.put(KEY_ACTION_WATER, yearData.getDrinkWater());

                    // The date is parsed with the month pattern into milliseconds; this is the
                    // timestamp every query sorts by.
                    long dateTime = DateUtil.parseMillis(yearData.getDate(), DateUtil.MONTH_PATTERN);
                    contentValues.put(KEY_DATETIMESTAMP, dateTime);

                    // Matching on section_date overwrites the row of a date that already exists
                    // and inserts a row for a new date; the null key list means no column is held
                    // back.
                    DbUpsert.upsert(database, TABLE_NAME_SECTION_ALL, COL_SECTION_DATE + "=?",
                            new String[]{yearData.getDate()}, contentValues, null);
                }
            } catch (Throwable e) {
                Log.d("TrendDbHelper", "updateSectionAllTrend, Throwable = " + e);
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * Plain inserts under lock, with no upsert. SQLiteDatabase.insert returns -1 instead of
     * throwing on a constraint error, so a duplicate date is skipped and the loop goes on. The
     * result is the last insert's row id or -1; an empty list returns 1, and a null list throws a
     * NullPointerException that the catch absorbs, which also returns 1.
     */
    public long insertYearData(List<YearData> yearDataList) {
        synchronized (lock) {
            long res = 1L;
            try {
                openDatabase();

                for (YearData yearData : yearDataList) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(COL_SECTION_DATE, yearData.getDate());
                    contentValues.put(COL_SECTION_START_DATE, yearData.getSectionStart());
                    contentValues.put(COL_SECTION_END_DATE, yearData.getSectionEnd());
                    contentValues.put(COL_SECTION_SCORE, yearData.getSectionScore());
                    contentValues.put(COL_SECTION_DUR_GOAL, yearData.getDurGoal());
                    contentValues.put(COL_SECTION_KEY_DURATION, yearData.getDuration());
                    contentValues.put(KEY_ACTION_BABY, yearData.getBabyCare());
                    contentValues.put(KEY_ACTION_BATH, yearData.getUseBathroom());
                    contentValues.put(KEY_ACTION_DREAM, yearData.getDream());
                    contentValues.put(KEY_ACTION_LOVE, yearData.getLove());
                    contentValues.put(KEY_ACTION_WATER, yearData.getDrinkWater());

                    long dateTime = DateUtil.parseMillis(yearData.getDate(), DateUtil.MONTH_PATTERN);
                    contentValues.put(KEY_DATETIMESTAMP, dateTime);

                    res = database.insert(TABLE_NAME_SECTION_ALL, null, contentValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }

            return res;
        }
    }

    /**
     * Returns the newest timestamp, taken from the first row under descending order, or -1 when
     * the table is empty or the query fails; no limit is set, but only the first row is read.
     */
    public long queryLastSectionAllTime() {
        Cursor cursor = null;
        long time = -1L;

        try {
            openDatabase();
            String[] columns = {COL_SECTION_DATE,
                    COL_SECTION_START_DATE,
                    COL_SECTION_END_DATE,
                    COL_SECTION_SCORE,
                    COL_SECTION_DUR_GOAL,
                    COL_SECTION_DUR_FALL_SLEEP,
                    COL_SECTION_KEY_DURATION,
                    KEY_ACTION_BABY,
                    KEY_ACTION_BATH,
                    KEY_ACTION_DREAM,
                    KEY_ACTION_LOVE,
                    KEY_ACTION_WATER,
                    KEY_DATETIMESTAMP
            };

            String orderBy = String.format("%s desc", KEY_DATETIMESTAMP);
            cursor = database.query(TABLE_NAME_SECTION_ALL, columns, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                time = cursor.getLong(12);
            }
        } catch (Throwable err) {
            Log.d("sam", "queryLastSectionAllTime, Throwable = " + err);
        } finally {
            IoUtil.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }

        return time;
    }

    /**
     * Synchronized so the count change and the open happen together. Only the 0-to-1 step opens
     * the database, and later callers get the same handle. If opening throws, the count is rolled
     * back and database is cleared before rethrowing, so the next call tries again.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                database = getWritableDatabase();
            } catch (RuntimeException e) {
                openCount.decrementAndGet();
                database = null;
                throw e;
            }
        }

        return database;
    }

    /**
     * Closes only when the last user releases the handle. Each call must pair with one successful
     * openDatabase, or the count drifts and the handle closes too early or never.
     */
    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }
}

/*
 * Stores, per noise name, the time it was unlocked, in a single SQLite table. It answers two
 * questions: when a given noise was unlocked, and how many unlocks fall on a given calendar day.
 * The shared helper counts how many operations hold the database: openDatabase opens it for the
 * first holder and releaseDatabase closes it when the last one lets go. Each query or insert
 * therefore pairs the two, releasing in a finally block. Failures are logged and reported as -1
 * rather than thrown.
 */
package com.evdavan.control.ad.admob;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.common.IoUtil;
import app.context.PackageUtils;

import com.evdavan.aio.App;
import com.evdavan.aio.SleepFragment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class NoiseUnlockedDbHelper extends SQLiteOpenHelper {
    private static final byte[] lock = new byte[0];

    private static NoiseUnlockedDbHelper instance;

    private static final String TABLE_NAME = "noise_unlocked_table";
    public static final String FIELD_NAME = "noise_name";
    public static final String FIELD_UNLOCKED_TIME = "unlocked_time";

    /**
     * The name is the primary key, so each noise has at most one row.
     */
    private static final String createTableSql = String.format(
            "CREATE TABLE IF NOT EXISTS %1$s (%2$s TEXT PRIMARY KEY , %3$s INTEGER NOT NULL);",
            TABLE_NAME,
            FIELD_NAME,
            FIELD_UNLOCKED_TIME
    );
    private static final String dropTableSql = String.format("DROP TABLE IF EXISTS %1$s",
            TABLE_NAME);

    private AtomicInteger referenceCount = new AtomicInteger();
    private SQLiteDatabase database;

    private NoiseUnlockedDbHelper(Context context) {
        super(context.getApplicationContext(), "NoiseUnlocked.db", null, 2);
        context.getApplicationContext();
    }

    public static synchronized NoiseUnlockedDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NoiseUnlockedDbHelper(context);
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // An upgrade drops the table and recreates it, so every stored unlock is lost when the
        // schema version rises.
        sqLiteDatabase.execSQL(dropTableSql);
        sqLiteDatabase.execSQL(createTableSql);
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the caller that raises the count from 0 to 1 opens the database; later callers get
        // the same open instance. If opening fails, the count is put back and database is cleared,
        // so the next caller retries.
        if (referenceCount.incrementAndGet() == 1) {
            try {
                database = getWritableDatabase();
            } catch (RuntimeException e) {
                referenceCount.decrementAndGet();
                database = null;
                throw e;
            }
        }
        return database;
    }

    public synchronized void releaseDatabase() {
        // Closes only when the count returns to 0; for example, two open calls followed by two
        // releases close it on the second release.
        if (referenceCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    public long queryUnlockedTime(String name) {
        Log.i("NoiseUnlockedDbHelper", "queryUnlockedTime, noiseName = " + name);
        long timePeriod = -1;
        Cursor cursor = null;
        try {
            openDatabase();
            String[] columns = new String[]{
                    FIELD_NAME,
                    FIELD_UNLOCKED_TIME
            };

            // Concatenation turns a null name into the text "null", which is then matched as a
            // name.
            String[] args = {"" + name};

            cursor = database.query(TABLE_NAME, columns, FIELD_NAME + " = ?", args, null, null, null);
            // With the name as primary key, this loop sees at most one row; -1 remains when
            // nothing matches or the query fails.
            while (cursor.moveToNext()) {
                timePeriod = cursor.getLong(cursor.getColumnIndex(FIELD_UNLOCKED_TIME));
            }
        } catch (Throwable e) {
            Log.d("NoiseUnlockedDbHelper", "queryUnlockedTime, Throwable = " + e);
        } finally {
            IoUtil.closeQuietly(cursor);
            if (database != null) {
                releaseDatabase();
            }
        }
        Log.d("NoiseUnlockedDbHelper", "queryUnlockedTime, res = " + timePeriod);
        return timePeriod;
    }

    public long queryUnlockedCount(long dateMillis) {
        Log.i("NoiseUnlockedDbHelper", "queryUnlockedCount, currentTime = " + dateMillis);
        long count = -1;
        Cursor cursor = null;
        try {
            openDatabase();
            long dayStart = PackageUtils.getDayStartMillis(new Date(dateMillis));
            // The range runs from the start of the day containing dateMillis up to, but not
            // including, the start of the following day. The following day is found by adding
            // 86,400,000 ms (24 hours) before taking the day start.
            long dayEnd = PackageUtils.getDayStartMillis(new Date(dateMillis + 86400000L));
            if (App.isDebug) {
                Log.d("NoiseUnlockedDbHelper",
                        "queryUnlockedCount, rangeStart, rangeEnd = , " + SleepFragment.fullDateTimeFormat.format(dayStart)
                                + ", " + SleepFragment.fullDateTimeFormat.format(dayEnd));
            }
            String[] columns = new String[]{
                    FIELD_NAME,
                    FIELD_UNLOCKED_TIME
            };

            // The bounds are written into the selection as numbers, so rows with unlocked_time at
            // or after dayStart and strictly before dayEnd are counted.
            String args = String.format("%1s >= %2s AND %3s < %4s",
                    FIELD_UNLOCKED_TIME,
                    dayStart,
                    FIELD_UNLOCKED_TIME,
                    dayEnd);

            cursor = database.query(TABLE_NAME, columns, args, null, null, null, null);
            count = cursor.getCount();
        } catch (Throwable e) {
            Log.d("NoiseUnlockedDbHelper", "queryUnlockedCount, Throwable = " + e);
        } finally {
            IoUtil.closeQuietly(cursor);
            if (database != null) {
                releaseDatabase();
            }
        }
        Log.d("NoiseUnlockedDbHelper", "queryUnlockedCount, res = " + count);
        return count;
    }

    public long insertUnlockedNoise(String noiseName, long unlockedTime) {
        Log.i("NoiseUnlockedDbHelper", "insert, noiseName, unlockedTime = " + noiseName + " / " + unlockedTime);
        long res = -1;

        // The static lock serialises inserts across threads, on top of the synchronisation of
        // openDatabase and releaseDatabase.
        synchronized (lock) {
            try {
                openDatabase();

                ContentValues values = new ContentValues();
                values.put("noise_name", noiseName);
                values.put("unlocked_time", unlockedTime);

                // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails, such
                // as for a name already stored.
                res = database.insert(TABLE_NAME, null, values);
            } catch (Throwable e) {
                Log.d("NoiseUnlockedDbHelper", "insert, Throwable = " + e);
                e.printStackTrace();
            } finally {
                if (database != null) {
                    releaseDatabase();
                }
            }

        }

        Log.d("NoiseUnlockedDbHelper", "insert, res = " + res);
        return res;
    }
}

/*
 * Keeps per-section note data in note.db: tb_action holds one count for each (section, code) pair
 * and tb_text holds one text per section. Callers use the getInstance singleton and its get and
 * save methods, which delegate to the stateless NoteActionTable and NoteTextTable helpers and pass
 * this helper so they can open the database. Each helper call takes the shared lock, opens the
 * writable database, runs one query or upsert, and closes the cursor and the database in finally.
 * Failures are logged and reported to Crashlytics, and the call returns its default: 0, a map
 * holding the rows read so far, an empty string, or -1.
 */
package com.evdavan.aio.note;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdavan.model.DbUpsert;

import app.analytics.FirebaseUtil;
import app.common.IoUtil;
import app.log.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class NoteDbHelper extends SQLiteOpenHelper {
    private static volatile NoteDbHelper instance;
    private static boolean logged;

    /**
     * Both table helpers hold no state; they only group the SQL and the queries for one table
     * each.
     */
    private NoteActionTable actionTable;
    private NoteTextTable textTable;

    /**
     * sectionLock guards both insertOrUpdate methods and queryText. actionLock is the same lock
     * and guards the tb_action reads.
     */
    private static final byte[] sectionLock = new byte[0];
    private static final byte[] actionLock = sectionLock;

    private NoteDbHelper(Context context) {
        // Version 5; any other stored version triggers onUpgrade, which rebuilds both tables.
        super(context.getApplicationContext(), "note.db", null, 5);
        actionTable = new NoteActionTable();
        textTable = new NoteTextTable();
    }

    /**
     * Looks up a count in a map returned by getActionCounts, defaulting to 0. For example, with
     * {3→7}, code 3 gives 7 and code 4 gives 0. The long code is boxed to Long so it matches the
     * map's keys.
     */
    public static long readNoteActionCount(Map<Long, Long> map, long code) {
        LogUtil.logVerbose("NoteDbHelper", "readNoteActionCount, code = " + code);
        long res = 0;
        try {
            if (map.containsKey(code)) {
                Long res2 = map.get(code);
                if (res2 != null) {
                    res = res2;
                }
            }
        } catch (Throwable throwable) {
            LogUtil.logVerbose("NoteDbHelper", "readNoteActionCount, Throwable = " + throwable);
            throwable.printStackTrace();
        }
        LogUtil.logVerbose("NoteDbHelper", "readNoteActionCount, res = " + res);
        return res;
    }

    /**
     * Only the first call's context builds the helper; volatile plus the class lock keep the lazy
     * creation to one instance.
     */
    public static NoteDbHelper getInstance(Context context) {
        if (!logged) {
            logged = true;
            FirebaseUtil.logMessage("NoteDbHelper", "get");
        }
        if (instance == null) {
            synchronized (NoteDbHelper.class) {
                if (instance == null) {
                    instance = new NoteDbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Codes with no stored row are absent from the map, so read it through readNoteActionCount to
     * get 0 for them.
     */
    public Map<Long, Long> getActionCounts(long sectionId) {
        return actionTable.queryActionCounts(this, sectionId);
    }

    /**
     * Returns 0 both when no row exists and when the query fails.
     */
    public int getActionCount(long sectionId, int code) {
        return actionTable.queryActionCount(this, sectionId, code);
    }

    /**
     * Returns an empty string when the section has no stored text or the query fails.
     */
    public String getText(long sectionId) {
        return textTable.queryText(this, sectionId);
    }

    /**
     * The row id or count produced by the upsert is discarded here.
     */
    public void saveActionCount(long sectionId, int code, int count) {
        actionTable.insertOrUpdate(this, sectionId, code, count);
    }

    public void saveText(long sectionId, String text) {
        textTable.insertOrUpdate(this, sectionId, text);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NoteActionTable.createSql);
        db.execSQL(NoteTextTable.createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(NoteActionTable.dropSql);
        db.execSQL(NoteActionTable.createSql);
        db.execSQL(NoteTextTable.dropSql);
        db.execSQL(NoteTextTable.createSql);
    }

    private static class NoteActionTable {
        /**
         * The composite primary key allows at most one row per section and code pair, which the
         * upsert's where clause relies on.
         */
        private static final String createSql = String.format(
                "CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, %4$s INTEGER NOT NULL, PRIMARY KEY(%2$s, %3$s));",
                "tb_action",
                "_section_id",
                "code",
                "count");

        private static final String dropSql = String.format(
                "DROP TABLE IF EXISTS %1$s",
                "tb_action");

        public NoteActionTable() {

        }

        /**
         * Collects every code and its count for one section, for example rows (5, 1, 3) and (5, 2,
         * 0) give {1→3, 2→0} for section 5. The database is opened for writing even though this
         * only reads.
         */
        public Map<Long, Long> queryActionCounts(SQLiteOpenHelper dbHelper, long sectionId) {
            Log.i("NoteDbHelper", "queryActionCounts");
            Map<Long, Long> res = new HashMap<>();
            synchronized (actionLock) {
                Cursor cursor = null;
                SQLiteDatabase writeDb = null;

                try {
                    String[] columns = {"_section_id", "code", "count"};
                    String whereStr = "_section_id = ?";
                    String[] whereArgs = new String[] {String.valueOf(sectionId)};

                    writeDb = dbHelper.getWritableDatabase();
                    cursor = writeDb.query("tb_action", columns, whereStr, whereArgs, null, null, null);

                    while (cursor.moveToNext()) {
                        long code = cursor.getLong(cursor.getColumnIndex("code"));
                        long count = cursor.getLong(cursor.getColumnIndex("count"));
                        res.put(code, count);
                    }
                } catch (Throwable throwable) {
                    Log.d("NoteDbHelper", "queryActionCounts, Throwable = " + throwable);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                } finally {
                    IoUtil.closeQuietly(cursor);
                    // The database is closed after every call; the next call's getWritableDatabase
                    // opens it again.
                    IoUtil.closeQuietly(writeDb);
                }
            }
            Log.i("NoteDbHelper", "queryActionCounts, res = " + res);
            return res;
        }

        /**
         * Because of the primary key the loop runs at most once, so res is either that row's count
         * or the initial 0.
         */
        public int queryActionCount(SQLiteOpenHelper dbHelper, long sectionId, int code) {
            int res = 0;
            synchronized (actionLock) {
                Cursor cursor = null;
                SQLiteDatabase writeDb = null;

                try {
                    String[] columns = {"_section_id", "code", "count"};
                    String whereStr = "_section_id = ? AND code = ?";
                    String[] whereArgs = new String[] {String.valueOf(sectionId), String.valueOf(code)};

                    writeDb = dbHelper.getWritableDatabase();
                    cursor = writeDb.query("tb_action", columns, whereStr, whereArgs, null, null, null);

                    while (cursor.moveToNext()) {
                        res = cursor.getInt(cursor.getColumnIndex("count"));
                    }
                } catch (Throwable throwable) {
                    Log.d("NoteDbHelper", "queryActionCount, Throwable = " + throwable);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                } finally {
                    IoUtil.closeQuietly(cursor);
                    IoUtil.closeQuietly(writeDb);
                }
            }
            return res;
        }

        /**
         * Returns the result of DbUpsert.upsert, or -1 when opening the database or the upsert
         * throws.
         */
        public long insertOrUpdate(SQLiteOpenHelper dbHelper, long sectionId, int code, int count) {
            Log.i("NoteDbHelper", "insertOrUpdate, " + code + ", " + count);
            long res = -1;
            synchronized (sectionLock) {
                SQLiteDatabase writeDb = null;
                try {
                    writeDb = dbHelper.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("_section_id", sectionId);
                    values.put("code", code);
                    values.put("count", count);

                    // The where clause names the full primary key, so it matches at most one
                    // existing row.
                    String whereStr = "_section_id = ? " + " AND " + "code = ? ";
                    String[] whereArgs = new String[] {String.valueOf(sectionId), String.valueOf(code)};
                    res = DbUpsert.upsert(writeDb, "tb_action", whereStr, whereArgs, values, null);
                } catch (Throwable throwable) {
                    Log.d("NoteDbHelper", "insertOrUpdate, Throwable = " + throwable);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                } finally {
                    IoUtil.closeQuietly(writeDb);
                }
            }

            Log.i("NoteDbHelper", "insertOrUpdate, res = " + res);
            return res;
        }
    }

    private static class NoteTextTable {
        /**
         * _section_id is an INTEGER PRIMARY KEY, so each section holds at most one text row.
         */
        public static final String createSql = String.format(
                "CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY, %3$s TEXT);",
                "tb_text",
                "_section_id",
                "text");

        public static final String dropSql = String.format(
                "DROP TABLE IF EXISTS %1$s",
                "tb_text");

        public NoteTextTable() {

        }

        /**
         * The loop keeps the last row read, and with the primary key there is at most one; without
         * a row the result stays an empty string.
         */
        public String queryText(SQLiteOpenHelper dbHelper, long sectionId) {
            Log.i("NoteDbHelper", "queryText, " + sectionId);
            String res = "";
            synchronized (sectionLock) {
                Cursor cursor = null;
                SQLiteDatabase writeDb = null;

                try {
                    String[] columns = {"_section_id", "text"};
                    String whereStr = "_section_id = ?";
                    String[] whereArgs = new String[] {String.valueOf(sectionId)};
                    writeDb = dbHelper.getWritableDatabase();
                    cursor = writeDb.query("tb_text", columns, whereStr, whereArgs, null, null, null);

                    while (cursor.moveToNext()) {
                        res = cursor.getString(cursor.getColumnIndex("text"));
                    }
                } catch (Throwable throwable) {
                    Log.d("NoteDbHelper", "queryText, Throwable = " + throwable);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                } finally {
                    IoUtil.closeQuietly(cursor);
                    IoUtil.closeQuietly(writeDb);
                }
            }
            Log.i("NoteDbHelper", "queryText, res = " + res);
            return res;
        }

        /**
         * Keys the upsert on _section_id alone, so saving again for the same section targets the
         * same single row; returns -1 on failure.
         */
        public long insertOrUpdate(SQLiteOpenHelper dbHelper, long sectionId, String text) {
            Log.i("NoteActivity", "insertOrUpdate, " + sectionId + ", " + text);
            long res = -1;
            synchronized (sectionLock) {
                SQLiteDatabase writeDb = null;
                try {
                    writeDb = dbHelper.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("_section_id", sectionId);
                    values.put("text", text);
                    String whereStr = "_section_id = ? ";
                    String[] whereArgs = new String[] {String.valueOf(sectionId)};
                    res = DbUpsert.upsert(writeDb, "tb_text", whereStr, whereArgs, values, null);
                } catch (Throwable throwable) {
                    Log.d("NoteActivity", "insertOrUpdate, Throwable = " + throwable);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                } finally {
                    IoUtil.closeQuietly(writeDb);
                }
            }

            Log.i("NoteActivity", "insertOrUpdate, res = " + res);
            return res;
        }
    }
}

/*
 * Stores sleep factors in the tb_factor table of factor.db. There are twelve built-in rows seeded
 * on creation with factor_id 0 to 11, plus user-added custom rows whose factor_id is set to their
 * own _id. Callers take the single instance from getInstance and use it to add or delete custom
 * factors, toggle or clear the selected flag, and read the selection or the full list back as
 * SleepFragment.FactorItem objects. Every operation wraps its work in acquireDatabase and
 * closeDatabase, which reference-count one shared SQLiteDatabase kept in the database field. The
 * first user opens it and the last one to finish closes it. Writes serialize on writeLock and
 * reads on readLock, and an Exception inside an operation is caught and logged while the method
 * returns its default result.
 */
package com.evdavan.aio.factor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.SleepFragment;

import app.analytics.FirebaseUtil;
import app.common.IoUtil;
import app.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FactorDbHelper extends SQLiteOpenHelper{

    private final Context context;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed helper
     * to other threads.
     */
    private static volatile FactorDbHelper instance;
    /**
     * Set on the first getInstance call so the analytics message is sent once rather than on every
     * lookup.
     */
    private static boolean logged;

    /**
     * Built-in rows set only factor_id, so file_name, create_date, custom and selected start as
     * NULL, which the readers treat as not custom and not selected. Custom rows store create_date
     * in milliseconds and custom = 1.
     */
    private static final String createTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY AUTOINCREMENT , %3$s TEXT, %4$s INTEGER, %5$s INTEGER, %6$s INTEGER, %7$s INTEGER);",
            "tb_factor",
            "_id",
            "file_name",
            "create_date",
            "factor_id",
            "custom",
            "selected");

    private static final String deleteTableSql = String.format("DROP TABLE IF EXISTS %1$s", "tb_factor");

    /**
     * Empty arrays used only as monitors; reads and writes use different monitors, so a read can
     * run while a write is in progress, sharing the handle through the reference count.
     */
    private static final byte[] writeLock = new byte[0];

    private static final byte[] readLock = new byte[0];

    /**
     * Handle assigned when acquireDatabase opens the database; every operation reads this field
     * after acquiring instead of using the returned value.
     */
    private SQLiteDatabase database;
    /**
     * Number of callers currently between acquireDatabase and closeDatabase; the database is open
     * while it is above zero.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * The superclass and the field both get the application context.
     * queryAllFactors reads its string resources from that field.
     */
    private FactorDbHelper(Context context) {
        super(context.getApplicationContext(), "factor.db", null, 1);
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used to build the helper; later calls ignore their argument
     * and return the same instance.
     */
    public static FactorDbHelper getInstance(Context context) {
        if (!logged) {
            logged = true;
            FirebaseUtil.logMessage("FactorDbHelper", "get");
        }
        if (instance == null) {
            synchronized (FactorDbHelper.class) {
                if (instance == null) {
                    instance = new FactorDbHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this only when factor.db is first created, so the built-in rows
        // are seeded exactly once.
        db.execSQL(createTableSql);
        insertDefaultFactors(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The database is at version 1 and this method makes no schema change.
        Log.i("dana", "onUpgrade, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
    }

    /**
     * On a fresh table the twelve rows get _id 1 to 12 and factor_id 0 to 11, so the first custom
     * insert afterwards receives _id 13.
     */
    private void insertDefaultFactors(SQLiteDatabase database) {
        for (int i = 0; i < 12; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("factor_id", i);
            database.insert("tb_factor", null, contentValues);
        }
    }

    /**
     * Counts users of the shared handle. If the count goes from 0 to 1 the database is opened; if
     * a second caller arrives while the first is still working, the count goes to 2 and that
     * caller gets the same handle without reopening.
     */
    public synchronized SQLiteDatabase acquireDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                database = getWritableDatabase();
            } catch (RuntimeException e) {
                // Rolls the count back when opening fails, so the next caller sees 0 → 1 again and
                // retries the open.
                openCount.decrementAndGet();
                database = null;
                throw e;
            }
        }
        return database;
    }

    /**
     * Returns the new factor id, or -1 if an exception occurs. On a fresh database the first
     * custom factor is inserted as _id 13, and the follow-up update sets its factor_id to 13,
     * which is above the built-in range that deleteCustomFactor refuses to touch.
     */
    public int insertCustomFactor(String name, int selected) {
        Log.i("FactorDbHelper", "db::updateCustomFactor, name = " + name);
        int id = -1;
        synchronized (writeLock) {
            try {
                acquireDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("file_name", name);
                contentValues.put("custom", 1);
                // This timestamp is the sort key in queryAllFactors, so newer custom factors are
                // listed first.
                contentValues.put("create_date", System.currentTimeMillis());
                contentValues.put("selected", selected);
                id = (int) database.insert("tb_factor", null, contentValues);

                // custom factors use their row id as factor id
                ContentValues values = new ContentValues();
                values.put("factor_id", id);
                // The update matches by _id, so only the row just inserted changes.
                database.update("tb_factor", values, "_id" + "=?", new String[]{id+""});
            } catch (Throwable e) {
                Log.d("FactorDbHelper", "db::updateSoundSelected, Throwable = " + e);
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return id;
    }

    /**
     * Returns the number of rows deleted, which is 0 if no row has that factor_id, or -1 when the
     * id is built-in or an exception occurs.
     */
    public int deleteCustomFactor(int factorId) {
        Log.i("FactorDbHelper", "db::deleteCustomFactor, factorId = " + factorId);
        int res = -1;
        // ids 0..11 are the built-in factors
        if (factorId <= 11) {
            return res;
        }
        synchronized (writeLock) {
            try {
                acquireDatabase();
                String whereStr = "factor_id = ?";
                String[] whereArgs = new String[] {String.valueOf(factorId)};
                // Matches by factor_id, which for custom rows equals their _id.
                res = database.delete("tb_factor", whereStr, whereArgs);
            } catch (Throwable e) {
                Log.d("FactorDbHelper", "db::updateSoundSelected, Throwable = " + e);
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return res;
    }

    /**
     * Must be called once for each successful acquireDatabase. With two users the count drops 2 →
     * 1 and the handle stays open; only the drop to 0 closes it.
     */
    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * Writes selected as 1 or 0 on the row whose factor_id equals factorItem.group, which works
     * for built-in and custom rows alike. Returns the rows changed, which is 0 if none match, or
     * -1 on an exception.
     */
    public int updateFactorSelected(SleepFragment.FactorItem factorItem) {
        Log.i("FactorDbHelper", "db::updateFactorSelected, selected = " + factorItem.selected);
        int res = -1;
        synchronized (writeLock) {
            try {
                acquireDatabase();

                ContentValues values = new ContentValues();
                values.put("selected", factorItem.selected ? 1 : 0);

                String whereStr = "factor_id=?";
                String[] whereArgs = new String[] {factorItem.group + ""};
                res = database.update("tb_factor", values, whereStr, whereArgs);
            } catch (Throwable e) {
                Log.d("FactorDbHelper", "db::updateSoundSelected, Throwable = " + e);
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return res;
    }

    /**
     * The null where clause updates every row. With the twelve built-ins and two custom factors
     * the result is 14.
     */
    public int resetFactorSelected() {
        Log.i("FactorDbHelper", "db::resetFactorSelected");
        int res = -1;
        synchronized (writeLock) {
            try {
                acquireDatabase();

                ContentValues values = new ContentValues();
                values.put("selected", 0);

                String whereStr = null;
                String[] whereArgs = null;

                res = database.update("tb_factor", values, whereStr, whereArgs);
            } catch (Throwable e) {
                Log.d("FactorDbHelper", "db::updateSoundSelected, Throwable = " + e);
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return res;
    }

    /**
     * Returns two lists: selected built-in factors as factor_id strings, then selected custom
     * factors by file_name. For example, a selected built-in row with factor_id 2 and a selected
     * custom row named Tea give [["2"], ["Tea"]].
     */
    public List<List<String>> querySelectedSounds() {
        Log.i("FactorDbHelper", "db::querySoundSelected");
        List<List<String>> res = new ArrayList<>();

        List<String> systemSounds = new ArrayList<>();
        List<String> customSounds = new ArrayList<>();

        synchronized (readLock) {
            Cursor cursor = null;
            try {
                acquireDatabase();

                String whereStr = "selected" + " = ?";
                // Rows whose selected is still NULL do not match "= 1", so unsaved built-ins are
                // left out.
                String[] whereArgs = new String[] {String.valueOf(1)};
                cursor = database.query("tb_factor", null, whereStr, whereArgs, null, null, null);

                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("file_name"));
                    int factorId = cursor.getInt(cursor.getColumnIndex("factor_id"));
                    boolean custom = cursor.getInt(cursor.getColumnIndex("custom")) == 1;
                    if (custom) {
                        customSounds.add(name);
                    } else {
                        // Built-in rows have no file_name, so their id is what identifies them.
                        systemSounds.add(""+factorId);
                    }
                }
            } catch (Throwable e) {
                Log.d("FactorDbHelper", "db::querySoundSelected, Throwable = " + e);
                e.printStackTrace();
            } finally {
                IoUtil.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        // Both lists are added in this fixed order even when they are empty or the query failed,
        // so callers can index 0 and 1 directly.
        res.add(systemSounds);
        res.add(customSounds);
        return res;
    }

    /**
     * Builds one FactorItem per row, with custom rows named from file_name and built-in rows named
     * and iconed from resources by factor_id. If an Exception occurs mid-cursor, the items built
     * so far are still returned.
     */
    public List<SleepFragment.FactorItem> queryAllFactors() {
        List<SleepFragment.FactorItem> res = new ArrayList<>();
        synchronized (readLock) {
            Cursor cursor = null;
            try {
                acquireDatabase();
                // SQLite sorts NULL as the smallest value, so with DESC the custom rows come
                // newest first and the built-in rows, which have a NULL create_date, follow them.
                String orderBy = String.format("%s DESC", "create_date");
                cursor = database.query("tb_factor", null, null, null, null, null, orderBy);
                while (cursor.moveToNext()) {
                    boolean selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;

                    boolean custom = cursor.getInt(cursor.getColumnIndex("custom")) == 1;

                    SleepFragment.FactorItem factorItem = new SleepFragment.FactorItem();
                    factorItem.selected = selected;
                    factorItem.group = cursor.getInt(cursor.getColumnIndex("factor_id"));
                    LogUtil.logVerbose("FactorDbHelper", "FCT::queryAllFactors, id, custom = " + factorItem.group + ", " + custom);
                    if (custom) {
                        String name = cursor.getString(cursor.getColumnIndex("file_name"));
                        // Every custom row gets defaultSelected true and the shared custom icon,
                        // while built-ins get false.
                        factorItem.defaultSelected = true;
                        factorItem.iconRes = R.drawable.sleep_factor_custom_selector;
                        factorItem.name = name;
                    } else {
                        factorItem.defaultSelected = false;
                        // Maps factor_id 0 to 11 onto a fixed icon and name; a non-custom row with
                        // any other id keeps iconRes and name unset.
                        switch (factorItem.group) {
                            case 0:{
                                factorItem.iconRes = R.drawable.sleep_drink_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_drink);
                                break;
                            }
                            case 1:{
                                factorItem.iconRes = R.drawable.sleep_cafe_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_cafe);
                                break;
                            }
                            case 2:{
                                factorItem.iconRes = R.drawable.sleep_smoking_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_smoking);
                                break;
                            }
                            case 3:{
                                factorItem.iconRes = R.drawable.sleep_eat_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_eat);
                                break;
                            }
                            case 4:{
                                factorItem.iconRes = R.drawable.sleep_workout_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_workout);
                                break;
                            }
                            case 5:{
                                factorItem.iconRes = R.drawable.sleep_nose_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_nose);
                                break;
                            }
                            case 6:{
                                factorItem.iconRes = R.drawable.sleep_pain_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_pain);
                                break;
                            }
                            case 7:{
                                factorItem.iconRes = R.drawable.sleep_sick_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_sick);
                                break;
                            }
                            case 8:{
                                factorItem.iconRes = R.drawable.sleep_aids_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_aids);
                                break;
                            }
                            case 9:{
                                factorItem.iconRes = R.drawable.sleep_shower_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_shower);
                                break;
                            }
                            case 10:{
                                factorItem.iconRes = R.drawable.sleep_bed_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_bed);
                                break;
                            }
                            case 11:{
                                factorItem.iconRes = R.drawable.sleep_stress_selector;
                                factorItem.name = context.getResources().getString(R.string.sleep_factor_stress);
                                break;
                            }
                        }
                    }
                    res.add(factorItem);
                    LogUtil.logVerbose("FactorDbHelper", "FCT::queryAllFactors, name = " + factorItem.name);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("FactorDbHelper", "FCT::SOUND::queryAllFactors, Exception = " + e);
            } finally {
                IoUtil.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return res;
    }

}

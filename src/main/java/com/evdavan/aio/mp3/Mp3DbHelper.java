/*
 * Keeps metadata about recorded mp3 files in an SQLite table, along with a pair table that links
 * an mp3 id to a section id. Callers get the one instance through get(), write rows with insertMp3
 * and insertMp3SecMap, and read them back by id, by the section_id column, by file name, or
 * grouped by hour zone. The read lock and the write lock are the same object, so no query and
 * write ever overlap. Most methods close the database afterwards when their dispose flag is true,
 * and each short overload passes true. The clicked state is not stored in the table; it is read
 * from PreferenceHelper under the key "mp3Id_" plus the row id.
 */
package com.evdavan.aio.mp3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.evdavan.aio.result.Mp3Record;
import com.evdavan.model.PreferenceHelper;

import app.common.IoUtil;
import app.analytics.FirebaseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton helper for the mp3 table and the mp3-to-section map. Reads and writes share one lock,
 * so closing the database never happens under another call. Every method catches its
 * own exceptions and returns a default instead: -1, false, null or an empty list.
 */
public class Mp3DbHelper extends SQLiteOpenHelper {

	/**
	 * onUpgrade acts only when the target version is 6, where it adds the section_id column; any
	 * other target version goes through it with no schema change.
	 */
	public static final int DB_VERSION = 6;
	public static final String DB_NAME = "mp3.db";
	private static final String TAG = "Mp3DbHelper";

	public static final String KEY_CREATE_DATE = "create_date";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_TOTAL_DUR = "total_dur";
	public static final String KEY_AVG_DB = "avg_db";
	public static final String KEY_FILE_SIZE = "file_size";
	public static final String KEY_FILE_URL = "file_url";
	/**
	 * This is not a column of either table. It is only a key in the ContentValues built by
	 * queryMp3Contents, and its value is filled from preferences.
	 */
	public static final String KEY_IS_CLICKED = "is_clicked";
	public static final String KEY_HOUR_ZONE = "hour_zone";
	public static final String KEY_SECTION_ID = "section_id";

	public static final String TB_MP3 = "tb_mp3";
	/**
	 * The positional arguments %2$s to %10$s map in order to _id, file_name, create_date,
	 * total_dur, avg_db, file_size, file_url, hour_zone and section_id. Because of IF NOT EXISTS,
	 * the constructor can run this on every start without harm.
	 */
	private static final String SQL_CREATE_TB_MP3 = String.format("CREATE TABLE IF NOT EXISTS %1$s ("
					+ "%2$s INTEGER PRIMARY KEY AUTOINCREMENT , %3$s TEXT NOT NULL, %4$s INTEGER, "
					+ "%5$s INTEGER, %6$s INTEGER, %7$s INTEGER, %8$s TEXT, %9$s INTEGER, %10$s LONG);",

			TB_MP3, BaseColumns._ID, KEY_FILE_NAME, KEY_CREATE_DATE, KEY_TOTAL_DUR, KEY_AVG_DB,
			KEY_FILE_SIZE, KEY_FILE_URL, KEY_HOUR_ZONE, KEY_SECTION_ID);

	private static final String SQL_DROP_TB_MP3 = String.format("DROP TABLE IF EXISTS %1$s", TB_MP3);

	public static final String TB_MP3_SEC_MAP = "tb_mp3_sec_map";
	public static final String _KEY_MP3_ID = "_mp3_id";
	public static final String _KEY_SEC_ID = "_sec_id";

	/**
	 * The composite primary key makes a second insert of the same (mp3 id, section id) pair fail,
	 * so insertMp3SecMap returns -1 for a duplicate.
	 */
	private static final String SQL_CREATE_TB_MP3_SEC_MAP = String.format("CREATE TABLE IF NOT EXISTS %1$s ("
					+ "%2$s INTEGER, %3$s INTEGER, PRIMARY KEY(%4$s, %5$s));",

			TB_MP3_SEC_MAP, _KEY_MP3_ID, _KEY_SEC_ID, _KEY_MP3_ID, _KEY_SEC_ID);

	private static final String SQL_DROP_TB_MP3_SEC_MAP = String.format("DROP TABLE IF EXISTS %1$s", TB_MP3_SEC_MAP);

	private final Context mContext;

	/**
	 * volatile lets the double-checked locking in get() publish a fully built instance to other
	 * threads.
	 */
	private static volatile Mp3DbHelper sInstance; // DB helper is a singleton

	private static final byte[] mWriteLock = new byte[]{};
	/**
	 * Aliasing the read lock to the write lock serialises reads against writes and against each
	 * other, so one caller's close cannot land inside another's query.
	 */
	private static final byte[] mReadLock = mWriteLock;

	/**
	 * Only the context from the first call is used, turned into the application context; contexts
	 * passed on later calls are ignored. The getRun flag limits the Firebase log to the first call
	 * in the process.
	 */
	public static Mp3DbHelper get(Context context) {
		Log.i(TAG, "MP3::DB::get");
		if (!getRun) {
			getRun = true;
			FirebaseUtil.logMessage(TAG, "get");
		}
		if (sInstance == null) {
			synchronized (Mp3DbHelper.class) {
				if (sInstance == null) {
					sInstance = new Mp3DbHelper(context);
				}
			}
		}
		return sInstance;
	}

	private Mp3DbHelper(Context context) {
		// Using the application context keeps the singleton from holding on to an Activity.
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		Log.i(TAG, "MP3::DB::Mp3DbHelper");

		mContext = context.getApplicationContext();

		try {
			// onCreate is run directly so that both tables exist even when the database file was
			// already there. A failure here is recorded, not thrown, so construction still returns
			// an instance.
			this.onCreate(getWritableDatabase());
		} catch (Throwable e) {
			FirebaseUtil.recordException2(e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Log.i(TAG, "MP3::DB::onCreate");

			db.execSQL(SQL_CREATE_TB_MP3);

			db.execSQL(SQL_CREATE_TB_MP3_SEC_MAP);

		} catch (Throwable e) {
			FirebaseUtil.recordException2(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion == 6) {
			addColumn(db, TB_MP3, KEY_SECTION_ID, "LONG");
		}
	}

	/**
	 * Errors such as a column that already exists are printed and swallowed, so a failed ALTER
	 * leaves the schema as it was and does not stop the upgrade.
	 */
	private void addColumn(SQLiteDatabase db, String table, String column, String columnType) {
		try {
			String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", table, column, columnType);
			Log.i(TAG, "addColumn, sql = " + sql);
			db.execSQL(sql);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Inserts an mp3 row without a file url.
	 */
	public long insertMp3(long sectionId, String fileName, long fileSize, long createDate, long totalDur, long avgDb, long hourZone) {
		// Goes through the eight-argument overload, which closes the database unconditionally.
		return insertMp3(sectionId, fileName, fileSize, createDate, totalDur, avgDb, hourZone, true);
	}

	// The database is always disposed here, whatever dispose says.
	public long insertMp3(long sectionId, String fileName, long fileSize, long createDate, long totalDur, long avgDb, long hourZone, boolean dispose) {
		return insertMp3(sectionId, fileName, fileSize, createDate, totalDur, avgDb, null, hourZone, true);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails or throws. The dispose flag controls only
	 * whether the database is closed afterwards.
	 */
	public long insertMp3(long sectionId, String fileName, long fileSize, long createDate, long totalDur, long avgDb, String fileUrl, long hourZone, boolean dispose) {
		Log.i(TAG, "MP3::DB::insertMp3, fileName = " + fileName);
		long res = -1;
		SQLiteDatabase db = null;
		synchronized (mWriteLock) {
			try {
				db = this.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(KEY_SECTION_ID, sectionId);
				cv.put(KEY_FILE_NAME, fileName);
				cv.put(KEY_FILE_SIZE, fileSize);
				cv.put(KEY_CREATE_DATE, createDate);
				cv.put(KEY_TOTAL_DUR, totalDur);
				cv.put(KEY_AVG_DB, avgDb);
				cv.put(KEY_FILE_URL, fileUrl);
				cv.put(KEY_HOUR_ZONE, hourZone);
				res = db.insert(TB_MP3, null, cv);
			} catch (Throwable t) {
				Log.d(TAG, "MP3::DB::insertMp3, Throwable = " + t);
			} finally {
				// With dispose false the connection stays open for a caller doing several writes
				// in a row; a later getWritableDatabase reopens it if it was closed.
				if (dispose) {
					IoUtil.closeQuietly(db);
				}
			}
		}
		Log.i(TAG, "MP3::DB::insertMp3, res = " + res);
		return res;
	}

	public boolean deleteMp3(long rowId) {
		return deleteMp3(rowId, true);
	}

	/**
	 * Returns true unless an exception is thrown. A row id that does not exist still gives true,
	 * because execSQL reports no affected-row count. Rows in tb_mp3_sec_map for that id are left
	 * untouched.
	 */
	public boolean deleteMp3(long rowId, boolean dispose) {
		Log.d(TAG, "MP3::DB::deleteMp3, mp3Id = " + rowId);
		boolean res = true;
		SQLiteDatabase db = null;
		synchronized (mWriteLock) {
			try {
				db = this.getWritableDatabase();
				db.execSQL("delete from " + TB_MP3 + " where " + BaseColumns._ID + " = " + rowId);
			} catch (Throwable t) {
				res = false;
				Log.d(TAG, "MP3::MAP::deleteMp3, Throwable = " + t);
			} finally {
				if (dispose) {
					IoUtil.closeQuietly(db);
				}
			}
		}
		return res;
	}

	private static boolean getRun = false;

	public Mp3Record queryMp3(Long mp3Id) {
		return queryMp3(mp3Id, true);
	}

	/**
	 * The record fields are filled crosswise: startTime gets file_size, endTime gets create_date,
	 * size gets avg_db, and title gets file_url. Since _id is the primary key, at most one row
	 * matches; the method returns null when none does or on error. A null mp3Id becomes the string
	 * "null", which matches no row.
	 */
	public Mp3Record queryMp3(Long mp3Id, boolean dispose) {
		Log.i(TAG, "MP3::queryMp3, mp3Id = " + mp3Id);
		Mp3Record res = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (mReadLock) {
			try {
				String[] columns = {BaseColumns._ID, KEY_FILE_NAME, KEY_FILE_URL,
						KEY_FILE_SIZE, KEY_CREATE_DATE, KEY_TOTAL_DUR, KEY_AVG_DB};
				String[] selectionArgs = {String.valueOf(mp3Id)};
				db = this.getReadableDatabase();
				c = db.query(TB_MP3, columns, BaseColumns._ID + " = ?", selectionArgs, null, null, null);
				while (c.moveToNext()) {
					Mp3Record mp3 = new Mp3Record();
					mp3.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
					mp3.fileName = c.getString(c.getColumnIndex(KEY_FILE_NAME));
					mp3.startTime = c.getLong(c.getColumnIndex(KEY_FILE_SIZE));
					mp3.endTime = c.getLong(c.getColumnIndex(KEY_CREATE_DATE));
					mp3.duration = c.getLong(c.getColumnIndex(KEY_TOTAL_DUR));
					mp3.size = c.getLong(c.getColumnIndex(KEY_AVG_DB));
					mp3.title = c.getString(c.getColumnIndex(KEY_FILE_URL));
					// Example: row 42 looks up the preference key "mp3Id_42".
					mp3.shared = PreferenceHelper.isMp3Clicked(mContext, "mp3Id_" + mp3.id);
					res = mp3;
				}
			} catch (Throwable t) {
				Log.d(TAG, "MP3::queryMp3, Throwable = " + t);
			} finally {
				// The cursor is always closed; only the database depends on dispose.
				IoUtil.closeQuietly(c);
				if (dispose) {
					IoUtil.closeQuietly(db);
				}
			}
		}
		Log.i(TAG, "MP3::queryMp3, res = " + res);
		return res;
	}

	public List<Long> queryMp3Ids(long sectionStartId) {
		return queryMp3Ids(sectionStartId, true);
	}

	/**
	 * Filters on the section_id column of tb_mp3, not on the map table. Returns an empty list when
	 * nothing matches, and only the ids read so far if an error occurs partway.
	 */
	public List<Long> queryMp3Ids(long sectionStartId, boolean disposeDb) {
		List<Long> res = new ArrayList<>();
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (mReadLock) {
			try {
				String[] columns = {BaseColumns._ID};
				String[] selectionArgs = {String.valueOf(sectionStartId)};
				db = this.getReadableDatabase();
				c = db.query(TB_MP3, columns, KEY_SECTION_ID + " = ?", selectionArgs, null, null, null);
				while (c.moveToNext()) {
					res.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
				}
			} catch (Throwable t) {
				Log.d(TAG, "queryMp3Ids, Throwable = " + t);
			} finally {
				IoUtil.closeQuietly(c);
				if (disposeDb) {
					IoUtil.closeQuietly(db);
				}
			}
		}
		return res;
	}

	/**
	 * Returns the ids of rows whose file_name equals the argument exactly, so an empty list means
	 * no such row. Unlike the other readers, this one closes only the cursor and leaves the
	 * database open.
	 */
	public List<Long> existMp3FileName(String fileName) {
		List<Long> res = new ArrayList<>();
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (mReadLock) {
			try {
				String[] columns = {BaseColumns._ID};
				String[] selectionArgs = {String.valueOf(fileName)};
				db = this.getReadableDatabase();
				c = db.query(TB_MP3, columns, KEY_FILE_NAME + " = ?", selectionArgs, null, null, null);
				while (c.moveToNext()) {
					res.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
				}
			} catch (Throwable t) {
				Log.d(TAG, "existMp3FileName, Throwable = " + t);
			} finally {
				IoUtil.closeQuietly(c);
			}
		}
		return res;
	}

	/**
	 * Each ContentValues is keyed by its real column name, unlike the crosswise Mp3Record fields,
	 * with KEY_IS_CLICKED added from preferences. Errors are also sent to Firebase.
	 */
	public List<ContentValues> queryMp3Contents(long sectionStartId, boolean disposeDb) {
		List<ContentValues> res = new ArrayList<>();
		Log.i(TAG, "queryMp3Contents, sectionStartId = " + sectionStartId);
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (mReadLock) {
			try {
				String[] columns = {BaseColumns._ID, KEY_FILE_NAME, KEY_FILE_URL,
						KEY_FILE_SIZE, KEY_CREATE_DATE, KEY_TOTAL_DUR, KEY_AVG_DB};
				String[] selectionArgs = {String.valueOf(sectionStartId)};
				db = this.getReadableDatabase();
				c = db.query(TB_MP3, columns, KEY_SECTION_ID + " = ?", selectionArgs, null, null, null);
				Log.i(TAG, "queryMp3Contents, mp3Cs = " + c.getCount());
				while (c.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(BaseColumns._ID, c.getLong(c.getColumnIndex(BaseColumns._ID)));
					cv.put(KEY_FILE_NAME, c.getString(c.getColumnIndex(KEY_FILE_NAME)));
					cv.put(KEY_FILE_SIZE, c.getLong(c.getColumnIndex(KEY_FILE_SIZE)));
					cv.put(KEY_CREATE_DATE, c.getLong(c.getColumnIndex(KEY_CREATE_DATE)));
					cv.put(KEY_TOTAL_DUR, c.getLong(c.getColumnIndex(KEY_TOTAL_DUR)));
					cv.put(KEY_AVG_DB, c.getLong(c.getColumnIndex(KEY_AVG_DB)));
					cv.put(KEY_FILE_URL, c.getString(c.getColumnIndex(KEY_FILE_URL)));
					cv.put(KEY_IS_CLICKED, PreferenceHelper.isMp3Clicked(mContext, "mp3Id_" + cv.getAsLong(BaseColumns._ID)));
					res.add(cv);
				}
			} catch (Throwable t) {
				Log.d(TAG, "queryMp3Contents, Throwable = " + t);
				FirebaseUtil.recordException2(t);
			} finally {
				IoUtil.closeQuietly(c);
				if (disposeDb) {
					IoUtil.closeQuietly(db);
				}
			}
		}
		Log.i(TAG, "queryMp3Contents, res.size = " + res.size());
		return res;
	}

	/**
	 * A null list throws at the log line, before the try block. A null element throws inside the
	 * try and leaves the map empty.
	 */
	public HashMap<Long, List<Mp3Record>> queryMp3Map(List<Long> mp3Ids, boolean disposeDb) {
		HashMap<Long, List<Mp3Record>> res = new HashMap<>();
		Log.i(TAG, "queryMp3Map, mp3Ids = " + mp3Ids.toString());
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (mReadLock) {
			String whereClause;
			try {
				StringBuilder sb = new StringBuilder();
				// Builds a literal IN list; for example, ids [3, 7, 9] give "_id IN (3 , 7 , 9)".
				for (int i = 0; i < mp3Ids.size(); i++) {
					sb.append(mp3Ids.get(i).toString());
					if (i != mp3Ids.size() - 1) {
						sb.append(" , ");
					}
				}

				String[] columns = {BaseColumns._ID, KEY_FILE_NAME,
						KEY_FILE_SIZE, KEY_CREATE_DATE, KEY_TOTAL_DUR, KEY_AVG_DB, KEY_FILE_URL, KEY_HOUR_ZONE};

				whereClause = String.format("%s IN (%s)", BaseColumns._ID, sb);

				db = this.getReadableDatabase();
				c = db.query(TB_MP3, columns, whereClause, null, null, null, null);
				while (c.moveToNext()) {
					Mp3Record mp3 = new Mp3Record();
					mp3.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
					mp3.fileName = c.getString(c.getColumnIndex(KEY_FILE_NAME));
					mp3.startTime = c.getLong(c.getColumnIndex(KEY_FILE_SIZE));
					mp3.endTime = c.getLong(c.getColumnIndex(KEY_CREATE_DATE));
					mp3.duration = c.getLong(c.getColumnIndex(KEY_TOTAL_DUR));
					mp3.size = c.getLong(c.getColumnIndex(KEY_AVG_DB));
					mp3.title = c.getString(c.getColumnIndex(KEY_FILE_URL));
					// Rows are grouped under their hour_zone value.
					long zone = c.getLong(c.getColumnIndex(KEY_HOUR_ZONE));
					List<Mp3Record> _list = res.get(zone);
					if (_list == null) {
						_list = new ArrayList<>();
					}
					_list.add(mp3);

					// The group is re-sorted after each add, in descending order of size, which
					// holds avg_db. For example, sizes 40 and 55 compare to 55 - 40 = 15, so 55
					// comes first. The long difference is cast to int.
					Collections.sort(_list, new Comparator<Mp3Record>() {
						@Override
						public int compare(Mp3Record o1, Mp3Record o2) {
							return (int) (o2.size - o1.size);
						}
					});

					// Needed for a list that was just created; for an existing list this puts back
					// the same object.
					res.put(zone, _list);
				}
			} catch (Throwable t) {
				Log.d(TAG, "queryMp3Map, Throwable = " + t);
			} finally {
				IoUtil.closeQuietly(c);
				if (disposeDb) {
					IoUtil.closeQuietly(db);
				}
			}
		}
		return res;
	}

	/**
	 * Maps an mp3 to a section.
	 */
	public long insertMp3SecMap(long mp3Id, long sectionId) {
		return insertMp3SecMap(mp3Id, sectionId, true);
	}

	/**
	 * Returns the new row id, or -1 on error or for a pair that already exists.
	 */
	public long insertMp3SecMap(long mp3Id, long sectionId, boolean disposeDb) {
		Log.i(TAG, "MP3::MAP::insertMp3SecMap, mp3Id / secId = " + mp3Id + " / " + sectionId);
		long res = -1;
		SQLiteDatabase db = null;
		synchronized (mWriteLock) {
			try {
				db = this.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(_KEY_MP3_ID, mp3Id);
				cv.put(_KEY_SEC_ID, sectionId);
				res = db.insert(TB_MP3_SEC_MAP, null, cv);
			} catch (Throwable t) {
				Log.d(TAG, "MP3::MAP::insertMp3SecMap, Throwable = " + t);
			} finally {
				if (disposeDb) {
					IoUtil.closeQuietly(db);
				}
			}
		}
		Log.i(TAG, "MP3::MAP::insertMp3SecMap, res = " + res);
		return res;
	}

}

/*
 * Writes a row by update-or-insert: it counts rows matching the where clause, inserts the values
 * when none match, and otherwise updates every match after dropping the listed keys, so those
 * columns keep their stored values.
 */
package com.evdavan.model;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class DbUpsert {

    /**
     * @return 1 if inserted, 0 if update, -1 if failed
     */
    public static int upsert(SQLiteDatabase db, String table_name,
                             String where_str, String[] where_value, ContentValues values,
                             String[] keysUnused) {


        if (db == null) {
            return -1;
        }

        if (DatabaseUtils.queryNumEntries(db, table_name, where_str, where_value) == 0) {
            long insertRet = db.insert(table_name, null, values);
            if (insertRet == -1) {
                return -1;
            }
            return 1;
        } else if (keysUnused != null) {
            for (String key : keysUnused) {
                values.remove(key);
            }
        }

        // Reached only when matching rows exist, and it returns 0 whatever the update reports; the
        // caller's values object has also lost the removed keys.
        db.update(table_name, values, where_str, where_value);
        return 0;
    }
}

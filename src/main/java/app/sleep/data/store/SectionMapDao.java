/*
 * Reads the table that links recordings to sections, tb_mp3_sec_map, through Mp3Dao's manager, so
 * it queries the recording database. The class is marked deprecated.
 */
package app.sleep.data.store;

import android.database.Cursor;

import app.base.db.DbRepository;

import app.common.IoUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

@Deprecated
public class SectionMapDao extends DbRepository<Object, Long> {

    private SectionMapDao() {
    }

    public static SectionMapDao getInstance() {
        return SectionMapDaoHolder.instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return Mp3Dao.getInstance().getDbManager();
    }

    /**
     * Collects _mp3_id from each row whose _sec_id equals startTime, in cursor order. On an error
     * it returns the ids read so far, and the result is never null.
     */
    public List<Long> getMp3IdsForSection(long startTime) {
        List<Long> mp3Ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getDatabase2().rawQuery("SELECT * FROM tb_mp3_sec_map WHERE _sec_id = ?", new String[]{String.valueOf(startTime)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long mp3Id = cursor.getLong(cursor.getColumnIndex("_mp3_id"));
                    mp3Ids.add(mp3Id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the cursor is released and onChanged fires even
            // when the query throws.
            IoUtil.closeQuietly(cursor);
            onChanged();
        }
        return mp3Ids;
    }

    private static class SectionMapDaoHolder {
        private static final SectionMapDao instance = new SectionMapDao();
    }
}

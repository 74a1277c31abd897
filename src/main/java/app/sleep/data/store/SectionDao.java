/*
 * Opens the section database at version 18, which this class and SampleDao share. Each time it
 * opens, it runs SampleDbHelper's create statements for the sample and section tables, and each
 * upgrade adds columns to section_table. A holder class builds one instance lazily. closeDb shuts
 * the manager, and countIncompleteSections counts sections with no end date and one of two given
 * marks.
 */
package app.sleep.data.store;

import android.database.Cursor;

import app.base.db.DbRepository;

import com.garsatix.snore.common.utils.LogUtils;
import com.evdavan.model.SampleDbHelper;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class SectionDao extends DbRepository<SectionModel, Long> {

    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("sample.db")
            .setAllowTransaction(true)
            .setDbVersion(18)
            .setDbOpenListener(new DbManager.DbOpenListener() {
                @Override
                public void onDbOpened(DbManager db) {
                    try {
                        // Failures here are printed and swallowed, so the database still opens
                        // when a table could not be made.
                        db.execNonQuery(SampleDbHelper.sampleTableSql);
                        db.execNonQuery(SampleDbHelper.sectionTableSql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    // Upgrading from version 17 or earlier adds the three columns below; e.g.
                    // going from 17 to 18 adds section_id, pushed and deleted, and then
                    // section_custom_factors.
                    if (oldVersion <= 17) {
                        addColumn(db, "section_table", "section_id", "LONG");
                        addColumn(db, "section_table", "pushed", "INTEGER");
                        addColumn(db, "section_table", "deleted", "INTEGER");
                    }
                    // This sits outside the version check, so every upgrade tries to add this
                    // column.
                    addColumn(db, "section_table", "section_custom_factors", "TEXT");
                }
            });

    private SectionDao() {
    }

    public static SectionDao getInstance() {
        return SectionDaoHolder.instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return x.getDb(daoConfig);
    }

    /**
     * Closes the shared DbManager; the next getDbManager opens it again.
     */
    public void closeDb() {
        try {
            getDbManager().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Counts sections without an end date whose mark is -1 or -4
    public long countIncompleteSections() {
        long count = 0;
        try {
            // SELECT * loads every matching row only to count them. The two marks go in as the
            // bind strings "-1" and "-4".
            Cursor cursor = getDatabase2().rawQuery(
                    String.format("SELECT * FROM %s WHERE (%s IS NULL AND %s = ?) OR (%s IS NULL AND %s = ?)",
                            "section_table",
                            "section_end_date",
                            "section_mark",
                            "section_end_date",
                            "section_mark"),
                    new String[]{String.valueOf(-1), String.valueOf(-4)});
            count = cursor.getCount();
            cursor.close();
            onChanged();
            LogUtils.d(count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The count stays 0 when the query throws, so an error looks the same as having no
        // incomplete sections.
        return count;
    }

    private static class SectionDaoHolder {
        private static final SectionDao instance = new SectionDao();
    }
}

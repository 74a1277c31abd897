/*
 * Opens the note database. Each time it opens, it runs the create statements for two tables: the
 * per-section action counts kept here, and the section text of NoteTextDao, which borrows this
 * DbManager. One instance is built lazily through the holder class. updateSectionId moves a
 * section's action rows to another section id.
 */
package app.sleep.data.store;

import app.base.db.DbRepository;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class ActionDao extends DbRepository<Object, Long> {

    /**
     * The composite key allows one count row per section and code; for example, section 7 with
     * codes 1 and 2 gives two rows.
     */
    private static final String CREATE_SQL = String.format(
            "CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, %4$s INTEGER NOT NULL, PRIMARY KEY(%2$s, %3$s));",
            "tb_action", "_section_id", "code", "count");

    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("note.db")
            .setAllowTransaction(true)
            .setDbVersion(5)
            .setDbOpenListener(new DbManager.DbOpenListener() {
                @Override
                public void onDbOpened(DbManager db) {
                    // Both tables are created, if missing, each time the database is opened. If this fails,
                    // the error is logged and the database is left without them.
                    try {
                        db.execNonQuery(CREATE_SQL);
                        db.execNonQuery(NoteTextDao.CREATE_SQL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                // Empty, so raising the version changes no schema; tables appear only through the
                // open hook above.
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                }
            });

    private ActionDao() {
    }

    public static ActionDao getInstance() {
        return ActionDaoHolder.instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return x.getDb(daoConfig);
    }

    public void updateSectionId(long newSectionId, long sectionId) {
        try {
            // If newSectionId already holds a row with the same code, the update breaks the
            // composite key and throws, and the exception is only printed.
            String sql = "UPDATE tb_action SET _section_id=" + newSectionId + " WHERE _section_id=" + sectionId;
            getDatabase2().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class ActionDaoHolder {
        private static final ActionDao instance = new ActionDao();
    }
}

/*
 * Keeps one text entry per section in tb_text, inside the note database that ActionDao opens,
 * because getDbManager returns ActionDao's manager. The table is created by ActionDao's open hook,
 * which runs CREATE_SQL.
 */
package app.sleep.data.store;

import app.base.db.DbRepository;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class NoteTextDao extends DbRepository<Object, Long> {

    /**
     * _section_id is the primary key, so a section has at most one text row.
     */
    public static final String CREATE_SQL = String.format(
            "CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY, %3$s TEXT);",
            "tb_text", "_section_id", "text");

    private NoteTextDao() {
    }

    public static NoteTextDao getInstance() {
        return NoteTextDaoHolder.instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return ActionDao.getInstance().getDbManager();
    }

    public void updateSectionId(long newSectionId, long sectionId) {
        try {
            // Moving text onto a section that already has a text row breaks the key; the update
            // throws and the exception is only printed.
            String sql = "UPDATE tb_text SET _section_id=" + newSectionId + " WHERE _section_id=" + sectionId;
            getDatabase2().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class NoteTextDaoHolder {
        private static final NoteTextDao instance = new NoteTextDao();
    }
}

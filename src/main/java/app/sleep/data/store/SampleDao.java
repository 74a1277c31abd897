/*
 * Works on sample_table rows in the section database, reusing SectionDao's manager, and can move a
 * range of samples to another section in a single update.
 */
package app.sleep.data.store;

import app.base.db.DbRepository;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class SampleDao extends DbRepository<SampleModel, Long> {

    private SampleDao() {
    }

    public static SampleDao getInstance() {
        return SampleDaoHolder.instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return SectionDao.getInstance().getDbManager();
    }

    /**
     * Both bounds are inclusive and are compared against _section_id: with startTime 100 and
     * endTime 200, rows holding 100, 150 or 200 get sectionId. A failure is printed, and the
     * caller gets no sign of it.
     */
    public void reassignSectionRange(long startTime, long endTime, long sectionId) {
        try {
            getDbManager().update(SampleModel.class,
                    WhereBuilder.b("_section_id", ">=", startTime).and("_section_id", "<=", endTime),
                    new KeyValue("_section_id", sectionId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private static class SampleDaoHolder {
        private static final SampleDao instance = new SampleDao();
    }
}

/*
 * Opens the recording database and links stored recordings to a section. An upgrade to version 6
 * adds the section_id column. assignSection loads each listed recording by id, sets that section
 * and writes the row back.
 */
package app.sleep.data.store;

import app.base.db.DbRepository;

import com.garsatix.snore.common.utils.CollectionUtils;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class Mp3Dao extends DbRepository<Mp3Model, Long> {

    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("mp3.db")
            .setAllowTransaction(true)
            .setDbVersion(6)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    // Only an upgrade whose target is 6 adds the column; any other target leaves
                    // the schema as it is.
                    if (newVersion == 6) {
                        addColumn(db, "tb_mp3", "section_id", "LONG");
                    }
                }
            });

    private Mp3Dao() {
    }

    public static Mp3Dao getInstance() {
        return Mp3DaoHolder.instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return x.getDb(daoConfig);
    }

    public void assignSection(long sectionId, List<Long> mp3Ids) {
        // An empty list returns at once, without touching the database.
        if (CollectionUtils.isEmpty(mp3Ids)) {
            return;
        }
        // Each id costs its own read and write; for example, three ids give three lookups and
        // three updates.
        for (Long mp3Id : mp3Ids) {
            Mp3Model mp3Model = findById2(mp3Id);
            mp3Model.setSectionId(sectionId);
            update2(mp3Model);
        }
    }

    private static class Mp3DaoHolder {
        private static final Mp3Dao instance = new Mp3Dao();
    }
}

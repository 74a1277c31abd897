/*
 * Opens a separate sync database at version 3 for tb_sync rows. It has no open hook and an empty
 * upgrade hook, is marked deprecated, and is built once through a holder class.
 */
package app.sleep.data.store;

import app.base.db.DbRepository;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

@Deprecated
public class SyncDao extends DbRepository<SyncModel, Long> {

    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("sync.db")
            .setAllowTransaction(true)
            .setDbVersion(3)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                // Empty, so moving between versions changes no schema.
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                }
            });

    private SyncDao() {
    }

    public static SyncDao getInstance() {
        return SyncDaoHolder.instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return x.getDb(daoConfig);
    }

    private static class SyncDaoHolder {
        private static final SyncDao instance = new SyncDao();
    }
}

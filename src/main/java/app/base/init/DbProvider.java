/*
 * Supplies the xUtils DbManager that DbRepository uses for every operation.
 */
package app.base.init;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public interface DbProvider<M,K> {
    public DbManager getDbManager() throws DbException;
}

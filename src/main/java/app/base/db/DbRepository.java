/*
 * Generic base for xUtils-backed access to the table of one entity type, resolved from the
 * subclass's generic declaration. Every operation gets the DbManager from the subclass's
 * getDbManager. Except selector2, each one catches DbException, prints it and reports failure as
 * false or null. Saves, updates, deleteAll and the find methods call the onChanged hook after they
 * succeed.
 */
package app.base.db;

import android.database.sqlite.SQLiteDatabase;

import app.base.init.DbProvider;

import com.garsatix.snore.common.utils.CollectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.Selector;
import org.xutils.db.annotation.Column;
import org.xutils.ex.DbException;

/**
 * 数据库操作基类
 * 基于 xutils 框架实现 SQLite 增删改查操作
 *
 * @param <M> 实体类类型
 * @param <K> 主键类型
 */
public abstract class DbRepository<M, K> implements DbProvider<M, K> {
    /**
     * Resolved once from the generic superclass; null when the direct superclass carries no type
     * arguments.
     */
    protected Class<M> entityClass;

    public DbRepository() {
        // Called here so that entityClass is set before findById2, findAll2 and selector2 read the
        // field directly.
        getEntityClass();
    }

    /**
     * 向数据表添加新列
     */
    protected void addColumn(DbManager dbManager, String table, String newField, String fieldType) {
        try {
            // Table, column and type are spliced into the SQL text as given. SQLite rejects adding
            // a column that already exists, and that error is printed and ignored.
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", table, newField, fieldType);
            dbManager.execNonQuery(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空表数据
     */
    public boolean deleteAll() {
        try {
            // A table that was never created holds nothing to delete.
            if (!getDbManager().getTable(getEntityClass()).tableIsExists()) {
                return true;
            }
            String table = getDbManager().getTable(getEntityClass()).getName();
            String sql = "DELETE FROM " + table;
            // The delete runs on the raw SQLiteDatabase. Only DbException is caught, so an
            // exception of any other type reaches the caller.
            getDatabase2().execSQL(sql);
            onChanged();
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除整个数据库
     */
    public void dropDatabase() {
        try {
            getDbManager().dropDb();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除对应数据表
     */
    public void dropTable2() {
        try {
            getDbManager().dropTable(getEntityClass());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据主键查询数据
     */
    public M findById2(K id) {
        try {
            M entity = getDbManager().findById(entityClass, id);
            // onChanged runs even though this is a read, and only when no DbException was thrown.
            onChanged();
            return entity;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取底层数据库操作对象
     */
    public SQLiteDatabase getDatabase2() {
        try {
            return getDbManager().getDatabase();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存实体到数据库
     */
    public boolean save2(M model) {
        try {
            // A null model returns false without touching the database.
            if (model != null) {
                getDbManager().save(model);
                onChanged();
                return true;
            }
            return false;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 批量保存列表数据
     */
    public boolean saveAll(List<M> list) {
        try {
            // An empty list returns false, the same result as a failed save, so callers cannot
            // tell the two apart.
            if (!CollectionUtils.isEmpty(list)) {
                getDbManager().save(list);
                onChanged();
                return true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查询全部数据
     */
    public List<M> findAll2() {
        try {
            List<M> list = getDbManager().findAll(entityClass);
            onChanged();
            return list;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 构建查询对象
     */
    public Selector<M> selector2() throws DbException {
        // Unlike the other methods, this one throws DbException to the caller.
        return getDbManager().selector(entityClass);
    }

    /**
     * 获取实体类类型
     */
    public Class<M> getEntityClass() {
        if (this.entityClass == null) {
            Class<M> entityClass;
            // For UserRepo extends DbRepository<User, Long>, this is the parameterized
            // DbRepository<User, Long>, and argument 0 is User. A class extending a non-generic
            // subclass gets a plain Class here, so entityClass becomes null.
            Type genType = getClass().getGenericSuperclass();
            if (genType instanceof ParameterizedType) {
                entityClass = (Class<M>) ((ParameterizedType) genType).getActualTypeArguments()[0];
            } else {
                entityClass = null;
            }
            this.entityClass = entityClass;
        }
        return this.entityClass;
    }

    /**
     * 更新实体数据
     */
    public boolean update2(M model) {
        try {
            if (model != null) {
                List<String> updateColumn = new ArrayList<>();
                // getDeclaredFields covers only the model's own class, so @Column fields inherited
                // from a superclass are left out of the update.
                Field[] fields = model.getClass().getDeclaredFields();
                for (Field field : fields) {
                    Column col = field.getAnnotation(Column.class);
                    if (col != null) {
                        updateColumn.add(col.name());
                    }
                }
                getDbManager().update(model, updateColumn.toArray(new String[]{}));
                onChanged();
                return true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 数据库操作成功后的回调
     */
    public boolean onChanged() {
        // Hook for subclasses; every caller here ignores the returned value.
        return true;
    }
}

/*
 * Stores the user's favorite tracks and albums as MusicsModel rows in a local xUtils database,
 * reached through one shared instance. Callers can read all rows in descending id order, add or
 * replace a row keyed by musicId, or delete by musicId. Each of these calls catches and prints
 * database errors instead of throwing them.
 */
package com.garsatix.snore.insomnia.lullabies.db;

import android.content.Context;

import app.base.db.DbRepository;

import com.garsatix.snore.insomnia.entity.MusicsModel;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class FavoriteMusicDao extends DbRepository<MusicsModel, Long> {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile FavoriteMusicDao instance;

    /**
     * Each getDbManager call passes this config to x.getDb, so every operation targets the same
     * database file and schema version.
     */
    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("lullabies.db")
            .setAllowTransaction(true)
            .setDbVersion(2)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                // Whenever the version rises, the six columns below are added to table
                // soundsleeper, whatever old version the device had.
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    addColumn(db, "soundsleeper", "fileUrl", "TEXT");
                    addColumn(db, "soundsleeper", "isMusicsAlbum", "INTEGER");
                    addColumn(db, "soundsleeper", "isNew", "INTEGER");
                    addColumn(db, "soundsleeper", "authorName", "TEXT");
                    addColumn(db, "soundsleeper", "authorCover", "TEXT");
                    addColumn(db, "soundsleeper", "lovedWeek", "INTEGER");
                }
            });

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static FavoriteMusicDao getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoriteMusicDao.class) {
                if (instance == null) instance = new FavoriteMusicDao();
            }
        }
        return instance;
    }

    @Override
    public DbManager getDbManager() throws DbException {
        return x.getDb(daoConfig);
    }

    /**
     * 所有Favorite
     */
    @Override
    public List<MusicsModel> findAll2() {
        List<MusicsModel> list = null;
        try {
            // The true flag asks for descending id order; on any error the list stays null and an
            // empty list is returned instead.
            list = selector2().orderBy("id", true).findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null) list = new ArrayList<>();
        return list;
    }

    public void deleteByMusicId(MusicsModel item) {
        try {
            getDbManager().delete(entityClass, WhereBuilder.b("musicId", "=", item.getMusicId()));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveOrUpdate(MusicsModel item) {
        try {
            // Reusing the stored row's id makes update2 overwrite that row, so each musicId keeps
            // one row instead of gaining duplicates.
            MusicsModel dbItem = selector2().where("musicId", "=", item.getMusicId()).findFirst();
            if (dbItem != null) {
                item.setId(dbItem.getId());
                update2(item);
            } else {
                save2(item);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Tests DbRepository's shared operations on a small Item table. ItemDao points xUtils at its own
 * database file, and setUp initialises xUtils as the app does. The tests save single rows and
 * lists, read them back by id and as a whole, update a row and then empty the table.
 */
package app.base.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.base.init.XUtilsInitializer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * The DAOs' shared save, query, update and clear, through xUtils as App sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class DbRepositoryTest {

    @Table(name = "tb_item")
    public static class Item {
        /**
         * With autoGen false, the ids passed to the constructor are the keys, so the saved rows
         * are 1, 2 and 3.
         */
        @Column(name = "id", isId = true, autoGen = false)
        public long id;
        @Column(name = "_note")
        public String note;

        /**
         * The public no-argument constructor lets xUtils create the Item objects it reads back.
         */
        public Item() {
        }

        Item(long id, String note) {
            this.id = id;
            this.note = note;
        }
    }

    static class ItemDao extends DbRepository<Item, Long> {
        /**
         * A separate database file keeps these rows apart from the app's tables.
         */
        private final DbManager.DaoConfig config = new DbManager.DaoConfig().setDbName("item_test.db");

        @Override
        public DbManager getDbManager() throws DbException {
            return x.getDb(config);
        }
    }

    private final ItemDao dao = new ItemDao();

    @Before
    public void setUp() {
        // Runs before each test, so xUtils is set up before any DAO call.
        XUtilsInitializer.initXUtils(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void savedRowsAreFoundAgain() {
        assertTrue(dao.save2(new Item(1, "snored")));
        assertTrue(dao.saveAll(Arrays.asList(new Item(2, "dream"), new Item(3, "drink"))));

        assertEquals(3, dao.findAll2().size());
        // The key is a Long, matching the repository's second type argument.
        assertEquals("dream", dao.findById2(2L).note);
        // Nothing to save is refused without touching the table.
        assertFalse(dao.saveAll(Collections.<Item>emptyList()));
    }

    @Test
    public void updateWritesTheColumnsAndDeleteAllEmptiesTheTable() {
        dao.save2(new Item(1, "before"));

        assertTrue(dao.update2(new Item(1, "after")));
        assertEquals("after", dao.findById2(1L).note);

        assertTrue(dao.deleteAll());
        // Either null or an empty list is accepted as the result for an emptied table.
        assertTrue(dao.findAll2() == null || dao.findAll2().isEmpty());
    }
}

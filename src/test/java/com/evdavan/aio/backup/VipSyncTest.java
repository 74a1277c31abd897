/*
 * Runs the backup SyncHelper against an in-process StubServer in four steps. Two nights are stored
 * and synced up, one is removed and synced again, then the databases are wiped and a final sync
 * brings the remaining night back. freshDevice makes the app look like a new phone: it closes
 * every open xUtils DbManager, nulls the static singletons of the database helpers, the repository
 * factory and the xUtils application, re-initialises xUtils and deletes every database file.
 * keepNight writes samples and a section row, and starts reads back section start times through
 * the repository.
 */
package com.evdavan.aio.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.base.init.XUtilsInitializer;
import app.sleep.data.SleepRepositoryFactory;
import app.sleep.data.store.SectionModel;

import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.vip.VipTestSupport;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.TrendDbHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.DbManager;
import org.xutils.db.DbManagerImpl;

import stubserver.StubServer;

/**
 * Backup: a VIP user's nights go to the server, removed ones are deleted there, and a second
 * device with a fresh database gets them back.
 */
@RunWith(RobolectricTestRunner.class)
public class VipSyncTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Empty databases, as on a new phone; the helpers keep their connections in statics. */
    private static Application freshDevice() throws Exception {
        Application app = VipTestSupport.reset();
        // DAO_MAP is xUtils' non-public static map of open DbManager instances; closing and
        // clearing it makes the next use open new connections on the recreated files.
        Field daos = DbManagerImpl.class.getDeclaredField("DAO_MAP");
        daos.setAccessible(true);
        Map<?, ?> open = (Map<?, ?>) daos.get(null);
        // Iterates over a copy of the values, which stays valid even if closing a manager changes
        // the map.
        for (Object db : new ArrayList<>(open.values())) {
            ((DbManager) db).close();
        }
        open.clear();
        // Each pair is a class and the name of one of its static fields to set to null, so the
        // next getInstance builds a new object over the new database.
        Object[][] statics = {{SampleDbHelper.class, "instance"}, {Mp3DbHelper.class, "sInstance"},
                {NoteDbHelper.class, "instance"}, {TrendDbHelper.class, "instance"},
                {SleepRepositoryFactory.class, "instance"}, {Class.forName("org.xutils.x$Ext"), "app"}};
        for (Object[] s : statics) {
            Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // xUtils is initialised again because its application field was nulled just above.
        XUtilsInitializer.initXUtils(app, false);
        // Database files are deleted only after every manager that held them was closed.
        for (String name : app.databaseList()) {
            app.deleteDatabase(name);
        }
        return app;
    }

    /** A night of 30 one-minute samples, kept as the end of a night keeps it. */
    private static void keepNight(Application app, long sectionId, long start) {
        SampleDbHelper helper = SampleDbHelper.getInstance(app);
        long first = -1;
        long last = -1;
        // Inserts thirty samples one minute apart. first keeps the id from the first insert and
        // last the id from the final one, and the section row spans both.
        for (int i = 0; i < 30; i++) {
            last = helper.insertSample(sectionId, 30f, 40f, 35f, 60, start + i * 60000L, 60000, 1, 25f, 0.5f, 0.5f, 0.5f);
            first = first < 0 ? last : first;
        }
        // The section ends 29 minutes after start, at the timestamp of the last sample.
        helper.insertSectionFull(sectionId, first, last, start, start + 29 * 60000L, -1, "[]", "[]",
                0, 70, 70f, 20210106, 8 * 3600000L, -1L, 0);
    }

    private static List<Long> starts() {
        List<Long> starts = new ArrayList<>();
        for (SectionModel section : SleepRepositoryFactory.getInstance().getAllSections()) {
            starts.add(section.getStartTime());
        }
        return starts;
    }

    @Test
    public void syncPushesDeletesAndRestoresOnASecondDevice() throws Exception {
        Application app = freshDevice();
        StubServer server = StubServer.start();
        // The server keeps nights per device id; this device's own keeps other tests' nights apart.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "vip-sync-test");
        String token = VipTestSupport.token(app);
        // Waits for pending main-activity work before the VIP flag and the nights are written.
        SleepTestSupport.awaitMainActivityWork();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_int_is_vip", 1).commit();
        // A fixed start of 1,700,000,000,000 ms puts the second night exactly one DAY later, so
        // the restored start can be compared by value.
        long start = 1700000000000L;
        keepNight(app, 1001L, start);
        keepNight(app, 1002L, start + DAY);
        StubServer.User user = server.users.get(server.tokens.get(token));

        // After the first sync the server copy must hold both section ids, 1001 and 1002.
        SyncHelper.sync(app, token);
        assertEquals(new HashSet<>(java.util.Arrays.asList(1001L, 1002L)), user.sections.keySet());

        // Keeping only the newest night removes the older one here and, on the next sync, there.
        SleepRepositoryFactory.getInstance().hasMark(1);
        SyncHelper.sync(app, token);
        assertEquals(java.util.Collections.singleton(1002L), user.sections.keySet());

        // Wiping again leaves only the server copy. The restored list must contain exactly the
        // second night's start, and section 1002 must be readable from the sample helper again.
        freshDevice();
        SyncHelper.sync(app, token);
        assertEquals(java.util.Collections.singletonList(start + DAY), starts());
        assertNotNull(SampleDbHelper.getInstance(app).querySection(1002L));
    }
}

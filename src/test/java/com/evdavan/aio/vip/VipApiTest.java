/*
 * Calls ApiHelper against a StubServer and reads back what the server recorded. The first call,
 * loadSoundCookie, runs with no token stored, so it fetches one and keeps it under
 * UpgradeHelper_token. The test finds the server's user through that token and checks the fields
 * of each event pushed. It then uploads a five-byte file and checks that the returned file id
 * equals the file's SHA-1 as fileSha1 computes it. A token the server does not know makes a push
 * return false.
 */
package com.evdavan.aio.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * ApiHelper's calls reach the server with the payloads the code builds; the token is fetched and
 * stored when none is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class VipApiTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        app = VipTestSupport.reset();
        server = StubServer.start();
    }

    @Test
    public void callsReachTheServerWithTheirPayloads() throws Exception {
        String cookie = ApiHelper.loadSoundCookie(app, "http://cdn.example/sounds/rain.mp3");
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("UpgradeHelper_token", "");
        assertTrue(server.tokens.containsKey(token));
        assertFalse(cookie.isEmpty());
        // server.tokens maps the token to a user key, and server.users holds that user's recorded
        // events.
        StubServer.User user = server.users.get(server.tokens.get(token));

        assertTrue(ApiHelper.pushSectionStart(app, 42L, 1000L, 1L));
        assertTrue(ApiHelper.pushSetAlarmEvent(app, 25200000L, 127L, 1L));
        assertTrue(ApiHelper.pushTrigAlarmEvent(app, 2000L));
        // Index 0 is the latest payload for a path: the trig push made after the set push sits at
        // 0 under event/clock, and the set push sits at 1.
        JsonObject start = VipTestSupport.sent(user, "event/report", 0);
        assertEquals(42L, start.get("_id").getAsLong());
        assertEquals(1000L, start.get("section_start_date").getAsLong());
        JsonObject set = VipTestSupport.sent(user, "event/clock", 1);
        assertEquals(25200000L, set.get("set_time").getAsLong());
        assertEquals(127L, set.get("weeks").getAsLong());
        assertEquals(2000L, VipTestSupport.sent(user, "event/clock", 0).get("trig_time").getAsLong());

        File clip = new File(app.getFilesDir(), "snore.mp3");
        // Five fixed bytes give a file whose id the test computes independently through fileSha1.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        String fid = ApiHelper.uploadSounds(app, clip);
        assertEquals(ApiHelper.fileSha1(clip.getAbsolutePath()), fid);
        assertEquals(fid, ApiHelper.querySoundByFile(app, clip));
    }

    @Test
    public void callsWithoutATokenAreRefused() {
        // An unknown token replaces the fetched one; the push is then refused and returns false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UpgradeHelper_token", "unknown").commit();
        assertFalse(ApiHelper.pushSectionStart(app, 42L, 1000L, 1L));
    }
}

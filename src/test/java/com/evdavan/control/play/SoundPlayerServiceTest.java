/*
 * Plays the default soundscape through SoundPlayerService and AudioPlayManager on Robolectric. The
 * start helper calls the service's static starter, takes the recorded service intent and builds
 * the service from it, because Robolectric does not run started services itself. await then turns
 * the main looper until the service's static status matches the one asked for. The first test
 * walks through play, pause, resume by restarting and the timed stop. The second has the media
 * player refuse the source and checks that nothing plays and no exception reaches the default
 * handler.
 */
package com.evdavan.control.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.audio.AudioPlayManager;

import com.evdavan.aio.AlarmTestSupport;
import com.evdavan.aio.df_sound.SoundUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Soundscape playback: the chosen sound played, paused, resumed and stopped after its length.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerServiceTest {

    private static void await(SoundPlayerService.PlayerStatus status) throws InterruptedException {
        // The loop allows up to 500 rounds of 10 ms, about 5 s. For Playing, the manager must also
        // report that it is playing, so the status value alone does not end the wait.
        for (int i = 0; i < 500 && (SoundPlayerService.getStatus() != status || status == SoundPlayerService.PlayerStatus.Playing
                && !AudioPlayManager.getInstance().isPlaying()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The assertion sits after the loop, so a timeout fails here and shows the last status
        // seen.
        assertEquals(status, SoundPlayerService.getStatus());
    }

    private static ServiceController<SoundPlayerService> start(Application app, long length) {
        SoundPlayerService.startService(app, length);
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(SoundPlayerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void theChosenSoundPlaysPausesResumesAndStopsAfterItsLength() throws InterruptedException {
        Application app = AlarmTestSupport.reset();
        stubserver.StubServer.start();
        String url = SoundUtils.createDefaultSound().fileUrl;
        AlarmTestSupport.playable(url);

        start(app, 60_000);
        await(SoundPlayerService.PlayerStatus.Playing);
        // The manager's current URL must be the default sound's own URL, the one made playable
        // above.
        assertEquals(url, AudioPlayManager.getInstance().getCurrentUrl());

        SoundPlayerService.pause(app);
        assertFalse(AudioPlayManager.getInstance().isPlaying());
        assertEquals(SoundPlayerService.PlayerStatus.Paused, SoundPlayerService.getStatus());

        // Started again on the same sound it resumes; the played time runs out after 2 s.
        start(app, 2_000);
        // This is checked with no looper turn in between, so resuming the same sound happens
        // within startCommand itself.
        assertTrue(AudioPlayManager.getInstance().isPlaying());
        await(SoundPlayerService.PlayerStatus.Stopped);
        assertFalse(AudioPlayManager.getInstance().isPlaying());
        // playedLength holds the second start's 2 s, not the first start's 60 s.
        assertEquals(2_000, SoundPlayerService.playedLength);
    }

    @Test
    public void aSoundThePlayerCannotOpenDoesNotPlayAndDoesNotCrashTheApp() throws InterruptedException {
        Application app = AlarmTestSupport.reset();
        stubserver.StubServer.start();
        String url = SoundUtils.createDefaultSound().fileUrl;
        // Not made playable: the player is asked for the sound and can't open it.
        List<DataSource> asked = new ArrayList<>();
        // The provider records each source the player is asked to open; returning null gives the
        // player nothing it can open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            asked.add(source);
            return null;
        });
        // An exception nothing catches ends the app's process on a device.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for the test and restored in finally, so an uncaught
        // exception on any thread is collected here, and later tests get the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ServiceController<SoundPlayerService> service = start(app, 60_000);
            // The loop waits up to about 5 s for the first open attempt, turning the main looper
            // each round.
            for (int i = 0; i < 500 && asked.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A single-element list means exactly one open attempt, on the default sound's URL,
            // was seen within the wait.
            assertEquals(Collections.singletonList(DataSource.toDataSource(url)), asked);
            assertEquals(Collections.emptyList(), crashes);
            assertFalse(AudioPlayManager.getInstance().isPlaying());
            // The service is destroyed while the collecting handler is still in place, before
            // finally restores the old one.
            service.destroy();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}

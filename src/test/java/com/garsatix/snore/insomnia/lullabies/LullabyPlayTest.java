/*
 * Tests playback from the lullabies tab. A cached track, Sweet dreams, plays at once, while an
 * uncached one, Soft rain, is fetched with progress events and cached before it plays. The playing
 * bar's length popup then sets SoundPlayerService.soundLength and the saved length index. A second
 * test shortens soundLength while the default sound plays and waits for the service to stop it. A
 * third gives downloadMusic a track the server cannot send. Downloads records each EventBus
 * download event as "code:name:progress:downloaded" so whole sequences can be compared.
 */
package com.garsatix.snore.insomnia.lullabies;

import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.click;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.page;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioPlayManager;
import app.bus.EventMessage;
import app.player.SoundPlayController;

import com.evdavan.aio.App;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabiesPresenterImpl;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabyBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 2: playing a track from a category page, fetching it first when it isn't cached, and the
 * play-length popup of the playing bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LullabyPlayTest {

    /** The download events the pages get: 103 with the progress, 104 when done. */
    public static class Downloads {
        /**
         * Each entry packs the code, name, progress and downloaded flag into one string, for
         * example "103:Soft rain:0:false" for the first progress event.
         */
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(EventMessage event) {
            // Other event codes on the bus are ignored.
            if (event.code == 103 || event.code == 104) {
                MusicsModel item = (MusicsModel) event.obj;
                seen.add(event.code + ":" + item.getName() + ":" + item.downloadProgress + ":" + item.isDownload());
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        LullabyTestSupport.reset();
        LullabyTestSupport.signIn();
    }

    private static boolean playing(String url) {
        // Both conditions are needed, so a previous track still playing does not end a wait meant
        // for the next one.
        return AudioPlayManager.getInstance().isPlaying() && url.equals(AudioPlayManager.getInstance().getCurrentUrl());
    }

    @Test
    public void cachedTrackPlaysAtOnceAnUncachedOneIsFetchedWithProgressThenPlays() {
        FragmentActivity host = LullabyTestSupport.startLullabiesTab();
        View bar = LullabyTestSupport.lullabies(host).getView().findViewById(R.id.music_playing_layout);

        click(page(host, 1), "Sweet dreams", R.id.music_bg_iv);
        waitFor(() -> playing("https://d341paqzup2eor.cloudfront.net/Sweet_dreams.mp3"));
        assertEquals(SoundPlayerService.PlayerStatus.Playing, SoundPlayerService.status);
        assertEquals("Sweet dreams", ((TextView) bar.findViewById(R.id.music_name_tv)).getText().toString());

        // Registered only after Sweet dreams has started, so the list holds the Soft rain download
        // alone.
        Downloads downloads = new Downloads();
        EventBus.getDefault().register(downloads);
        // Not cached beforehand, so the tap has to fetch the file.
        assertFalse(SoundUtils.isSoundFileCached(host, "soft_rain.mp3"));
        click(page(host, 2), "Soft rain", R.id.music_bg_iv);
        waitFor(() -> playing("https://cdn.example/st/Rain/soft_rain.mp3"));
        assertTrue(SoundUtils.isSoundFileCached(host, "soft_rain.mp3"));
        // The download opens with a 103 event at 0, passes a 103 event at 100 that is not yet
        // marked downloaded, and ends with a 104 event at 100 marked downloaded.
        assertEquals("103:Soft rain:0:false", downloads.seen.get(0));
        assertTrue(downloads.seen.contains("103:Soft rain:100:false"));
        assertEquals("104:Soft rain:100:true", downloads.seen.get(downloads.seen.size() - 1));
        assertEquals("Soft rain", ((TextView) bar.findViewById(R.id.music_name_tv)).getText().toString());

        bar.findViewById(R.id.music_time_tv).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView lengths = popup.getContentView().findViewById(R.id.recycler_view);
        // The five length options are built after the popup opens. Index 3 is 45 minutes:
        // soundLength becomes 45 * 60 * 1000 = 2,700,000 ms, the bar reads "45 min" and index 3 is
        // saved.
        waitFor(() -> lengths.getChildCount() == 5);
        lengths.getChildAt(3).performClick();
        assertFalse(popup.isShowing());
        assertEquals(45 * 60 * 1000L, SoundPlayerService.soundLength);
        assertEquals("45 min", ((TextView) bar.findViewById(R.id.music_time_tv)).getText().toString());
        assertEquals(3, SoundUtils.getLengthIndex(host));
    }

    @Test
    public void theChosenPlayLengthRunningOutStopsTheSound() {
        Application app = RuntimeEnvironment.getApplication();
        SoundUtils.createDefaultSound();
        SoundPlayController.getInstance().play(app);
        // Playing starts with soundLength taken from durationOptions at the saved length index.
        assertEquals(SoundUtils.durationOptions[SoundUtils.getLengthIndex(app)], SoundPlayerService.soundLength);
        waitFor(() -> AudioPlayManager.getInstance().isPlaying());

        // Setting the length to 2000 ms while playing cuts the running time short. The wait then
        // ends with status Stopped, the player stopped, the URL cleared and the timer off.
        SoundPlayerService.soundLength = 2000;
        waitFor(() -> SoundPlayerService.status == SoundPlayerService.PlayerStatus.Stopped);
        assertFalse(AudioPlayManager.getInstance().isPlaying());
        assertNull(AudioPlayManager.getInstance().getCurrentUrl());
        assertFalse(SoundPlayerService.timerActive);
    }

    @Test
    public void aTrackTheServerCannotSendGoesBackToItsDownloadIconAndDoesNotPlay() {
        Application app = RuntimeEnvironment.getApplication();
        LullabyBean bean = new LullabyBean();
        // lu_id 77 is the id that downloadMusic keeps in App.timestamps while the item loads.
        bean.lu_id = 77;
        bean.name = "Missing";
        bean.url = "https://cdn.example/st/Rain/missing.mp3";
        MusicsModel item = new MusicsModel(bean);
        Downloads downloads = new Downloads();
        EventBus.getDefault().register(downloads);
        List<MusicsModel> played = new ArrayList<>();

        // played::add would receive the item if it were played; it must stay empty.
        LullabiesPresenterImpl.downloadMusic(app, item, played::add);
        // The loading flag and the timestamp entry are set before downloadMusic returns, so they
        // hold right after the call.
        assertTrue(item.isLoading());
        assertTrue(App.timestamps.contains(77L));
        waitFor(() -> !item.isLoading());

        // A failed fetch sends only two events: 103 at 0, then 104 still at 0 and not downloaded.
        // This returns the item to its download icon and clears id 77.
        assertEquals(Arrays.asList("103:Missing:0:false", "104:Missing:0:false"), downloads.seen);
        assertFalse(App.timestamps.contains(77L));
        assertTrue(played.isEmpty());
        assertFalse(SoundUtils.isSoundFileCached(app, "missing.mp3"));
    }
}

/*
 * Opens the lullabies tab, taps the Night stories album card on the Calming page, and builds
 * MusicsAlbumActivity from the intent that tap started. It then checks that the album's list shows
 * its title, author line, tracks and a track length. Tapping the Story one row starts
 * AudioPlayManager on that track's URL, shows the playing bar with the track name, and marks the
 * row selected.
 */
package com.garsatix.snore.insomnia.lullabies;

import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.click;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.page;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.texts;
import static com.garsatix.snore.insomnia.lullabies.LullabyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.audio.AudioPlayManager;

import com.evdavan.aio.App;
import com.evdavan.aio.SleepTestSupport;
import com.garsatix.snore.insomnia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 4: an album card opens MusicsAlbumActivity, which lists the album's tracks and plays one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LullabyAlbumTest {

    @Before
    public void setUp() throws Exception {
        LullabyTestSupport.reset();
        LullabyTestSupport.signIn();
    }

    @Test
    public void albumCardOpensTheAlbumWhichListsItsTracksAndPlaysOne() {
        FragmentActivity host = LullabyTestSupport.startLullabiesTab();
        // The card's background image, music_bg_iv, is the part that opens the album.
        click(page(host, 1), "Night stories", R.id.music_bg_iv);
        Intent open = SleepTestSupport.nextStarted(host, MusicsAlbumActivity.class);

        MusicsAlbumActivity album = Robolectric.buildActivity(MusicsAlbumActivity.class, open).setup().get();
        // The whole content view is searched, so both the header and the track rows count toward
        // the texts.
        View list = album.findViewById(android.R.id.content);
        waitFor(() -> texts(list).containsAll(java.util.Arrays.asList("Night stories", "By ava", "Story one", "05:00", "Story two")));

        click(list, "Story one", R.id.root_container);
        // Playback starts after the tap returns, so the URL is read only once AudioPlayManager
        // reports playing.
        waitFor(() -> AudioPlayManager.getInstance().isPlaying());
        assertEquals("https://cdn.example/st/Calming/story_one.mp3", AudioPlayManager.getInstance().getCurrentUrl());
        View bar = album.findViewById(R.id.music_playing_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Story one", ((TextView) bar.findViewById(R.id.music_name_tv)).getText().toString());
        // The selected content_container marks the row that is playing.
        assertTrue(LullabyTestSupport.row(list, "Story one").findViewById(R.id.content_container).isSelected());
    }
}

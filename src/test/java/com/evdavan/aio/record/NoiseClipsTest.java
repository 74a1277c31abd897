/*
 * Checks a night's noise clips on the VIP details screen. `setUp` stores night 5 and writes a
 * 64-byte file into the clip folder. It registers that file with Robolectric's MediaPlayer as 6000
 * ms of media and inserts a clip row that links the file to night 5. Each test then calls
 * `openClips`, which starts the details activity for night 5 and returns the laid-out clip list.
 * The tests differ only in the VIP flag and in what they do after tapping the play icon.
 */
package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.mp3.Mp3Helper;
import com.evdavan.aio.mp3.Mp3Player;
import com.garsatix.snore.insomnia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A night's noise clips on its details: listed, played for VIP users, offered to the others (the
 * rewarded ad never loads here), and their "new" dot gone for good once played.
 */
@RunWith(RobolectricTestRunner.class)
public class NoiseClipsTest {

    private Application app;
    /**
     * Created in `setUp` and deleted in `tearDown`, so each test starts with one fresh clip file.
     */
    private File clip;

    @Before
    public void setUp() throws IOException {
        app = RecordTestSupport.reset();
        RecordTestSupport.keepNight(5, 1_600_000_000_000L, 480, "[]");
        clip = new File(Mp3Helper.getMp3Path(app), "snore.mp3");
        clip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The bytes only make the file exist. Its length comes from the media info registered
            // below, not from the file's content.
            out.write(new byte[64]);
        }
        // Robolectric's MediaPlayer only prepares data sources that have registered media info.
        // Here that is 6000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip.getPath())), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // The clip row belongs to night 5, names the same file with the same 64-byte size, starts
        // 3_600_000 ms (one hour) after the night's start, and lasts 6000 ms.
        Mp3DbHelper.get(app).insertMp3(5, "snore.mp3", 64L, 1_600_000_000_000L + 3_600_000L, 6000L, 48L, 1L);
    }

    @After
    public void tearDown() {
        clip.delete();
    }

    /**
     * The one-slot array hands the started activity back to the caller, which needs it to read the
     * activity's next started intent. Block 2 of the scroll container holds the clip list, and
     * laying it out creates its rows so `getChildAt(0)` is not null.
     */
    private RecyclerView openClips(Activity[] opened) {
        Intent intent = new Intent(app, VipRecordDetailsActivity.class).putExtra("extra_section_end_id", 5L);
        opened[0] = Robolectric.buildActivity(VipRecordDetailsActivity.class, intent).setup().get();
        ViewGroup blocks = opened[0].findViewById(R.id.scroll_container);
        return RecordTestSupport.layOut(RecordTestSupport.inBlock(blocks, 2, R.id.recycler));
    }

    @Test
    public void aVipUserPlaysAClipOfTheNight() {
        RecordTestSupport.setVip(true);
        Activity[] activity = new Activity[1];
        RecyclerView clips = openClips(activity);

        clips.getChildAt(0).findViewById(R.id.player_image).performClick();
        // Idling lets the player's start run before the test asks whether it is playing.
        RecordTestSupport.idle();

        assertTrue(Mp3Player.get().getMediaPlayer().isPlaying());
        // The list is laid out again so the rebound row shows its play icon as selected.
        assertTrue(RecordTestSupport.layOut(clips).getChildAt(0).findViewById(R.id.player_image).isSelected());
    }

    @Test
    public void withoutVipTheClipIsOffered() {
        Activity[] activity = new Activity[1];
        RecyclerView clips = openClips(activity);

        // Without VIP the tap starts an offer screen at once, so no idle is needed before reading
        // the intent.
        clips.getChildAt(0).findViewById(R.id.player_image).performClick();

        Intent offer = shadowOf(activity[0]).getNextStartedActivity();
        assertNotNull(offer);
        // `page_from` tells the offer screen that the clip view sent the user.
        assertEquals("Mp3DetailView", offer.getStringExtra("page_from"));
    }

    @Test
    public void aPlayedClipKeepsNoNewDotAfterwards() {
        RecordTestSupport.setVip(true);
        Activity[] activity = new Activity[1];
        RecyclerView clips = openClips(activity);
        // An unplayed clip shows the new dot.
        assertEquals(View.VISIBLE, clips.getChildAt(0).findViewById(R.id.reddot_container).getVisibility());

        clips.getChildAt(0).findViewById(R.id.player_image).performClick();
        // Reopening builds a new activity that reads the clip again from storage. A dot still gone
        // here means the played state was stored, not only kept in the old row's view.
        RecyclerView reopened = openClips(activity);

        assertEquals(View.GONE, reopened.getChildAt(0).findViewById(R.id.reddot_container).getVisibility());
    }
}

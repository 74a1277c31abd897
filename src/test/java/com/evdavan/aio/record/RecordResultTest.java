/*
 * Checks the result screen shown after a night, and the values it writes back for that night. Each
 * test stores a night with `keepNight` and opens `VipResultActivity` through `openResult`, the way
 * the end of a night does. It then reads the screen's views and the stored section. The `section`
 * helper reloads the section from the repository on every call, so values written by the screen
 * are seen. The VIP flag decides whether notes are stored or an offer screen starts instead.
 */
package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sleep.data.SleepRepositoryFactory;
import app.sleep.data.store.SectionModel;

import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.note.NoteDbHelper;
import com.garsatix.snore.insomnia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The result screen after a night: its score, stages, goal, clips, notes and factors, the mood
 * rating that re-scores the night, and the notes a VIP user keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordResultTest {

    private Application app;

    @Before
    public void setUp() {
        app = RecordTestSupport.reset();
    }

    /**
     * A fresh read each time, since the screen writes score and rating to the repository after
     * opening.
     */
    private SectionModel section(long id) {
        return SleepRepositoryFactory.getInstance().getSectionByEndId(id);
    }

    @Test
    public void aKeptNightShowsItsResultFromTheStoredNight() {
        // A fixed start time. The factor list "[3]" holds one entry, which later gives the single
        // row in the negative factor list.
        long start = 1_600_000_000_000L;
        RecordTestSupport.keepNight(4, start, 480, "[3]");
        // One clip half an hour into night 4, and below it a stored note text that the note field
        // must show.
        Mp3DbHelper.get(app).insertMp3(4, "snore.mp3", 2048L, start + 30 * RecordTestSupport.MINUTE, 6000L, 48L, 1L);
        NoteDbHelper.getInstance(app).saveText(4, "Woke up once");

        VipResultActivity activity = RecordTestSupport.openResult(4);

        ViewGroup blocks = activity.findViewById(R.id.scroll_container);
        // The result screen has six blocks, one more than the details screen.
        assertEquals(6, blocks.getChildCount());
        // The score is worked out from the stages and stored; the mood picker asks for a rating.
        float score = section(4).getNewScore();
        // Only a lower bound on the stored score is checked.
        assertTrue(score >= 3.5f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mood_container).getVisibility());
        assertFalse(((TextView) activity.findViewById(R.id.tv_deep_duration)).getText().toString().isEmpty());
        assertFalse(((TextView) activity.findViewById(R.id.goal_text)).getText().toString().isEmpty());
        RecyclerView clips = RecordTestSupport.layOut(RecordTestSupport.inBlock(blocks, 2, R.id.recycler));
        // The adapter holds one row beyond its clips, so one stored clip shows as two items.
        assertEquals(1, clips.getAdapter().getItemCount() - 1);
        assertNotNull(clips.findViewById(R.id.player_image));
        assertEquals("Woke up once", ((EditText) activity.findViewById(R.id.text_note_edit)).getText().toString());
        // Block 4 holds the factor lists.
        RecyclerView factors = RecordTestSupport.inBlock(blocks, 4, R.id.factor_neg_recycler);
        assertEquals(1, factors.getAdapter().getItemCount());
    }

    @Test
    public void ratingTheMoodRescoresTheNightAndStoresBoth() {
        RecordTestSupport.keepNight(7, 1_600_000_000_000L, 480, "[]");
        VipResultActivity activity = RecordTestSupport.openResult(7);
        // The score is read before rating, so the change can be measured against it.
        float unrated = section(7).getNewScore();

        // Tapping the fifth mood icon stores a rating of 5 for night 7.
        activity.findViewById(R.id.mood_5_image).performClick();

        assertEquals(5, section(7).getSectionRatings());
        // A rating of 5 adds 3 points where no rating counted 1.5.
        assertEquals(Math.min(unrated + 1.5f, 9.8f), section(7).getNewScore(), 0.001f);
        // Once rated, the score shows and the mood picker hides.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.score_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mood_container).getVisibility());
    }

    @Test
    public void aVipUserKeepsNoteCountsAndText() {
        RecordTestSupport.setVip(true);
        RecordTestSupport.keepNight(8, 1_600_000_000_000L, 120, "[]");
        VipResultActivity activity = RecordTestSupport.openResult(8);
        // Laying out the notes list creates the rows, so the first row's plus icon exists.
        RecyclerView notes = RecordTestSupport.layOut(activity.findViewById(R.id.action_note_recycler));

        // One tap raises that note's count from 0 to 1.
        notes.getChildAt(0).findViewById(R.id.plus_image).performClick();
        ((EditText) activity.findViewById(R.id.text_note_edit)).setText("Bad dream");

        // The first row is the note with the lowest sort order, love (code 3).
        assertEquals(1, NoteDbHelper.getInstance(app).getActionCount(8, 3));
        // Setting the text alone, with no other action, stores it for a VIP user.
        assertEquals("Bad dream", NoteDbHelper.getInstance(app).getText(8));
    }

    @Test
    public void withoutVipNotesAreNotKeptAndTheOfferOpens() {
        // VIP is not set here, so notes are not kept.
        RecordTestSupport.keepNight(9, 1_600_000_000_000L, 120, "[]");
        VipResultActivity activity = RecordTestSupport.openResult(9);

        ((EditText) activity.findViewById(R.id.text_note_edit)).setText("Bad dream");

        // A night with no kept text reads back as an empty string.
        assertEquals("", NoteDbHelper.getInstance(app).getText(9));
        // The offer is read from the application's queue of started activities.
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }
}

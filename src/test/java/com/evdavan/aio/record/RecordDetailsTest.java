/*
 * Checks what the VIP details screen shows for a stored night, how it handles a new intent, and
 * deleting a night from the list of its day. `setUp` fixes `dayStart` at local midnight of one
 * day, and every night is placed relative to it. The details tests open `VipRecordDetailsActivity`
 * with `extra_section_end_id`. The deletion test instead opens `RecordActivity` with
 * `extra_section_time`. That test also registers this class on the default EventBus, so
 * `onDeleted` records which section was removed. The test reads it once the failed server call has
 * shown its toast.
 */
package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sleep.data.SleepRepositoryFactory;
import app.sleep.data.store.SectionModel;

import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.vip.VipTestSupport;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.note.NoteDbHelper;
import com.garsatix.snore.insomnia.R;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A stored night's details, and deleting a night from its day's list.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordDetailsTest {

    private Application app;
    private long dayStart;
    /**
     * Null until a `SectionDeletedEvent` arrives. Only the deletion test registers for it and
     * reads its `sectionEndId`.
     */
    private RecordFragment.SectionDeletedEvent deleted;

    @Before
    public void setUp() {
        app = RecordTestSupport.reset();
        Calendar day = Calendar.getInstance();
        day.set(2020, Calendar.SEPTEMBER, 12, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Local midnight of the test day, with milliseconds cleared so all offsets below land on
        // whole minutes.
        dayStart = day.getTimeInMillis();
    }

    @Subscribe
    public void onDeleted(RecordFragment.SectionDeletedEvent event) {
        deleted = event;
    }

    @Test
    public void theDetailsShowAStoredNight() {
        // The night starts two hours before midnight. Its 480 samples end at start + 479 minutes,
        // which is 5:59 after midnight.
        long start = dayStart - 120 * RecordTestSupport.MINUTE;
        RecordTestSupport.keepNight(5, start, 480, "[3]");
        // One clip an hour into the night. Below it, a count of 2 is stored for note code 4 on
        // night 5, and the note rows are later searched for that 2.
        Mp3DbHelper.get(app).insertMp3(5, "snore.mp3", 2048L, start + 60 * RecordTestSupport.MINUTE, 6000L, 48L, 1L);
        NoteDbHelper.getInstance(app).saveActionCount(5, 4, 2);
        Intent intent = new Intent(app, VipRecordDetailsActivity.class).putExtra("extra_section_end_id", 5L);

        VipRecordDetailsActivity activity = Robolectric.buildActivity(VipRecordDetailsActivity.class, intent).setup().get();

        ViewGroup blocks = activity.findViewById(R.id.scroll_container);
        // The details screen has five blocks, one fewer than the result screen in
        // RecordResultTest.
        assertEquals(5, blocks.getChildCount());
        assertEquals(RecordActivity.formatClock(start), ((TextView) activity.findViewById(R.id.start_text)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.goal_text)).getText().toString().isEmpty());
        // One stored clip gives two adapter items: the list holds one row beyond its clips, as
        // RecordResultTest also counts.
        assertEquals(2, ((RecyclerView) RecordTestSupport.inBlock(blocks, 2, R.id.recycler)).getAdapter().getItemCount());
        RecyclerView notes = RecordTestSupport.layOut(activity.findViewById(R.id.action_note_recycler));
        boolean dreamCounted = false;
        // The order of the note rows is not fixed here, so every laid-out row is checked for a
        // count ending in 2.
        for (int i = 0; i < notes.getChildCount(); i++) {
            dreamCounted |= ((TextView) notes.getChildAt(i).findViewById(R.id.count_text)).getText().toString().endsWith("2");
        }
        assertTrue(dreamCounted);
    }

    @Test
    public void aNewIntentShowsItsOwnNight() {
        long start = dayStart - 120 * RecordTestSupport.MINUTE;
        RecordTestSupport.keepNight(5, start, 480, "[3]");
        // Night 6 starts an hour after night 5, so the start shown tells the two nights apart.
        RecordTestSupport.keepNight(6, start + 60 * RecordTestSupport.MINUTE, 480, "[3]");
        Intent first = new Intent(app, VipRecordDetailsActivity.class).putExtra("extra_section_end_id", 5L);
        ActivityController<VipRecordDetailsActivity> details = Robolectric.buildActivity(VipRecordDetailsActivity.class, first).setup();

        // A new intent makes the activity finish and start itself again with that intent, rather
        // than rebinding in place. The test then builds that next activity to check it shows night
        // 6.
        details.newIntent(new Intent(app, VipRecordDetailsActivity.class).putExtra("extra_section_end_id", 6L));

        assertTrue(details.get().isFinishing());
        Intent next = shadowOf(details.get()).getNextStartedActivity();
        VipRecordDetailsActivity shown = Robolectric.buildActivity(VipRecordDetailsActivity.class, next).setup().get();
        // The shown start must match night 6's start, formatted the way the screen formats it.
        assertEquals(RecordActivity.formatClock(start + 60 * RecordTestSupport.MINUTE),
                ((TextView) shown.findViewById(R.id.start_text)).getText().toString());
    }

    @Test
    public void deletingANightFromItsDaysListRemovesIt() throws InterruptedException {
        // Night 5 runs from 1:00 to 3:59 and night 6 from 13:00 to 13:59. Both fall on the same
        // day, so the day list holds two rows.
        RecordTestSupport.keepNight(5, dayStart + 60 * RecordTestSupport.MINUTE, 180, "[]");
        RecordTestSupport.keepNight(6, dayStart + 13 * 60 * RecordTestSupport.MINUTE, 60, "[]");
        // Registering before the deletion ensures the event is not missed.
        EventBus.getDefault().register(this);
        Intent intent = new Intent(app, RecordActivity.class).putExtra("extra_section_time", dayStart);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        RecordTestSupport.idle();
        // Laying out creates the rows, so the first row's menu icon can be clicked.
        RecyclerView list = RecordTestSupport.layOut(activity.findViewById(R.id.recycler));
        assertEquals(2, list.getAdapter().getItemCount());

        // The icon opens a confirm dialog, and clicking its yes text performs the deletion.
        list.getChildAt(0).findViewById(R.id.setting_image).performClick();
        SleepTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.record_fragment_delete_dlg_yes));

        // The row leaves the list at once, before the background server call ends.
        assertEquals(1, list.getAdapter().getItemCount());
        // Marked -4 at once; the worker thread then tells the server, and without a token that
        // fails: the night stays deleted here and is left for the next sync to send (deleted 0).
        VipTestSupport.waitFor(() -> app.getString(R.string.sync_no_server).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The id comes from the event because the test does not fix which night sits in the first
        // row.
        SectionModel night = SleepRepositoryFactory.getInstance().getSectionByEndId(deleted.sectionEndId);
        assertEquals(-4, night.getSectionMark());
        assertEquals(0, night.getDeleted());
    }
}

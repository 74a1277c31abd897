/*
 * Ends a night recorded under Robolectric and checks the section mark the repository stores
 * afterwards, along with what was started, finished or deleted. setUp grants the microphone,
 * starts the sleep tab and a night, and keeps that night's section id. tearDown clears
 * SleepSamplingService.sRunning and waits for sampling to end. Most tests call sleep to insert
 * sample rows and move Robolectric's clock, then hold to press a ring, and read the result through
 * mark. The marks checked are -1 for a kept night, -2 for one of a day or more, -3 for one under
 * thirty minutes, -4 for a deleted or pruned night, and -5 for one with too few samples.
 */
package com.evdavan.aio.sleeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import app.sleep.data.SleepRepositoryFactory;

import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.record.RecordActivity;
import com.evdavan.aio.record.RecordTestSupport;
import com.evdavan.aio.record.VipResultActivity;
import com.evdavan.aio.vip.VipTestSupport;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.model.SampleDbHelper;
import com.garsatix.snore.insomnia.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/**
 * Ending a night with the hold-to-stop rings, what the night's length makes of it, and a kept night
 * deleted later. The packages that read the night's clock are instrumented, so that it is
 * Robolectric's clock, which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.evdavan.control", "com.evdavan.aio.sleeping", "app.sleep.engine"})
public class SleepEndTest {

    private Application app;
    private SleepingActivity sleeping;
    // Section id of the night setUp starts; sample rows and clips are inserted under it, and marks
    // are read by it.
    private long sectionId;

    @Before
    public void setUp() {
        app = SleepTestSupport.reset();
        SleepTestSupport.setMicrophone(true);
        sleeping = SleepTestSupport.startNight(SleepTestSupport.startSleepTab());
        sectionId = SleepTestSupport.sectionId();
    }

    @After
    public void tearDown() throws InterruptedException {
        SleepSamplingService.sRunning = false;
        SleepTestSupport.awaitSamplingEnd();
    }

    /**
     * The night lasts this long and holds the given number of sample rows.
     */
    private void sleep(Duration length, int samples) {
        SampleDbHelper helper = SampleDbHelper.getInstance(app);
        // Every row carries the current wall time and the same fixed readings; only the number of
        // rows matters to the end-of-night rules.
        for (int i = 0; i < samples; i++) {
            helper.insertSample(sectionId, 30f, 40f, 35f, 60, System.currentTimeMillis(), 60000, 1, 25f, 0f, 0f, 0f);
        }
        // The clock moves after the rows are written, so the night's length comes from advanceBy
        // alone.
        ShadowSystemClock.advanceBy(length);
    }

    private void hold(int ringId) {
        // Sends only ACTION_DOWN and then lets one second of looper time pass, so the ring sees a
        // finger held for a second and never lifted.
        sleeping.findViewById(ringId).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int mark() {
        // Reads the mark stored for the section whose end id is this night's section id.
        return SleepRepositoryFactory.getInstance().getSectionByEndId(sectionId).getSectionMark();
    }

    @Test
    public void aNightOfFortyMinutesIsKeptAndTheResultOpens() {
        // Forty minutes with 13 samples passes both the length check and the sample-count check
        // that the other tests fail.
        sleep(Duration.ofMinutes(40), 13);

        hold(R.id.round_progress_container);

        assertEquals(-1, mark());
        Intent result = SleepTestSupport.nextStarted(null, VipResultActivity.class);
        assertNotNull(result);
        assertEquals(sectionId, result.getLongExtra("extra_section_end_id", 0));
        assertTrue(sleeping.isFinishing());
    }

    @Test
    public void aNightDeletedFromItsDaysListIsNotTakenForTonights() throws InterruptedException {
        sleep(Duration.ofMinutes(40), 13);
        hold(R.id.round_progress_container);
        // The stub server and a stored token are set up before the day's list opens.
        StubServer.start();
        VipTestSupport.token(app);
        long end = SleepRepositoryFactory.getInstance().getSectionByEndId(sectionId).getEndTime();
        // The day's list is opened on the night's end time as extra_section_time, so this night is
        // one of its rows.
        Intent day = new Intent(app, RecordActivity.class).putExtra("extra_section_time", end);
        RecordActivity nights = Robolectric.buildActivity(RecordActivity.class, day).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // layOut lays the list out so that child 0, this night's row, exists before its settings
        // icon is clicked; the confirm dialog's yes button is then found by its text.
        RecordTestSupport.layOut(nights.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.setting_image).performClick();
        SleepTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.record_fragment_delete_dlg_yes));
        // Polls for up to 10 seconds until the section's deleted flag reads 1, and only then reads
        // the mark.
        VipTestSupport.waitFor(() -> SleepRepositoryFactory.getInstance().getSectionByEndId(sectionId).getDeleted() == 1, 10000);

        assertEquals(-4, mark());
        // A fresh sleep tab must not resume the deleted night: no SleepingActivity starts, and
        // pressing the start button opens a night with a new section id.
        FragmentActivity next = SleepTestSupport.startSleepTab();
        assertNull(SleepTestSupport.nextStarted(next, SleepingActivity.class));
        next.findViewById(R.id.button_container).performClick();
        assertNotEquals(sectionId, SleepTestSupport.sectionId());
    }

    @Test
    public void aNightUnderThirtyMinutesIsDroppedWithItsSamplesAndClips() throws InterruptedException {
        // Ten minutes falls under the thirty-minute floor named in the test, so the night is
        // dropped along with its 10 sample rows.
        sleep(Duration.ofMinutes(10), 10);
        // Sampling is started so that awaitSamplingEnd below has a service to wait on; the clip
        // row added next lets the test check that clips are deleted too.
        SleepTestSupport.startSampling();
        Mp3DbHelper.get(app).insertMp3(sectionId, "clip.mp3", 1L, System.currentTimeMillis(), 6000L, 40L, 1L, false);

        // The alarm's stop ring ends the night without asking.
        hold(R.id.alarm_stop_container);
        SleepTestSupport.awaitSamplingEnd();

        assertEquals(-3, mark());
        assertEquals(0, SleepTestSupport.sampleCount(sectionId));
        assertEquals(0, Mp3DbHelper.get(app).queryMp3Ids(sectionId, false).size());
        assertTrue(sleeping.isFinishing());
    }

    @Test
    public void aNightOfADayOrMoreIsEndedAsOverlong() {
        // Twenty-five hours puts the night past a day; no sample rows are needed to get the -2
        // mark.
        sleep(Duration.ofHours(25), 0);

        hold(R.id.alarm_stop_container);

        assertEquals(-2, mark());
    }

    @Test
    public void aNightWithTooFewSamplesIsDiscardedOnExit() {
        // Three samples over forty minutes: the mark first stays -1 while a dialog asks what to
        // do, and choosing exit turns it into -5.
        sleep(Duration.ofMinutes(40), 3);

        hold(R.id.round_progress_container);
        assertEquals(-1, mark());
        SleepTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.menu_item_exit));

        assertEquals(-5, mark());
        assertTrue(sleeping.isFinishing());
    }

    @Test
    public void onlyTheNewestNightsAreKept() {
        SampleDbHelper helper = SampleDbHelper.getInstance(app);
        // Sections with ids 1 to 9, each starting at night*1000 ms, ending 500 ms later, and
        // holding one sample.
        for (int night = 1; night <= 9; night++) {
            helper.insertSectionFull(night, 0, 0, night * 1000L, night * 1000L + 500, -1, "[]", "[]", 0,
                    0, 0f, 1, 28800000L, -1L, 0);
            helper.insertSample(night, 30f, 40f, 35f, 60, night * 1000L, 60000, 1, 25f, 0f, 0f, 0f);
        }

        // hasMark(8) is called for its side effect: the oldest section, 1, is marked -4 and loses
        // its sample, while section 2 keeps its mark and its sample.
        SleepRepositoryFactory.getInstance().hasMark(8);

        assertEquals(-4, SleepRepositoryFactory.getInstance().getSectionByEndId(1).getSectionMark());
        assertEquals(0, SleepTestSupport.sampleCount(1));
        assertEquals(-1, SleepRepositoryFactory.getInstance().getSectionByEndId(2).getSectionMark());
        assertEquals(1, SleepTestSupport.sampleCount(2));
    }
}

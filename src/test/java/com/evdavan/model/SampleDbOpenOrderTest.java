/*
 * Checks that sample.db has both its sample and section tables whichever opener touches it first.
 * Each test opens the database through one path and then writes through the other.
 * SleepTestSupport.reset runs before each test, so the order a test sets up is not decided by an
 * earlier one. The last test checks that querySamplesAvg keeps a fractional average.
 */
package com.evdavan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import app.sleep.data.SleepRepositoryFactory;
import app.sleep.data.store.SectionDao;

import com.evdavan.aio.SleepTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * sample.db has two openers, SampleDbHelper and SectionDao's xUtils manager; both tables must be
 * there whichever opens it first.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleDbOpenOrderTest {

    private Application app;

    @Before
    public void setUp() {
        app = SleepTestSupport.reset();
    }

    @Test
    public void samplesCanBeWrittenWhenXUtilsOpenedTheDatabaseFirst() {
        // findAll2 makes the xUtils manager open the database first. insertSample must then find
        // its own table; the assertion treats -1 as a failed insert.
        SectionDao.getInstance().findAll2();

        assertNotEquals(-1L, SampleDbHelper.getInstance(app).insertSample(7L, 20f, 40f, 30f, 60, 1000L, 60000, 1, 25f, 0f, 0f, 0f));
    }

    @Test
    public void sectionsCanBeWrittenWhenTheHelperOpenedTheDatabaseFirst() {
        SampleDbHelper helper = SampleDbHelper.getInstance(app);
        // Here the helper opens the database first, and the section written next has to be
        // readable through SectionDao's side.
        helper.queryLastSampleSequence();

        helper.insertSection(7L, 1000L, 1, 1, "[]", "[]", 0L, 1L, 28800000L, -1L);

        // The section stored with end id 7 and mark 1 comes back through the repository with that
        // mark.
        assertEquals(1, SleepRepositoryFactory.getInstance().getSectionByEndId(7L).getSectionMark());
    }

    @Test
    public void theAverageMaxOfASampleRangeKeepsItsFraction() {
        SampleDbHelper helper = SampleDbHelper.getInstance(app);
        helper.insertSample(7L, 20f, 40.7f, 30f, 60, 1000L, 60000, 1, 25f, 0f, 0f, 0f);
        // The max values 40.7 and 41.9 average to 41.3. The range id - 10 to id takes in both
        // rows, and the 0.01 tolerance fails if the average loses its fraction, for example 41.
        long id = helper.insertSample(7L, 20f, 41.9f, 30f, 60, 61000L, 60000, 1, 25f, 0f, 0f, 0f);

        // As SleepSamplingService averages the last rows of the night for its base level.
        assertEquals(41.3f, helper.querySamplesAvg(7L, id - 10, id, VolumeHelper.baseDb), 0.01f);
    }
}

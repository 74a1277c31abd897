package com.evdavan.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.mp3.Mp3Helper;
import com.evdavan.aio.result.Mp3Record;
import com.evdavan.model.SampleDbHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A night's sampling: microphone PCM and accelerometer motion in, one sample row a minute and MP3
 * clips of loud stretches out. The packages that read the night's clock are instrumented, so that
 * it is Robolectric's clock, which the test moves on second by second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.evdavan.control", "com.evdavan.aio.sleeping", "app.sleep.engine"})
public class SleepSamplingServiceTest {

    /**
     * A square wave: amplitude 1000 reads as 60 dB, 10 as 20 dB.
     */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        volatile short amplitude = 1000;
        final AtomicInteger reads = new AtomicInteger();

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
            }
            reads.incrementAndGet();
            return size;
        }
    }

    private final Microphone microphone = new Microphone();
    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        app = SleepTestSupport.reset();
        SleepTestSupport.setMicrophone(true);
        ShadowAudioRecord.setSource(microphone);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // The clips' folder, which a device has from the app's install.
        new File(Mp3Helper.getMp3Path(app)).mkdirs();
    }

    @After
    public void tearDown() throws InterruptedException {
        SleepSamplingService.sRunning = false;
        SleepTestSupport.awaitSamplingEnd();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Lets the sampling loop finish at least one pass that sees the current clock.
     */
    private void awaitPass() throws InterruptedException {
        int target = microphone.reads.get() + 2;
        for (int i = 0; i < 500 && microphone.reads.get() < target; i++) {
            Thread.sleep(1);
        }
    }

    /**
     * One second of the night: the phone at the given x, then the clock moves on.
     */
    private void second(float x) throws InterruptedException {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 9.8f}).build());
        awaitPass();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        awaitPass();
    }

    private List<float[]> samples(long sectionId) {
        SampleDbHelper helper = SampleDbHelper.getInstance(app);
        Cursor cursor = helper.openDatabase().rawQuery(
                "SELECT min, max, acc_max_dx, acc_max_dy FROM sample_table WHERE _section_id = ? ORDER BY _id",
                new String[]{String.valueOf(sectionId)});
        List<float[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(new float[]{cursor.getFloat(0), cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3)});
        }
        cursor.close();
        helper.closeDatabase();
        return rows;
    }

    @Test
    public void writesARowAMinuteAndSavesALoudStretchAsAClip() throws InterruptedException {
        SleepTestSupport.startNight(SleepTestSupport.startSleepTab());
        SleepTestSupport.startSampling();
        long sectionId = SleepTestSupport.sectionId();

        // Ten loud seconds, then quiet; the phone jumps 2 along x once in the minute.
        for (int s = 0; s < 61; s++) {
            if (s == 10) {
                microphone.amplitude = 10;
            }
            second(s == 30 ? 2f : 0f);
        }

        // The first pass writes a row at once, from its one reading; the next comes a minute later.
        List<float[]> rows = samples(sectionId);
        assertEquals(2, rows.size());
        assertEquals(60f, rows.get(0)[0], 0.5f);
        float[] minute = rows.get(1);
        assertEquals(20f, minute[0], 0.5f);
        assertEquals(60f, minute[1], 0.5f);
        assertEquals(2f, minute[2], 0.01f);
        assertEquals(0f, minute[3], 0.01f);

        Mp3DbHelper mp3s = Mp3DbHelper.get(app);
        List<Long> ids = mp3s.queryMp3Ids(sectionId, false);
        assertEquals(1, ids.size());
        Mp3Record clip = mp3s.queryMp3Map(ids, false).values().iterator().next().get(0);
        File file = new File(Mp3Helper.getMp3Path(app) + clip.fileName);
        assertTrue(file.length() > 0);

        // Stopped while the night is still open, the loop drops the night's clips.
        SleepSamplingService.sRunning = false;
        SleepTestSupport.awaitSamplingEnd();
        assertEquals(0, mp3s.queryMp3Ids(sectionId, false).size());
        assertFalse(file.exists());
    }

    @Test
    public void withoutTheMicrophoneEachRowMarksTheVolumeMissing() throws InterruptedException {
        SleepTestSupport.startNight(SleepTestSupport.startSleepTab());
        SleepTestSupport.setMicrophone(false);
        SleepTestSupport.startSampling();

        List<float[]> rows = samples(SleepTestSupport.sectionId());
        assertEquals(1, rows.size());
        assertEquals(-2f, rows.get(0)[0], 0f);
        assertEquals(-2f, rows.get(0)[1], 0f);
    }
}

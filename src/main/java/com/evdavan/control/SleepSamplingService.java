/*
 * A foreground service that samples the microphone and accelerometer during sleep and writes one
 * summary row per minute through SampleDbHelper. onStartCommand submits samplingRunnable to a
 * thread pool. It loops while sRunning is true, reading 8 kHz mono 16-bit audio and turning each
 * read into a dB level. In the first ten hours after sleep start, loud reads also open an MP3 clip
 * that is encoded with AndroidLame, stored through Mp3DbHelper and pruned per hour. On the main
 * thread, tickHandler calls checkAlarm every second to start, ramp and stop the alarm around its
 * stored time. onDestroy clears sRunning, so the loop exits and releases the recorder and encoder.
 */
package com.evdavan.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.AlarmPhaseActivity;
import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.App;
import com.evdavan.aio.PermissionBaseFragment;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.mp3.Mp3Helper;
import com.evdavan.aio.result.Mp3Record;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.sleeping.SleepingFragment;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmHelper;
import com.evdavan.control.config.AlarmConstants;
import com.evdavan.control.config.ScreenStateReceiver;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.control.play.SoundPlayerService;
import com.evdavan.model.PreferenceHelper;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.VolumeHelper;

import app.common.IoUtil;
import app.common.PrefsUtils;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;
import app.sleep.data.SleepRepositoryFactory;
import app.sleep.data.store.Mp3Model;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@SuppressLint("MissingPermission")
public class SleepSamplingService extends Service {
    /**
     * Static, so it outlives one service instance. It is true from the tick that starts the alarm
     * until the tick after the window ends, and onStartCommand resets it to false.
     */
    private static boolean alarmInFuture;
    /**
     * Volatile because onDestroy writes it on the main thread while the sampling thread reads it
     * in its loop. startSampling sets it before submitting, so a repeated start is ignored.
     */
    public static volatile boolean sRunning;
    /**
     * Loaded at the start of each run, and the value -1 turns off all MP3 clip handling in the
     * loop.
     */
    public static long sectionId = -1;
    /**
     * Told the AudioRecord recording state once, right after each run tries to start recording.
     */
    public static RecordingStateListener recordingStateListener;
    /**
     * Caches AudioRecord.getMinBufferSize for 8000 Hz mono PCM16, including a negative error
     * result. A cached error stops every later run before its loop.
     */
    private static Integer minBufferSizeCache;

    /**
     * Multiplied by bufferScale to give the 2048-byte buffer size passed to the AudioRecord
     * constructor.
     */
    int sampleSize = 1024;
    int bufferScale = 2;

    /**
     * Starts above any reading, as after each minute's reset, so the first reading replaces it.
     */
    private float minVolume = Integer.MAX_VALUE;
    /**
     * Starts at -3, below the -2 placeholder, so the first reading replaces it. After each
     * minute's row it is reset to Integer.MIN_VALUE.
     */
    private float maxVolume = -3.0f;
    /**
     * A running halving, not a true mean: each reading averages with the previous value. From 0,
     * readings of 40 and 40 give 20 and then 30, so the latest reads weigh most.
     */
    private float avgVolume;

    /**
     * Reads since the last minute row; stored with the row, then zeroed.
     */
    private long sampleCount;
    /**
     * Refreshed on every pass to the start of the current wall-clock minute, so a row carries the
     * minute of its last pass.
     */
    private long sampleTimeMillis;
    /**
     * Starts at 0, so the interval is huge on the first pass and a row is written at once.
     */
    private long lastMinuteMark;
    /**
     * Also starts at 0, so the first pass records an accelerometer reading.
     */
    private long lastPointTime;

    /**
     * Start time of the open clip. It also anchors the 120-second length cap and is reset when a
     * clip closes.
     */
    private long mp3StartTime;
    /**
     * True while an MP3 clip is open and receiving encoded audio.
     */
    public boolean mp3Recording;

    private VolumeHelper volumeHelper;
    private AudioRecord audioRecord;
    private AndroidLame androidLame;

    /**
     * Latest level in dB, or -2 when the microphone is not read or the level is not positive.
     */
    public static float currentVolume;

    // current accelerometer values, sampled once per second
    private float avgVolumeA;
    private float avgVolumeB;
    private float avgVolumeC;

    /**
     * One reading per second per axis, gathered over a minute; computeMaxDelta consumes and clears
     * each list when the row is written.
     */
    private List<Float> avgVolumeASamples = new ArrayList<>();
    private List<Float> avgVolumeBSamples = new ArrayList<>();
    private List<Float> avgVolumeCSamples = new ArrayList<>();

    private ScreenStateReceiver screenReceiver;

    /**
     * Reloaded from AlarmTimeStore on every tick.
     */
    private long alarmTime;
    /**
     * Set once per run from the record permission. While false, each pass sleeps one second
     * instead of reading audio.
     */
    private boolean sleepingActive = true;

    /**
     * Goes foreground at once with notification id 1001, registers the screen/power receiver and
     * starts the one-second alarm tick.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseUtil.logMessage("SleepSamplingService", "onCreate");

        Notification notification = buildDefaultNotification(getContext());
        startForegroundNotification(1001, notification);

        registerScreenReceiver();

        // Sends the first tick. Each handled tick queues the next one a second later, so this
        // single message keeps the cycle going until onDestroy removes all messages.
        if (tickHandler != null) {
            Message message = tickHandler.obtainMessage(0);
            message.sendToTarget();
        }
    }

    /**
     * Loads the sample_count preference (default 60) into AlarmConstants.maxValue and starts
     * foreground again with the running notification. It then starts sampling, which is skipped if
     * already running, and accelerometer listening.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SleepSamplingService", "vol::onStartCommand");
        AlarmConstants.maxValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("sample_count", 60);

        Notification notification = buildDefaultNotification(getContext());
        startForegroundNotification(1001, notification);

        startSamplingTasks();
        startSensorListening();
        // Cleared so that a later tick inside the alarm window starts the alarm again for this
        // session.
        alarmInFuture = false;

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * sRunning goes false first, so the sampling thread leaves its loop at its next check and
     * releases the recorder and encoder there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sRunning = false;
        SleepingFragment.isVisible = false;
        Log.i("SleepSamplingService", "vol::onDestroy, sRunning = " + sRunning);

        AccelerometerHelper.getInstance(getContext()).stopListening();
        PrefsUtils.putLong(getContext(), "key_sleeping_api_pref", 0L, true);

        FirebaseUtil.logMessage("SleepSamplingService", "onDestroy");

        unregisterScreenReceiver();

        if (tickHandler != null) {
            tickHandler.removeCallbacksAndMessages(null);
        }

        // With any repeat weekday set, the alarm time is resynced. Otherwise the alarm is marked
        // inactive.
        if (AlarmHelper.getWeekDays(getContext()).size() > 0) {
            AlarmSettingActivity.syncAlarmTime(getContext());
        } else {
            AlarmSettingActivity.setAlarmActivated(getContext(), false);
        }

        PreferenceHelper.setShowPastMark(getContext(), true);
    }

    /**
     * Body of the sampling thread. It starts recording, loops until sRunning is false, and then
     * cleans up the encoder, the last clip file and the recorder.
     */
    private Runnable samplingRunnable = new Runnable() {

        @Override
        public void run() {
            Log.i("SleepSamplingService", "vol::mRunnable, run");

            sleepingActive = SleepingActivity.hasRecordPermission(getContext());

            // A start failure is only logged. The loop still runs, and restartRecording retries
            // whenever a read returns a negative size.
            try {
                getAudioRecord().startRecording();
            } catch (Throwable e) {
                e.printStackTrace();
                Log.i("SleepSamplingService", "vol::mRunnable, run Exception = " + e);
            }

            try {
                if (recordingStateListener != null) {
                    int recordingState = getAudioRecord().getRecordingState();
                    recordingStateListener.onRecordingState(recordingState);
                    Log.i("SleepSamplingService", "vol::mRunnable, run recordingState = " + recordingState);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Log.i("SleepSamplingService", "vol::mRunnable, run Exception = " + e);
            }

            // A non-positive minimum buffer size means the audio settings are unusable, so the run
            // ends before any rows are written.
            int minBufferSize = getMinBufferSize();
            if (minBufferSize <= 0) {
                return;
            }

            // Holds minBufferSize 16-bit samples, which is also the count each read requests.
            short[] buffer = new short[minBufferSize];

            FileOutputStream mp3Stream = null;
            File mp3File = null;
            int readSize = 0;
            float volumeDb = 0;
            // Output room sized as 1.25 times the sample count plus 7200, the encoder's worst
            // case. Here the sample count is taken as minBufferSize*2; for example, 640 gives
            // 640*2*1.25+7200 = 8800 bytes.
            byte[] mp3Buffer = new byte[(int) (minBufferSize * 2 * 1.25 + 7200)];

            long mp3Duration;
            float mp3SumVolume = 0;
            long mp3SampleCount = 0;
            long mp3AvgVolume;
            long mp3ZoneStartTime;
            long mp3RelativeHours;
            long mp3Length;

            sectionId = SleepingActivity.getSectionStartId(getContext(), -1);

            try {
                QuietDetector quietDetector = new QuietDetector();
                if (volumeHelper == null) {
                    volumeHelper = new VolumeHelper(getContext());
                }
                volumeHelper.saveBaseDb(getContext(), 25f);
                int count = 0;
                // Falls back to the current time when no sleep start is stored. Clip zones and
                // hour buckets are counted from this value.
                long sleepStartTime = SleepingActivity.getSleepStartTime(getContext(), System.currentTimeMillis());

                while (sRunning) {
                    Log.i("SleepSamplingService", "vol::mRunnable, ================================================ ");

                    // Without record permission, minute rows are still written with the
                    // accelerometer data and a -2 volume.
                    if (!sleepingActive) {
                        ThreadUtil.sleepQuietly(1000);
                        currentVolume = -2;
                    } else {
                        readSize = readAudio(buffer);
                        // A size of 0 or less sums no samples; log10 of that mean is NaN or
                        // -Infinity, neither is > 0, so currentVolume becomes -2 for this pass.
                        if (readSize < 0) {
                            // A negative size is an AudioRecord error code. restartRecording waits
                            // 100 ms and restarts, and this pass continues with a -2 level.
                            restartRecording();
                        }
                        volumeDb = computeVolumeDb(buffer, readSize);
                        if (volumeDb > 0) {
                            currentVolume = volumeDb;
                        } else {
                            currentVolume = -2;
                        }
                    }

                    sampleCount++;
                    sampleTimeMillis = getMinuteStartMillis();
                    // The -2 placeholders take part in min, max and average like real readings.
                    minVolume = Math.min(minVolume, currentVolume);
                    maxVolume = Math.max(maxVolume, currentVolume);
                    avgVolume = (avgVolume + currentVolume) / 2.0f;
                    // Snapshot of the shared base level, stored with the row if one is written
                    // this pass.
                    float avgVolumeDb = VolumeHelper.baseDb;

                    // Both intervals use wall time, so rows come from the first pass at least 60 s
                    // after the last row, not exactly every minute.
                    long interval = System.currentTimeMillis() - lastMinuteMark;
                    long pointInterval = System.currentTimeMillis() - lastPointTime;

                    // The axes are read on every pass, but at most one reading per second is kept
                    // below.
                    avgVolumeA = AccelerometerHelper.getInstance(getContext()).lastX;
                    avgVolumeB = AccelerometerHelper.getInstance(getContext()).lastY;
                    avgVolumeC = AccelerometerHelper.getInstance(getContext()).lastZ;
                    SampleDbHelper SampleDbHelper = com.evdavan.model.SampleDbHelper.getInstance(getContext());

                    if (pointInterval >= 1000) {
                        lastPointTime = System.currentTimeMillis();
                        avgVolumeASamples.add(avgVolumeA);
                        avgVolumeBSamples.add(avgVolumeB);
                        avgVolumeCSamples.add(avgVolumeC);
                    }

                    if (interval >= 60 * 1000) {
                        lastMinuteMark = System.currentTimeMillis();
                        // Each axis becomes its largest jump between consecutive one-second
                        // readings. For example, 0.1, 0.5, 0.3 gives max(0.4, 0.2) = 0.4.
                        avgVolumeA = computeMaxDelta(avgVolumeASamples);
                        avgVolumeB = computeMaxDelta(avgVolumeBSamples);
                        avgVolumeC = computeMaxDelta(avgVolumeCSamples);
                        // On the first row count is 0, so 1000 is stored instead of the huge
                        // interval measured from 0.
                        long id = SampleDbHelper.insertSample(sectionId, minVolume, maxVolume, avgVolume, sampleCount, sampleTimeMillis, count == 0 ? 1000 : interval, 1, avgVolumeDb, avgVolumeA, avgVolumeB, avgVolumeC);
                        Log.i("SleepSamplingService", "INSERT::mRunnable, readCount = " + count + ", insert sample mMax = " + maxVolume);
                        // Only a row id other than -1 goes on to the base-level averaging check.
                        if (id != -1) {
                            saveAvgBaseDb(id);
                        }

                        // Because avgVolume restarts at 0, the next minute's first reading enters
                        // at half its value: a 40 gives 20.
                        minVolume = Integer.MAX_VALUE;
                        maxVolume = Integer.MIN_VALUE;
                        avgVolume = 0;
                        sampleCount = 0;
                        avgVolumeA = -1;
                        avgVolumeB = -1;
                        avgVolumeC = -1;

                        SampleDbHelper.removeOldData(getContext());
                    }

                    // record loud sounds to mp3 during the first 10 hours of sleep
                    if (sectionId != -1) {
                        // Zone is whole hours since sleep start plus one. For example, 90 minutes
                        // gives 5,400,000 / 3,600,000 = 1, so zone 2. abs counts a start time in
                        // the future the same way.
                        long abs = Math.abs(System.currentTimeMillis() - sleepStartTime);
                        long mp3RecordingZone = abs / (1000 * 60 * 60) + 1;

                        if (App.isDebug) {
                            Log.i("SleepSamplingService", "MP3:: SoundPlayerService.isPlaying = " + SoundPlayerService.isPlaying());
                            Log.i("SleepSamplingService", "MP3:: AlarmForegroundService.isPlaying = " + AlarmForegroundService.isPlayerStarted);
                            Log.i("SleepSamplingService", "MP3:: mp3RecordingZone = " + mp3RecordingZone);
                        }

                        // No clip is started or continued while app sound or the alarm plays, or
                        // after the tenth hour. An open clip is closed and discarded here.
                        if (SoundPlayerService.isPlaying() || (AlarmForegroundService.isPlayerStarted || mp3RecordingZone > 10)) {
                            if (mp3Recording) {
                                mp3Recording = false;
                                SleepingFragment.isVisible = false;
                                // Frames still held by the encoder are written into this clip
                                // before its file is deleted.
                                flushEncoder(mp3Buffer, mp3Stream);
                                closeStream(mp3Stream);
                                mp3Stream = null;
                                if (mp3File != null) {
                                    mp3File.delete();
                                    mp3File = null;
                                }
                            }
                        } else {
                            // The 35 dB threshold is a mean square of 10^3.5, about 3162 (an RMS
                            // of about 56). volumeDb keeps its initial 0 when the microphone is
                            // not read, so no clip opens then, and a NaN level never passes.
                            boolean careVoiceAction = volumeDb >= 35.0f;

                            if (!mp3Recording && careVoiceAction) {
                                mp3Recording = true;
                                mp3StartTime = System.currentTimeMillis();
                                SleepingFragment.isVisible = true;

                                // The file path comes from the clip's start time. If
                                // createMp3Stream returns null, writes for this clip are skipped
                                // by writeMp3.
                                String mp3Path = Mp3Helper.buildMp3Uri(getContext(), mp3StartTime);
                                mp3File = createFile(mp3Path);

                                mp3Stream = createMp3Stream(mp3File);
                                mp3SumVolume = 0;
                                mp3SampleCount = 0;
                            }

                            boolean startEncode = mp3Recording;
                            if (startEncode) {
                                // Only positive read sizes are encoded. The clip's average counts
                                // only reads that produced encoded bytes.
                                if (readSize > 0) {
                                    int encodeSize = encodeMp3(buffer, readSize, mp3Buffer);
                                    if (encodeSize > 0) {
                                        writeMp3(mp3Stream, mp3Buffer, encodeSize);
                                        mp3SumVolume += volumeDb;
                                        mp3SampleCount++;
                                    }
                                }

                                mp3Length = System.currentTimeMillis() - mp3StartTime;
                                // The clip closes when the service is stopping, app sound or the
                                // alarm plays, it runs longer than 120 s, or the level has stayed
                                // under 35 dB for more than 5 s. The || chain short-circuits, so
                                // the quiet check is not called when an earlier condition already
                                // holds.
                                boolean safeToStopEncode = mp3Recording && (!sRunning || SoundPlayerService.isPlaying() || AlarmForegroundService.isPlayerStarted || mp3Length > 120000L || quietDetector.isLongTimeQuiet2(volumeDb, 35.0f, 5000L));
                                if (safeToStopEncode) {
                                    // Starts the next clip's quiet tally from zero. The
                                    // clip-opening pass is loud, so its first check after a gap
                                    // clears the tally anyway.
                                    quietDetector.reset();
                                    mp3Recording = false;
                                    // The clip's own start is kept for the database row and hour
                                    // bucket before mp3StartTime is overwritten.
                                    mp3ZoneStartTime = mp3StartTime;
                                    mp3StartTime = System.currentTimeMillis();
                                    SleepingFragment.isVisible = false;

                                    if (mp3Stream != null) {
                                        flushEncoder(mp3Buffer, mp3Stream);
                                        closeStream(mp3Stream);
                                    }

                                    if (mp3File != null) {
                                        // Prefers the encoded file's reported length in ms and
                                        // falls back to wall-clock length when metadata cannot be
                                        // read.
                                        mp3Duration = readMp3Duration(mp3File);
                                        if (mp3Duration == -1) {
                                            mp3Duration = mp3Length;
                                        }
                                        Log.i("SleepSamplingService", "MP3::mp3Duration = " + mp3Duration);

                                        if (mp3SampleCount > 0) {
                                            // Truncated mean dB of the encoded reads. For example,
                                            // readings of 36.2 and 40.1 give 38.15, stored as 38.
                                            mp3AvgVolume = (long) (mp3SumVolume / mp3SampleCount);
                                        } else {
                                            mp3AvgVolume = 0;
                                        }

                                        Log.i("SleepSamplingService", "MP3::MAP::mp3AvgVolume = " + mp3AvgVolume);
                                        // Same hour bucket formula as the recording zone, applied
                                        // to the clip's start.
                                        mp3RelativeHours = Math.abs(mp3ZoneStartTime - sleepStartTime) / (1000 * 60 * 60) + 1;

                                        Mp3DbHelper helper = Mp3DbHelper.get(getContext());
                                        helper.insertMp3(sectionId, mp3File.getName(), mp3File.length(), mp3ZoneStartTime, mp3Duration, mp3AvgVolume, mp3RelativeHours, false);

                                        // Reloads the section's clips grouped by hour so each hour
                                        // can be trimmed, including the clip just inserted.
                                        HashMap<Long, List<Mp3Record>> sectionMap = helper.queryMp3Map(helper.queryMp3Ids(sectionId, false), false);
                                        for (Long hourKey : sectionMap.keySet()) {
                                            List<Mp3Record> mp3s = sectionMap.get(hourKey);
                                            if (mp3s != null) {
                                                // Walks backwards so removing an entry does not
                                                // shift indices not yet visited. Which clips survive
                                                // depends on the order queryMp3Map returns.
                                                for (int i = mp3s.size() - 1; i >= 0; i--) {
                                                    int maxSize;
                                                    // Clips kept per hour: hours up to 2 keep 1, 3–5
                                                    // keep 2, 6–9 keep 1, later hours keep none. For
                                                    // example, hour 4 with three clips drops index 2,
                                                    // and any clip under 5 s is dropped regardless.
                                                    if (hourKey <= 2) {
                                                        maxSize = 1;
                                                    } else if (hourKey <= 5) {
                                                        maxSize = 2;
                                                    } else if (hourKey <= 9) {
                                                        maxSize = 1;
                                                    } else {
                                                        maxSize = 0;
                                                    }
                                                    Mp3Record mp3Record = mp3s.get(i);
                                                    boolean delete = i >= maxSize || mp3Record.duration < 5 * 1000;
                                                    // The file is removed only after its database row is
                                                    // deleted, so a failed row delete leaves both in
                                                    // place.
                                                    if (delete && helper.deleteMp3(mp3Record.id)) {
                                                        mp3s.remove(mp3Record);
                                                        boolean des = new File(mp3Record.getMp3Path(getContext())).delete();
                                                        Log.i("SleepSamplingService", "MP3::MAP::fileDeleted = " + des + ", " + mp3Record.fileName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Counts up to AlarmConstants.stepValue and stops early only if sRunning is
                    // cleared. It adds no waiting itself, so the pace of passes comes from the
                    // blocking read or the one-second sleep.
                    int start2 = 0;
                    while (start2 < AlarmConstants.stepValue) {
                        if (!sRunning) {
                            Log.i("SleepSamplingService", "vol::mRunnable, break threadPool=" + Thread.currentThread().hashCode());
                            break;
                        }
                        start2 += 1;
                    }
                    // Only used to recognise the first minute row.
                    count += 1;
                }
            } catch (Throwable e) {
                FirebaseUtil.recordException2(e);
            }

            // Writes the encoder's remaining frames to the last stream before the section's clip
            // check.
            try {
                if (getAndroidLame() != null) {
                    int flushResult = getAndroidLame().flush(mp3Buffer);
                    if (flushResult > 0) {
                        writeMp3(mp3Stream, mp3Buffer, flushResult);
                    }
                }

                deleteOverTimeMp3();

                // A clip that was open when the loop ended has no database row, so its file is
                // deleted here.
                if (mp3File != null) {
                    List dbMp3s = Mp3DbHelper.get(getContext()).existMp3FileName(mp3File.getName());
                    LogUtil.logVerbose("SleepSamplingService", "MP3::MAP::exist = " + dbMp3s.size() + ", " + mp3File.getName());
                    if (dbMp3s.size() == 0) {
                        mp3File.delete();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Runs even if cleanup failed, so the stream, recorder and encoder are always
                // closed.
                IoUtil.closeQuietly(mp3Stream);
                releaseAudioRecord();
                if (androidLame != null) {
                    androidLame.close();
                }
            }
        }
    };

    /**
     * Reads the section mark for the current sectionId and calls the repository's hasMp3s only
     * when the mark is not -1. Any error is only printed.
     */
    private void deleteOverTimeMp3() {
        try {
            SampleDbHelper sampleDbHelper = com.evdavan.model.SampleDbHelper.getInstance(getContext());
            long sectionMark = sampleDbHelper.querySectionMark(sectionId);
            if (sectionMark != -1) {
                SleepRepositoryFactory.getInstance().hasMp3s(sectionId);
            }
            Log.i("SleepSamplingService", "MP3::MAP::deleteOverTimeMp3, sectionStartMark  = " + sectionMark);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Cancels the notification with tag "SleepSamplingService" and id 1001 and logs the cancel.
     */
    public static void cancelNotification(Context context) {
        getNotificationManager(context).cancel("SleepSamplingService", 1001);
        FirebaseUtil.logMessage("SleepSamplingService", "cancelNotification, tag  = SleepSamplingService");
    }

    public static Notification buildDefaultNotification(Context context) {
        return buildNotificationFromResources(context, R.string.app_name, R.string.notifier_running);
    }

    public static Notification buildNotificationFromResources(Context context, int titleRes, int messageRes) {
        return buildNotification(context, context.getResources().getString(titleRes), context.getResources().getString(messageRes));
    }

    /**
     * On Android O and later, first creates the "service" channel at default importance with no
     * sound and public lock-screen visibility. Repeating the creation with the same id is allowed.
     * Tapping the notification opens NotifierRouterActivity.
     */
    public static Notification buildNotification(Context context, String title, String message) {
        String id = "service";
        Log.i("SleepSamplingService", "NT::buildNotification, id = " + id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = "sampling service";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, channelDescription, importance);
            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), id);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NotifierRouterActivity.class), 0));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo));
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.notifier_small_icon);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the application context, not the service itself, for all helper and singleton calls
     * in this class.
     */
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Returns the largest absolute difference between neighbours, or 0.0001 when there are fewer
     * than two readings. In that case the list is left uncleared and carries into the next minute.
     */
    private float computeMaxDelta(List<Float> samples) {
        if (samples == null || samples.size() < 2) return 0.0001f;
        float maxDelta = 0;
        for (int i = 0; i < samples.size(); i++) {
            if (i > 0) {
                maxDelta = Math.max(maxDelta, Math.abs(samples.get(i) - samples.get(i - 1)));
            }
        }
        samples.clear();
        return maxDelta;
    }

    /**
     * The sRunning guard means only the first start submits the runnable. Later onStartCommand
     * calls just refresh the notification and preference.
     */
    private void startSampling() {
        Log.i("SleepSamplingService", "vol::startSample, sRunning=" + sRunning);
        if (sRunning) {
            return;
        }

        sRunning = true;
        try {
            ThreadPoolUtil.getThreadPool("SamplingService_ThreadPool", 1).execute(samplingRunnable);
        } catch (Exception e) {
            Log.d("SleepSamplingService", "vol::mRunnable, Exception threadPool=" + e);
            e.printStackTrace();
        }
    }

    /**
     * Records "aud" or "acc" as an analytics user property, depending on whether RECORD_AUDIO is
     * granted.
     */
    private void saveDataSource() {
        try {
            if (PermissionBaseFragment.hasPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
                FirebaseUtil.setUserProperty(getContext(), "data_src", "aud");
            } else {
                FirebaseUtil.setUserProperty(getContext(), "data_src", "acc");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startSensorListening() {
        AccelerometerHelper.getInstance(getContext()).startListening();
    }

    private void startSamplingTasks() {
        startSampling();
        saveDataSource();
    }

    /**
     * Acts only when the row lands in minute 10 of hours 1 to 4 local time. It then averages
     * samples over the row id range from id-10 to id, even though the variable is named
     * startMillis, and passes the result to averageBaseDb.
     */
    private void saveAvgBaseDb(long id) {
        Log.i("SleepSamplingService", "vol::mRunnable, avgBaseDb");
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        Log.i("SleepSamplingService", "vol::mRunnable, avgBaseDb, hour:minute, base_db = " + hour + ":" + minute + ", " + VolumeHelper.baseDb);
        if ((hour == 1 && minute == 10) || (hour == 2 && minute == 10) || (hour == 3 && minute == 10) || (hour == 4 && minute == 10)) {
            long startMillis = id - 10;
            SampleDbHelper SampleDbHelper = com.evdavan.model.SampleDbHelper.getInstance(getContext());
            float avgBaseDb = SampleDbHelper.querySamplesAvg(sectionId, startMillis, id, VolumeHelper.baseDb);

            if (volumeHelper == null) {
                volumeHelper = new VolumeHelper(getContext());
            }
            volumeHelper.averageBaseDb(getContext(), avgBaseDb);
        }
    }

    /**
     * Returns -1 if read throws. A read of 0 is retried once after 100 ms, and a second 0 is
     * returned as is.
     */
    private int readAudio(short[] buffer) {
        int readSize = -1;
        try {
            readSize = getAudioRecord().read(buffer, 0, getMinBufferSize());
        } catch (Exception e) {
        }
        if (readSize == 0) {
            try {
                Thread.sleep(100);
                readSize = getAudioRecord().read(buffer, 0, getMinBufferSize());
            } catch (Exception e) {
            }
        }
        return readSize;
    }

    /**
     * Returns null only if the File constructor throws.
     */
    private File createFile(String mp3Path) {
        File mp3File = null;
        try {
            mp3File = new File(mp3Path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mp3File;
    }

    /**
     * Opens the file for writing, creating or truncating it. It returns null on failure, and
     * writeMp3 then skips every write.
     */
    private FileOutputStream createMp3Stream(File mp3File) {
        FileOutputStream mp3Stream = null;
        try {
            mp3Stream = new FileOutputStream(mp3File);
            Log.i("SleepSamplingService", "MP3::safeCreateStream, res = " + mp3Stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mp3Stream;
    }

    /**
     * Duration metadata is a millisecond string. A missing value makes parseLong throw, so every
     * failure path returns -1, and the retriever is released in all cases.
     */
    private long readMp3Duration(File mp3File) {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(mp3File.getAbsolutePath());
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(duration);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Passes the mono buffer as both left and right input. It returns the number of MP3 bytes
     * produced, or 0 when there is no encoder or encoding fails.
     */
    private int encodeMp3(short[] buffer, int readSize, byte[] mp3Buffer) {
        int encodeSize = 0;
        try {
            if (getAndroidLame() != null) {
                encodeSize = getAndroidLame().encode(buffer, buffer, readSize, mp3Buffer);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return encodeSize;
    }

    /**
     * A null stream is ignored, and write errors are only logged.
     */
    private void writeMp3(FileOutputStream mp3Stream, byte[] mp3Buffer, int encodeSize) {
        if (mp3Stream != null) {
            try {
                mp3Stream.write(mp3Buffer, 0, encodeSize);
            } catch (Exception e) {
                Log.d("SleepSamplingService", "vol::safeWriteMp3, Exception = " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes any frames still buffered in the shared encoder. A missing encoder or a failure
     * writes nothing.
     */
    private void flushEncoder(byte[] mp3Buffer, FileOutputStream mp3Stream) {
        Log.i("SleepSamplingService", "MP3::safeFlushMp3 ");
        try {
            int encodeSize;
            if (getAndroidLame() != null) {
                encodeSize = getAndroidLame().flush(mp3Buffer);
                if (encodeSize > 0) {
                    writeMp3(mp3Stream, mp3Buffer, encodeSize);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes, then closes the stream in finally even if the flush fails.
     */
    private void closeStream(FileOutputStream mp3Stream) {
        Log.i("SleepSamplingService", "MP3::FILE::safeFlushStream ");
        try {
            if (mp3Stream != null) {
                mp3Stream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(mp3Stream);
        }
    }

    /**
     * Created with the no-argument Handler, so it runs on the looper of the thread that constructs
     * the service. The next tick is queued before checkAlarm runs, so a slow or failing check does
     * not stop the cycle.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message message = obtainMessage(0);
            sendMessageDelayed(message, 1000);
            checkAlarm();
        }
    };

    /**
     * The window runs from alarmTime minus the wake-up phase to alarmTime plus 10 minutes. For
     * example, a 7:00 alarm with a 30-minute phase is live from 6:30 to 7:10. Nothing happens
     * unless the alarm is activated.
     */
    private void checkAlarm() {
        try {
            alarmTime = AlarmTimeStore.loadTimeMillis(getContext());
            long now = System.currentTimeMillis();

            long sectionStart;
            long sectionEnd;

            long mAlarmDuration = AlarmPhaseActivity.getPhaseDurationMillis(getContext());
            sectionStart = alarmTime - mAlarmDuration;
            sectionEnd = alarmTime + 10 * 60 * 1000;

            boolean alarmActivated = AlarmSettingActivity.isAlarmActivated(getContext());

            if (alarmActivated && now > sectionStart) {
                if (now > sectionEnd) {
                    // The stop path runs only once, on the first tick after the window if this
                    // session started the alarm.
                    if (alarmInFuture) {
                        alarmInFuture = false;
                        LogUtil.logVerbose("SleepSamplingService", "VLM::3::inFuture = " + alarmInFuture);

                        AlarmPlayer.getInstance(getContext()).stop();
                        AlarmPlayer.getInstance(getContext()).onIdle();

                        FirebaseUtil.logMessage("SleepSamplingService", "ALARM::onStartCommand, cancelNotification");
                        Notification notification = buildNotificationFromResources(getContext(), R.string.app_name, R.string.notifier_running);
                        startForegroundNotification(1001, notification);
                    }
                } else {
                    // The first tick inside the window shows the alarm screen, starts the player,
                    // records the trigger time and switches the notification text. With a phase
                    // set, it starts the volume at 0.
                    if (!alarmInFuture) {
                        alarmInFuture = true;
                        LogUtil.logVerbose("SleepSamplingService", "VLM::2::inFuture = " + alarmInFuture);

                        AlarmForegroundService.showAlarmActivity(getContext());
                        AlarmForegroundService.startPlayer(getContext());
                        PreferenceHelper.putAlarmTriggerTime(getContext(), alarmTime);

                        Notification notification = buildNotificationFromResources(getContext(), R.string.app_name, R.string.alarm_setting_alarm_is_running);
                        startForegroundNotification(1001, notification);

                        boolean b = AlarmPhaseActivity.getPhaseDurationMillis(getContext()) > 0;
                        if (b) {
                            AlarmPlayer.getInstance(getContext()).setVolumePercent(0);
                        }
                    }

                    // raise the alarm volume step by step during the wake-up phase
                    boolean b = AlarmPhaseActivity.getPhaseDurationMillis(getContext()) > 0;
                    // With a phase set, changeVolume(1) is called on every one-second tick in the
                    // window. onProgress gets 2147483647, Integer.MAX_VALUE, only on the tick
                    // where the volume first reaches 100.
                    if (b) {
                        int oldVolume = AlarmPlayer.getInstance(getContext()).getVolumePercent();
                        AlarmPlayer.getInstance(getContext()).changeVolume(1);
                        int newVolume = AlarmPlayer.getInstance(getContext()).getVolumePercent();

                        if (newVolume == 100 && newVolume > oldVolume) {
                            AlarmPlayer.getInstance(getContext()).onProgress(2147483647L);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain holder of a start, end and duration in milliseconds. Nothing checks that the duration
     * matches the other two.
     */
    public static class TimeRange {
        public long startMillis;
        public long endMillis;
        public long durationMillis;

        public TimeRange(long startMillis, long endMillis, long durationMillis) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.durationMillis = durationMillis;
        }
    }

    /**
     * Listens for screen on/off, power connect/disconnect and battery changes from onCreate until
     * onDestroy.
     */
    private void registerScreenReceiver() {
        IntentFilter fl = new IntentFilter();
        fl.addAction(Intent.ACTION_SCREEN_ON);
        fl.addAction(Intent.ACTION_SCREEN_OFF);
        fl.addAction(Intent.ACTION_POWER_CONNECTED);
        fl.addAction(Intent.ACTION_POWER_DISCONNECTED);
        fl.addAction(Intent.ACTION_BATTERY_CHANGED);

        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, fl);
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Every call uses id 1001, so each call replaces the shown notification. Failures are only
     * printed.
     */
    public void startForegroundNotification(int id, Notification notification) {
        try {
            startForeground(id, notification);
            FirebaseUtil.logMessage("SleepSamplingService", "startForegroundFullOs");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the recorder lazily: microphone, 8000 Hz, mono, 16-bit PCM, 2048-byte buffer. After
     * releaseAudioRecord nulls it, the next call builds a new one.
     */
    private AudioRecord getAudioRecord() {
        if (audioRecord == null) {
            Log.i("SleepSamplingService", "getAudioRecord { ANR");
            int bufferSize = bufferScale * sampleSize;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            Log.i("SleepSamplingService", "getAudioRecord } ANR");
        }
        return audioRecord;
    }

    private static int getMinBufferSize() {
        if (minBufferSizeCache == null) {
            Log.i("SleepSamplingService", "BUFFER_SIZE { ANR");
            int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
            // The same 8000 Hz mono 16-bit settings as the recorder, so reads of this many samples
            // match its format.
            minBufferSizeCache = AudioRecord.getMinBufferSize(8000, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
            Log.i("SleepSamplingService", "BUFFER_SIZE } ANR");
        }
        return minBufferSizeCache;
    }

    /**
     * Builds the encoder lazily for 8 kHz input and output at 32 kbps. If building throws, it
     * returns null and callers skip encoding.
     */
    private AndroidLame getAndroidLame() {
        try {
            if (androidLame == null) {
                Log.i("SleepSamplingService", "getAndroidLame { ANR");
                LameBuilder lameBuilder = new LameBuilder();
                lameBuilder.setInSampleRate(8000);
                lameBuilder.setOutChannels(16);
                lameBuilder.setOutBitrate(32);
                lameBuilder.setOutSampleRate(8000);
                androidLame = lameBuilder.build();
                Log.i("SleepSamplingService", "getAndroidLame } ANR");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return androidLame;
    }

    /**
     * Goes through getAudioRecord, so a null recorder is first created and then stopped and
     * released. The field is cleared only when both calls succeed.
     */
    private void releaseAudioRecord() {
        try {
            if (getAudioRecord() != null) {
                getAudioRecord().stop();
                getAudioRecord().release();
                audioRecord = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates the current time to its minute. For example, 02:37:45.120 becomes 02:37:00.000.
     */
    private long getMinuteStartMillis() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Waits 100 ms, then calls startRecording again on the same recorder. Errors are only printed.
     */
    private void restartRecording() {
        try {
            Thread.sleep(100);
            getAudioRecord().startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 10·log10 of the mean squared sample. Samples all at 100 give a mean of 10000, which
     * is 40 dB, while silence gives log10(0) = -Infinity. Each square fits in an int (32768² =
     * 1,073,741,824), and the sum is a long.
     */
    private float computeVolumeDb(short[] buffer, int readSize) {
        long v = 0;
        for (int i = 0; i < readSize; i++) {
            v += buffer[i] * buffer[i];
        }
        double mean = v / (double) readSize;
        return (float) (10 * Math.log10(mean));
    }

    /**
     * Tracks how long the level has stayed under a threshold, judging at most once per second, for
     * closing MP3 clips after sustained quiet.
     */
    private class QuietDetector {
        private long lastCheckTime;
        private long mAccTime;

        public QuietDetector() {
            lastCheckTime = System.currentTimeMillis();
        }

        /**
         * Returns true once the volume has stayed below the threshold for longer than longTime.
         */
        public boolean isLongTimeQuiet2(float volume, float threshold, long longTime) {
            // A call less than a second after the last judged check returns false without looking
            // at the volume. When a check is judged, the whole gap is credited as quiet if this
            // one reading is under the threshold, and a loud reading clears the tally.
            long current = System.currentTimeMillis();
            long interval = current - lastCheckTime;
            if (interval > 1000) {
                lastCheckTime = System.currentTimeMillis();
                Log.i("SleepSamplingService", "isLongTimeQuiet, volume < quiet = " + volume + " < " + threshold);
                if (volume < threshold) {
                    mAccTime += interval;
                    Log.i("SleepSamplingService", "isLongTimeQuiet, mAccTime > longTime = " + mAccTime + " > " + longTime);
                    boolean res = mAccTime > longTime;
                    Log.i("SleepSamplingService", String.format("MP3::isLongTimeQuiet(小于%s, 累计%ss) = 判定结果 / 当前音量 / 累计时长 = " + res + " / " + volume + " / " + (mAccTime / 1000) + "s", threshold, longTime / (1000)));
                    return res;
                } else {
                    mAccTime = 0;
                    Log.i("SleepSamplingService", String.format("MP3::isLongTimeQuiet(小于%s, 累计%ss) = 判定结果 / 当前音量 / 累计时长 = " + false + " / " + volume + " / " + (mAccTime / 1000) + "s", threshold, longTime / (1000)));
                }
            }
            return false;
        }

        /**
         * Restarts the gap timer and clears the quiet tally.
         */
        public void reset() {
            lastCheckTime = System.currentTimeMillis();
            mAccTime = 0;
        }
    }

    /**
     * Receives the AudioRecord recording state, such as RECORDSTATE_RECORDING or
     * RECORDSTATE_STOPPED, once per sampling run.
     */
    public interface RecordingStateListener {
        void onRecordingState(int state);
    }
}

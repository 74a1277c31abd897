/*
 * Plays a sound for a requested length as a started service and shares its playback state through
 * static fields. onStartCommand reads the length from the intent and picks the current sound
 * source. If playback is paused on the same sound it resumes; otherwise it plays from the start.
 * It then submits a loop that adds 1000 to playedLength each second and stops playback once the
 * count reaches soundLength. Status changes and ticks are posted on the default EventBus as
 * StatusEvent or ProgressEvent, status events only while the sound source has a file name, and
 * stopService ends both the loop and the audio through onDestroy.
 */
package com.evdavan.control.play;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import app.audio.AudioPlayManager;
import app.threadpool.ThreadPoolUtil;
import app.task.ThreadUtil;

import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.evdavan.aio.App;
import com.evdavan.aio.df_sound.SoundUtils;

import org.greenrobot.eventbus.EventBus;

public class SoundPlayerService extends Service {

    /**
     * Guard for the timing loop; clearing it from pause, onDestroy or a failed playSound ends the
     * loop at its next check, up to one 1000 ms sleep later.
     */
    public static volatile boolean timerActive;

    /**
     * soundLength is the requested total and playedLength the count so far, in the units the loop
     * adds 1000 to per second; playedLength keeps its value across a pause, so a resume continues
     * the count.
     */
    public static long soundLength, playedLength;


    public static PlayerStatus status = PlayerStatus.Stopped;

    private String soundFilePath;

    public static boolean playOnStart = false;

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Context getAppContext() {
        return getApplicationContext();
    }


    public static PlayerStatus getStatus() {
        return status;
    }


    public static boolean isPlaying() {
        return getStatus() == PlayerStatus.Playing;
    }

    /**
     * Stops the timing loop and pauses audio but leaves playedLength untouched, so the next start
     * on the same sound resumes instead of restarting.
     */
    public static void pause(Context context) {
        Log.i("SoundPlayerService", "STATUS::pause");
        timerActive = false;
        AudioPlayManager.getInstance().pause();
        setStatus(PlayerStatus.Paused);
        MusicsModel sound = SoundUtils.getSoundSource();
        if (sound != null && !TextUtils.isEmpty(sound.getFileName())) {
            EventBus eventBus = EventBus.getDefault();
            eventBus.post(new StatusEvent(sound.getMusicId(), status));
        }

    }


    private void resume(Context context) {
        Log.i("SoundPlayerService", "AVC::playAfterPaused");
        AudioPlayManager.getInstance().startPlayback();
        setStatus(PlayerStatus.Playing);
        MusicsModel sound = SoundUtils.getSoundSource();
        if (sound != null && !TextUtils.isEmpty(sound.getFileName())) {
            EventBus eventBus = EventBus.getDefault();
            eventBus.post(new StatusEvent(sound.getMusicId(), status));
        }
    }

    private void playSound(Context context) {
        try {
            Log.i("SoundPlayerService", "AVC::STATUS::playSound, mSoundFilePath = " + soundFilePath);
            AudioPlayManager.getInstance().playAudio(soundFilePath);
            setStatus(PlayerStatus.Playing);
            MusicsModel sound = SoundUtils.getSoundSource();
            if (sound != null && !TextUtils.isEmpty(sound.getFileName())) {
                EventBus eventBus = EventBus.getDefault();
                eventBus.post(new StatusEvent(sound.getMusicId(), status));
            }
        } catch (Exception e) {
            e.printStackTrace();
            timerActive = false;
        }
    }


    /**
     * Playing drops pending messages on the shared player handler and sends a fresh message 0;
     * Paused and Stopped only drop them. With no handler, only the field changes.
     */
    public static void setStatus(PlayerStatus status) {
        SoundPlayerService.status = status;
        Handler handler = App.getPlayerHandler();
        if (handler != null) {
            if (status == PlayerStatus.Playing) {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(0);
            } else if (status == PlayerStatus.Paused || status == PlayerStatus.Stopped) {
                handler.removeCallbacksAndMessages(null);
            }
        }

    }

    /**
     * The length travels as an intent extra; a value of 0 or less makes onStartCommand return
     * without playing.
     */
    public static void startService(Context context, long l) {
        Log.i("SoundPlayerService", "AVC::STATUS::startService");
        try {
            Intent intent = new Intent(context, SoundPlayerService.class);
            intent.putExtra("extra_sound_length", l);
            context.startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void stopService(Context context) {
        Log.i("SoundPlayerService", "STATUS::stop");
        try {
            context.stopService(new Intent(context, SoundPlayerService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SoundPlayerService", "onDestroy");
        timerActive = false;
        AudioPlayManager.getInstance().stopAudio();
        setStatus(PlayerStatus.Stopped);
        Log.i("SoundPlayerService", "STATUS::onDestroy, sCurrentStatus = " + status);
        MusicsModel sound = SoundUtils.getSoundSource();
        if (sound != null && !TextUtils.isEmpty(sound.getFileName())) {
            EventBus eventBus = EventBus.getDefault();
            eventBus.post(new StatusEvent(sound.getMusicId(), status));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries no length, so nothing is started.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A missing extra reads as -1 and is rejected by the check below.
        soundLength = intent.getLongExtra("extra_sound_length", -1);

        Log.i("SoundPlayerService", "PL::onStartCommand, mSoundLength = " + soundLength);

        if (soundLength <= 0) {
            return super.onStartCommand(intent, flags, startId);
        }

        MusicsModel sound = SoundUtils.getSoundSource();

        if (sound == null || TextUtils.isEmpty(sound.getFileName())) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A sound with no URL falls back to a fixed default file.
        if (TextUtils.isEmpty(sound.fileUrl)) {
            sound.fileUrl = "https://cdn.example/Sweet_dreams.mp3";
        }
        soundFilePath = sound.fileUrl;

        Log.i("SoundPlayerService", "AVC::STATUS::onStartCommand, mSoundFilePath = " + sound.fileUrl);

        timerActive = true;

        Log.i("SoundPlayerService", "AVC::STATUS::onStartCommand, mPlayedLength = " + playedLength);

        // Resumes only when paused on the same sound; in any other case the count resets to 0 and
        // the sound plays from the start.
        if (status == PlayerStatus.Paused && SoundUtils.isSameSound(getAppContext())) {
            Log.i("SoundPlayerService", "AVC::STATUS::onStartCommand, playAfterPaused ");
            resume(getAppContext());
        } else {
            Log.i("SoundPlayerService", "AVC::STATUS::onStartCommand, playSound ");
            playedLength = 0;
            playSound(getAppContext());
        }

        // Counts played time once per second and stops playback when the requested length is reached
        Runnable task = () -> {

            // With soundLength 3000, the loop posts progress 1000, 2000 and 3000 about a second
            // apart. It then finds 3000 - 3000 = 0, stops the audio, sets Stopped and posts a
            // StatusEvent.
            while (timerActive) {
                Log.i("SoundPlayerService", "PL::onStartCommand, mPlayedLength / mSoundLength = " + playedLength + " / " + soundLength);

                // Because the test is <= 0, a length that is not a multiple of 1000 stops on the
                // first check at or past it: 2500 stops once playedLength has reached 3000.
                if (soundLength - playedLength <= 0) {
                    timerActive = false;
                    AudioPlayManager.getInstance().stopAudio();
                    setStatus(PlayerStatus.Stopped);
                    Log.e("SoundPlayerService", "onStartCommand: Time is up, stop player !!!");
                    MusicsModel tSound = SoundUtils.getSoundSource();
                    if (tSound != null && !TextUtils.isEmpty(tSound.getFileName())) {
                        EventBus eventBus = EventBus.getDefault();
                        eventBus.post(new StatusEvent(tSound.getMusicId(), status));
                    }
                    return;
                }

                playedLength += 1000L;

                MusicsModel sound1 = SoundUtils.getSoundSource();

                if (sound1 != null && !TextUtils.isEmpty(sound1.getFileName())) {
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(new ProgressEvent(playedLength, soundLength));
                }

                ThreadUtil.sleepQuietly(1000L);

            }
        };

        // The loop runs off the main thread through the pool's single-thread executor, keyed by
        // the extra's name.
        ThreadPoolUtil.executeSingleThread("extra_sound_length", task);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stopped is the initial value of the shared status.
     */
    public enum PlayerStatus {
        Stopped,
        Playing,
        Paused
    }

    /**
     * Carries one tick's count and the requested total to EventBus subscribers.
     */
    public static class ProgressEvent {

        public ProgressEvent(long playedLength, long soundLength) {
            this.playedLength = playedLength;
            this.soundLength = soundLength;
        }

        public long playedLength;

        public long soundLength;
    }

    public static class ToggleEvent {
        public ToggleEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean enabled;
    }

    public static class StatusEvent {

        public StatusEvent(long musicId, PlayerStatus status) {
            this.musicId = musicId;
            this.status = status;
        }

        public long musicId = -1;
        public PlayerStatus status = PlayerStatus.Stopped;


        /**
         * Only the status is printed; musicId is left out.
         */
        @Override
        public String toString() {
            return "StatusEvent{" +
                    "mStatus=" + status +
                    '}';
        }
    }

    public interface StatusListener {
        void onStatusChanged(PlayerStatus status);
    }

    public interface ProgressListener {
        void onProgress(int mPlayedLength, int mSoundLength);
    }


}

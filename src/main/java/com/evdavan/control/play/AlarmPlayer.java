/*
 * Wraps a MediaPlayer on the alarm audio stream and the device vibrator for alarm playback, and
 * keeps the alarm volume as a 0 to 100 percentage mapped onto the stream's volume steps. One
 * instance is shared through getInstance. The constructor reads the stream's maximum volume and
 * sets the percentage to 50 without applying it. playFile replaces the player with a new looping
 * one, stop halts it but keeps it, and release frees it. play hands sound start-up to
 * AlarmForegroundService and vibrates alongside it, and stopVibrate cancels the vibration.
 */
package com.evdavan.control.play;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.evdavan.control.alarm.AlarmForegroundService;

import app.math.MathUtil;

public class AlarmPlayer {

    private final Context context;
    /**
     * Created lazily by getMediaPlayer and replaced by a fresh instance on each playFile call.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Number of volume steps of the alarm stream, read once at construction; it stays 0 if that
     * lookup throws, which makes every applied volume 0.
     */
    private int maxVolume;
    private int volumePercent;

    private static AlarmPlayer instance;

    public AlarmPlayer(Context context) {
        this.context = context;
        initVolume(context);
    }

    /**
     * The context passed on the first call is kept for the instance's lifetime; contexts passed on
     * later calls are ignored.
     */
    public static AlarmPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmPlayer(context);
        }
        return instance;
    }

    private int getMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            Log.i("AlarmPlayer", "getMediaPlayer { ANR");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            Log.i("AlarmPlayer", "getMediaPlayer } ANR");
        }
        return mediaPlayer;
    }

    private void initVolume(Context context) {
        try {
            maxVolume = getMaxVolume(context);
            // The starting percentage is only stored here; the stream volume changes only once
            // setVolumePercent or changeVolume runs.
            volumePercent = 50;
            Log.i("AlarmPlayer", "VLM::initVolume, mMaxAlarmVolume = " + maxVolume);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void applyStreamVolume(final int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
    }

    public void changeVolume(int step) {
        try {
            // Relative change on top of the stored percentage; clamping happens in
            // setVolumePercent, so 95 plus a step of 10 ends at 100.
            int volumePercent = getVolumePercent() + step;
            setVolumePercent(volumePercent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void release() {
        try {
            if (getMediaPlayer() != null) {
                getMediaPlayer().release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public int getVolumePercent() {
        return volumePercent;
    }

    public void playFile(String fileUri) {
        Log.i("AlarmPlayer", "playFile, fileUri = " + fileUri);
        try {
            try {
                // The previous player is stopped and released before a new one is built, so the
                // old sound does not keep playing; a failing stop is swallowed so release is still
                // attempted.
                getMediaPlayer().stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            getMediaPlayer().release();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i("AlarmPlayer", "playFile, Throwable 1 = " + e);
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setDataSource(fileUri);
            try {
                // A failed prepare is only printed; setLooping and start are still tried, and any
                // error they raise lands in the outer catch.
                getMediaPlayer().prepare();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            getMediaPlayer().setLooping(true);
            getMediaPlayer().start();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i("AlarmPlayer", "playFile, Throwable 2 = " + e);
        }
    }

    public void setVolumePercent(int i) {
        try {
            // Input is clamped first, then scaled with integer division: with 7 steps, 50 gives
            // 350 / 100 = 3, and 130 is clamped to 100 and gives 7.
            this.volumePercent = MathUtil.clampInt(i, 0, 100);
            // Map the percentage onto the alarm stream's volume range
            applyStreamVolume((maxVolume * this.volumePercent) / 100);
            Log.i("AlarmPlayer", "VLM::setVolumePercent, mVolumePercent = " + this.volumePercent);
        } catch (Throwable e) {
            Log.i("AlarmPlayer", "setVolumePercent, Throwable = " + e);
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            // Only a playing player is stopped; the object is kept, and a later playFile replaces
            // it.
            boolean isPlaying = getMediaPlayer().isPlaying();
            if (isPlaying) {
                getMediaPlayer().stop();
            }
            Log.i("AlarmPlayer", "OFF::stop, isPlaying = " + isPlaying);
        } catch (Throwable e) {
            Log.i("AlarmPlayer", "OFF::stop, Throwable = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Plays the chosen alarm sound from its start, as AlarmForegroundService.startPlayer does, and
     * vibrates for vibrateMillis (Integer.MAX_VALUE: until stopVibrate).
     */
    public void play(long vibrateMillis) {
        // Sound start-up goes through the service, so the vibration below is requested even if
        // playback fails; a vibrator error is only printed.
        AlarmForegroundService.startPlayer(context);
        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrateMillis);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stopVibrate() {
        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // No-op
    public void onProgress(long currentPosition) {
    }

    // No-op
    public void onIdle() {
    }

}

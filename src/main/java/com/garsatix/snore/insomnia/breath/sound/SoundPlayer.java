/*
 * Plays audio assets through one MediaPlayer held by a lazily created singleton. playFromAssets
 * opens an asset descriptor and hands it to playAsset, which stops and releases the current player
 * and starts a fresh, non-looping one. play and pause2 act on whatever player exists, and stop2
 * releases it only while it plays. Each method catches and logs its own errors, so play's return
 * value is the only failure signal a caller gets.
 */
package com.garsatix.snore.insomnia.breath.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundPlayer {
    private static SoundPlayer instance;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private MediaPlayer mediaPlayer;

    /**
     * Returns the current player, or builds one without any data source when the field is null,
     * for example after stop2 cleared it.
     */
    private MediaPlayer getOrCreatePlayer() {
        if (mediaPlayer == null) {
            Log.i("SoundPlayer", "SoundPlayer { ANR");
            mediaPlayer = new MediaPlayer();
            Log.i("SoundPlayer", "SoundPlayer } ANR");
        }
        return mediaPlayer;
    }

    /**
     * Returns false on every path, whether or not the pause worked; errors are only printed.
     */
    public boolean pause2() {
        try {
            getOrCreatePlayer().pause();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    public boolean play() {
        boolean result;
        Log.i("SoundPlayer", "play");
        try {
            getOrCreatePlayer().start();
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
            result = false;
            Log.i("SoundPlayer", "play, Throwable = " + e);
        }
        return result;
    }

    /**
     * Releases the current player and plays the given asset once from a fresh player.
     */
    public void playAsset(AssetFileDescriptor fd) {
        try {
            Log.i("SoundPlayer", "OFF::playAsset");
            // Stop errors are caught on their own so that release still runs, even on a player
            // that was never started.
            if (getOrCreatePlayer() != null) {
                try {
                    getOrCreatePlayer().stop();
                } catch (Throwable e) {
                    Log.i("SoundPlayer", "OFF::playAsset, Throwable " + e);
                }
                getOrCreatePlayer().release();
            }
        } catch (Throwable e) {
            Log.i("SoundPlayer", "OFF::playAsset, Throwable " + e);
        }
        try {
            Log.i("SoundPlayer", "OFF::playAsset, asset = " + fd.getFileDescriptor());
            // Assigning the field directly makes each later getOrCreatePlayer call in this method
            // return this new player instead of the released one.
            mediaPlayer = new MediaPlayer();
            getOrCreatePlayer().setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            try {
                getOrCreatePlayer().prepare();
            } catch (Exception e) {
                Log.i("SoundPlayer", "OFF::playAsset, Exception " + e);
            }
            getOrCreatePlayer().setLooping(false);
            getOrCreatePlayer().start();
        } catch (Throwable e) {
            Log.i("SoundPlayer", "OFF::playAsset, Throwable " + e);
        }
    }

    /**
     * Closes the descriptor once playAsset returns; if the asset cannot be opened, the error is
     * printed and nothing plays.
     */
    public void playFromAssets(Context context, String name) {
        try {
            AssetManager manager = context.getAssets();
            AssetFileDescriptor fd = manager.openFd(name);
            SoundPlayer.getInstance().playAsset(fd);
            fd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases only while playing, so a paused or finished player stays held; clearing
     * the field makes the next call build a new player.
     */
    public void stop2() {
        try {
            boolean playing = getOrCreatePlayer().isPlaying();
            if (playing) {
                getOrCreatePlayer().stop();
                getOrCreatePlayer().release();
                mediaPlayer = null;
            }
            Log.i("AlarmPlayer", "OFF::stop, isPlaying = " + playing);
        } catch (Throwable e) {
            Log.i("AlarmPlayer", "OFF::stop, IllegalStateException = " + e);
            e.printStackTrace();
        }
    }
}

/*
 * Plays one audio uri at a time through a single lazily created MediaPlayer and reports status and
 * progress to two public listener lists. Status changes are sent to mStatusHandler as messages
 * whose what is the PlayerStatus ordinal, and that handler updates sCurrentStatus before notifying
 * listeners. Progress comes from a message on mProgressHandler that re-posts itself every 1000 ms
 * until stop, completion or destroy removes it. Both handlers use the no-argument Handler
 * constructor, so the first get() must run on a thread with a Looper.
 */
package com.evdavan.aio.mp3;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evdavan.control.play.SoundPlayerService;

import java.util.ArrayList;
import java.util.List;

public class Mp3Player {

	public static final String TAG = "SoundPlayer";

	private static final int MSG_UPDATE_PROGRESS = 0;
    private static Mp3Player sInstance;
	public SoundPlayerService.PlayerStatus sCurrentStatus = SoundPlayerService.PlayerStatus.Stopped;

	private MediaPlayer mPlayer;
	public List<SoundPlayerService.StatusListener> sStatusListener = new ArrayList<>();
	public List<SoundPlayerService.ProgressListener> sProgressListener = new ArrayList<>();

	private Handler mStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SoundPlayerService.PlayerStatus.Stopped.ordinal()) {
				sCurrentStatus = SoundPlayerService.PlayerStatus.Stopped;
				notifyStatusChange(SoundPlayerService.PlayerStatus.Stopped);
			} else if (msg.what == SoundPlayerService.PlayerStatus.Playing.ordinal()) {
				sCurrentStatus = SoundPlayerService.PlayerStatus.Playing;
				notifyStatusChange(SoundPlayerService.PlayerStatus.Playing);
			} else if (msg.what == SoundPlayerService.PlayerStatus.Paused.ordinal()) {
				sCurrentStatus = SoundPlayerService.PlayerStatus.Paused;
				notifyStatusChange(SoundPlayerService.PlayerStatus.Paused);
			}
		}
	};

	private Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "MP3::mProgressHandler, msg = " + msg.what);
			if (msg.what == MSG_UPDATE_PROGRESS) {
				Message message = mProgressHandler.obtainMessage(MSG_UPDATE_PROGRESS);
				// The next tick is scheduled before listeners run, so ticking continues until
				// removeCallbacksAndMessages clears the handler.
				mProgressHandler.sendMessageDelayed(message, 1000);

				updateProgressListener();
			}
		}
	};

	private Mp3Player() {
	}

	public static Mp3Player get() {
		if(sInstance == null) {
			sInstance = new Mp3Player();
		}
		return sInstance;
	}

	/**
	 * Listeners must not add or remove themselves from inside onStatusChanged, because the
	 * for-each would throw ConcurrentModificationException.
	 */
	private void notifyStatusChange(SoundPlayerService.PlayerStatus status) {
		if(sStatusListener.size() > 0) {
			for(SoundPlayerService.StatusListener listener : sStatusListener) {
				listener.onStatusChanged(status);
			}
		}
	}

	/**
	 * Every listener gets the current position and duration. Any Throwable from the player or a
	 * listener is logged and swallowed, and the remaining listeners in that pass are skipped.
	 */
	private void updateProgressListener() {
		try {
			for(int i = 0; sProgressListener != null && i < sProgressListener.size(); i++) {
				if(getMediaPlayer() != null) {
					int progress = getMediaPlayer().getCurrentPosition();
					int max = getMediaPlayer().getDuration();
					sProgressListener.get(i).onProgress(progress, max);
					Log.i(TAG, "MP3::mProgressHandler, progress / max = " + progress + " / " + max);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both listener lists are kept, so registered listeners survive destroy.
	 */
	public void destroy() {
		if(getMediaPlayer() != null) {
			getMediaPlayer().release();
		}

		if(getMediaPlayer() != null) {
			getMediaPlayer().setOnCompletionListener(null);
		}
		mPlayer = null;

		if(mStatusHandler != null) {
			mStatusHandler.removeCallbacksAndMessages(null);
		}

		if(mProgressHandler != null) {
			mProgressHandler.removeCallbacksAndMessages(null);
		}
	}

	private MediaPlayer.OnCompletionListener mInternalOnComplete = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// One last progress report goes out before ticking stops and status becomes Stopped.
			// The player is not released here.
			updateProgressListener();

			if(mProgressHandler != null) {
				mProgressHandler.removeCallbacksAndMessages(null);
			}

			if(mStatusHandler != null) {
				mStatusHandler.obtainMessage(SoundPlayerService.PlayerStatus.Stopped.ordinal()).sendToTarget();
			}
		}
	};

	/**
	 * Never returns null. When mPlayer is null it creates a new idle MediaPlayer, so calls after
	 * stop or destroy get a fresh instance.
	 */
	public MediaPlayer getMediaPlayer() {
		if (mPlayer == null) {
			Log.i(TAG, "Mp3Player { ANR");
			mPlayer = new MediaPlayer();
			Log.i(TAG, "Mp3Player } ANR");
		}
		return mPlayer;
	}

	public boolean play(Context context, String uri) {
		Log.i(TAG, "MP3::play, uri = " + uri);
		try {
			if(mPlayer != null) {
				try {
					getMediaPlayer().stop();
				} catch (Throwable t) {
					Log.i(TAG, "MP3::play, Throwable " + t);
				}
				getMediaPlayer().release();
			}
		} catch (Throwable t) {
			Log.i(TAG, "MP3::play, Throwable " + t);
		}

		try {
			// MediaPlayer.create returns an already prepared player or null. After a null,
			// getMediaPlayer substitutes an idle one.
			mPlayer = MediaPlayer.create(context, Uri.parse(uri));
			if(getMediaPlayer() != null) {
				getMediaPlayer().setOnCompletionListener(mInternalOnComplete);
			}

			try {
				// Prepare failures are only logged, and start is still attempted.
				getMediaPlayer().prepare();
			} catch (Exception ex) {
				Log.i(TAG, "MP3::play, Exception " + ex);
			}

			getMediaPlayer().start();

			mStatusHandler.obtainMessage(SoundPlayerService.PlayerStatus.Playing.ordinal()).sendToTarget();

			if(mProgressHandler != null) {
				mProgressHandler.removeCallbacksAndMessages(null);
				mProgressHandler.obtainMessage(MSG_UPDATE_PROGRESS).sendToTarget();
			}
		} catch (Throwable t) {
			Log.i(TAG, "MP3::play, Throwable " + t);
		}

		// The result is always false, whether or not playback started.
		return false;
	}

	public void stop() {
		try {
			// Only a playing player is released. A paused one is kept, yet Stopped is still sent.
			if (getMediaPlayer() != null && getMediaPlayer().isPlaying()) {
				getMediaPlayer().stop();
				getMediaPlayer().release();
				mPlayer = null;
			}

			mStatusHandler.obtainMessage(SoundPlayerService.PlayerStatus.Stopped.ordinal()).sendToTarget();

			if(mProgressHandler != null) {
				mProgressHandler.removeCallbacksAndMessages(null);
			}

			Log.i(TAG, "MP3::stop");
		} catch (Throwable e) {
			Log.i(TAG, "MP3::stop, IllegalStateException = " + e);
			e.printStackTrace();
		}
	}
}

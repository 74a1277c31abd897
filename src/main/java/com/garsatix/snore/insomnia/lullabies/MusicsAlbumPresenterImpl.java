/*
 * Carries out the album screen's play, pause, resume and download requests through the shared
 * SoundPlayController. It chooses between them using AudioPlayManager's current URL and playing
 * flag, together with SoundPlayerService.status. Resumed and newly started tracks are reported to
 * analytics through reportPlay.
 */
package com.garsatix.snore.insomnia.lullabies;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.audio.AudioPlayManager;
import app.player.SoundPlayController;
import app.analytics.FirebaseUtil;

import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabiesPresenterImpl;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;

import app.log.LogUtil;

public class MusicsAlbumPresenterImpl extends BasePresenter {

    private final Context context;

    public MusicsAlbumPresenterImpl(Context context) {
        this.context = context;
    }
    @Override
    public <T extends ActivityCallback> void attachView(T view) {
        super.attachView(view);
        LogUtil.logVerbose(TAG, "onAttach, view = " + view);
    }

    /**
     * Logs the track name, with spaces turned to underscores, as an analytics event. This happens
     * only when the author name contains "ava" (checked first) or "leo", ignoring case. Example:
     * an author containing "Leo" and the track "Soft Rain" log Soft_Rain, while any other author
     * logs nothing. A null track name throws inside the try and is swallowed.
     */
    public static void reportPlay(Context context, MusicsModel model) {
        try {
            // The author prefix only decides whether the play is reported
            String category = "";
            String authorName = model.authorName;
            if (authorName != null) {
                if (authorName.toLowerCase().contains("ava")) {
                    category = "ava_";
                } else if (model.authorName.toLowerCase().contains("leo")) {
                    category = "leo_";
                }
            }
            String eventName = model.getName();
            eventName = eventName.replaceAll(" ", "_");
            if (!TextUtils.isEmpty(category)) {
                FirebaseUtil.logEvent(context, eventName);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Pauses if either the player or the service reports playing. Otherwise it resumes from
     * Paused, or calls play for any other status.
     */
    public void togglePlayback() {
        boolean isPlaying = AudioPlayManager.getInstance().isPlaying();
        boolean isPlayingStatus = SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing;
        if (isPlaying || isPlayingStatus) {
            SoundPlayController.getInstance().pause();
        } else {
            if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Paused) {
                SoundPlayController.getInstance().resume();
            } else {
                SoundPlayController.getInstance().play(context);
            }
        }
    }

    /**
     * Fetches a track that isn't cached yet, then plays it; see LullabiesPresenterImpl.
     */
    public void downloadMusic(MusicsModel item) {
        // The returned disposable is handed to addDisposable, and playOrPauseMusic is passed as
        // the callback.
        addDisposable(LullabiesPresenterImpl.downloadMusic(context, item, this::playOrPauseMusic));
    }

    public void playOrPauseMusic(MusicsModel item) {
        try {
            String fileUrl = item.fileUrl;
            MusicsModel model = SoundUtils.getSoundSource();
            // A track is the same one when the player's current URL equals its URL and the saved
            // source is absent or has the same id. For the same track, a click pauses when either
            // the player or the service reports playing, and resumes otherwise.
            boolean same = TextUtils.equals(fileUrl, AudioPlayManager.getInstance().getCurrentUrl()) && (model == null || model.getMusicId() ==
                    item.getMusicId());
            Log.i(TAG, "AVC::playOrPauseMusic, same = " + same);
            if (same) {
                boolean isPlaying = AudioPlayManager.getInstance().isPlaying();
                boolean isPlayingStatus = SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing;
                Log.i(TAG, "AVC::playOrPauseMusic, isPlaying, isPlayingStatus = " + isPlaying + ", " + isPlayingStatus);
                if (isPlaying || isPlayingStatus) {
                    SoundPlayController.getInstance().pause();
                } else {
                    SoundPlayController.getInstance().resume();
                    reportPlay(context, item);
                }
            } else {
                // A different track is saved as the sound source before play(context) is called,
                // since that call receives no item.
                SoundUtils.saveSoundSource(item);
                SoundPlayController.getInstance().play(context);
                reportPlay(context, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

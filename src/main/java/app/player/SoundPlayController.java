/*
 * Drives sound playback for a chosen length. play, pause, resume and stop update
 * SoundPlayerService's shared static state (status, timer flag, played and total lengths) and call
 * AudioPlayManager. When the current sound source has a file name, they also post a StatusEvent
 * over EventBus. play takes the length from the selected duration option and either resumes a
 * paused same sound or starts over from zero. A background loop started by observePlayTime counts
 * played time in one-second steps, posts progress events, and stops playback once the length is
 * used up.
 */
package app.player;

import android.content.Context;
import android.text.TextUtils;

import app.audio.AudioPlayManager;
import app.bus.EventBusUtils;
import app.log.LogUtil;
import app.task.ThreadUtil;
import app.threadpool.ThreadPoolUtil;

import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;

public class SoundPlayController {

    public static SoundPlayController getInstance() {
        return SingletonHolder.instance;
    }

    private SoundPlayController() {
    }

    private static class SingletonHolder {
        private static final SoundPlayController instance = new SoundPlayController();
    }


    private void observePlayTime() {
        // The loop runs on a worker from ThreadPoolUtil and ends when timerActive is cleared,
        // whether by pause, stop or time running out.
        ThreadPoolUtil.executeSingleThread("extra_sound_length", () -> {
            // Ticks once per second until the chosen sound length has been played
            while (SoundPlayerService.timerActive) {
                LogUtil.logInfo("TAG", "PL::playTimeObserve, mPlayedLength / mSoundLength = " + SoundPlayerService.playedLength + " / " + SoundPlayerService.soundLength);

                // Example: with soundLength 3000, three ticks raise playedLength to 1000, 2000 and
                // 3000, each followed by an event and a one-second sleep. The next pass finds 0
                // left and stops, about three seconds in. Time is added before the sleep, so each
                // event already counts the second about to pass.
                if (SoundPlayerService.soundLength - SoundPlayerService.playedLength > 0) {
                    SoundPlayerService.playedLength += 1000;
                    MusicsModel soundSource = SoundUtils.getSoundSource();
                    if (null != soundSource && !TextUtils.isEmpty(soundSource.getFileName())) {
                        EventBusUtils.post(new SoundPlayerService.ProgressEvent(SoundPlayerService.playedLength, SoundPlayerService.soundLength));
                    }
                    ThreadUtil.sleepQuietly(1000);

                } else {
                    SoundPlayerService.timerActive = false;
                    AudioPlayManager.getInstance().stopAudio();
                    SoundPlayerService.setStatus(SoundPlayerService.PlayerStatus.Stopped);
                    MusicsModel soundSource = SoundUtils.getSoundSource();

                    if (null != soundSource && !TextUtils.isEmpty(soundSource.getFileName())) {
                        EventBusUtils.post(new SoundPlayerService.StatusEvent(soundSource.getMusicId(), SoundPlayerService.status));
                    }
                    LogUtils.e("Time is up, stop player !!!");

                }
            }
        });
    }

    /**
     * pause sound
     */
    public void pause() {
        LogUtils.d("pause music !");

        // Clearing the flag makes the timer loop exit after its current sleep, so paused time is
        // not counted and playedLength keeps its value for resume.
        SoundPlayerService.timerActive = false;
        AudioPlayManager.getInstance().pause();
        SoundPlayerService.setStatus(SoundPlayerService.PlayerStatus.Paused);
        MusicsModel soundSource = SoundUtils.getSoundSource();
        if (null != soundSource && !TextUtils.isEmpty(soundSource.getFileName())) {
            EventBusUtils.post(new SoundPlayerService.StatusEvent(soundSource.getMusicId(), SoundPlayerService.status));
        }
    }

    /**
     * play sound
     */
    public void play(Context context) {
        if (null == context) {
            LogUtils.d("playing music context is null");
            return;
        }

        //get length of music to be played
        SoundPlayerService.soundLength = SoundUtils.durationOptions[SoundUtils.getLengthIndex(context)];
        LogUtils.d("SoundPlayerService.mSoundLength = > " + SoundPlayerService.soundLength);

        if (SoundPlayerService.soundLength <= 0) {
            return;
        }
        MusicsModel model = SoundUtils.getSoundSource();

        if (null != model && !TextUtils.isEmpty(model.getFileName())) {
            String soundPath = model.fileUrl;
            LogUtils.d("soundPath = > " + soundPath);
            // A paused same sound resumes and keeps its played time; anything else resets the
            // counter to zero and plays soundPath afresh.
            if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Paused && SoundUtils.isSameSound(context)) {
                resume();
            } else {
                SoundPlayerService.timerActive = true;
                SoundPlayerService.playedLength = 0;

                AudioPlayManager.getInstance().playAudio(soundPath);

                SoundPlayerService.setStatus(SoundPlayerService.PlayerStatus.Playing);
                EventBusUtils.post(new SoundPlayerService.StatusEvent(model.getMusicId(), SoundPlayerService.status));

                observePlayTime();
            }
        }
    }

    /**
     * resume sound
     */
    public void resume() {
        LogUtils.d(AudioPlayManager.getInstance().getCurrentUrl(), "music playing ? -> "+ AudioPlayManager.getInstance().isPlaying());
        AudioPlayManager.getInstance().startPlayback();

        // The flag is set before observePlayTime so the new loop does not exit on its first check.
        SoundPlayerService.timerActive = true;
        observePlayTime();
        SoundPlayerService.setStatus(SoundPlayerService.PlayerStatus.Playing);
        MusicsModel soundSource = SoundUtils.getSoundSource();

        if (null != soundSource && !TextUtils.isEmpty(soundSource.getFileName())) {
            EventBusUtils.post(new SoundPlayerService.StatusEvent(soundSource.getMusicId(), SoundPlayerService.status));
        }
    }

    /**
     * stop sound
     */
    public void stop() {
        LogUtils.d("stop music !");

        SoundPlayerService.timerActive = false;
        AudioPlayManager.getInstance().stopAudio();
        SoundPlayerService.setStatus(SoundPlayerService.PlayerStatus.Stopped);
        MusicsModel soundSource = SoundUtils.getSoundSource();
        if (null != soundSource && !TextUtils.isEmpty(soundSource.getFileName())) {
            EventBusUtils.post(new SoundPlayerService.StatusEvent(soundSource.getMusicId(), SoundPlayerService.status));
        }
    }

}

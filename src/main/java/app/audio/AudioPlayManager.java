/*
 * Plays one audio URL at a time through a MediaPlayer held by a lazily created singleton.
 * playAudio tears down any earlier playback. startPlaying then builds a new player and fetches a
 * signed cookie in the background. When the cookie arrives, playViaProxy routes the URL through a
 * caching HTTP proxy that sends it, and the player starts once its asynchronous preparation
 * finishes. stopAudio disposes a pending cookie fetch and releases the player. The position and
 * duration getters return -1, and isPlaying returns false, when there is no player instead of
 * throwing.
 */
package app.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.garsatix.snore.common.utils.AppUtils;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.common.utils.RxUtils;
import com.evdavan.aio.App;
import com.evdavan.aio.vip.ApiHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AudioPlayManager implements MediaPlayer.OnCompletionListener {

    /**
     * Returns the singleton instance.
     */
    public static AudioPlayManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Null before the first playAudio and after any release; the public methods that use it either
     * check for null or catch the resulting exception.
     */
    private MediaPlayer player;
    /**
     * Pending cookie fetch; disposing it in stopPlayer keeps a late cookie from reaching
     * playViaProxy for a player that was already released or replaced.
     */
    private Disposable cookieDisposable;
    private String currentUrl;
    /**
     * Starts true; it is applied to the player in playViaProxy and read in onCompletion to choose
     * between restarting and releasing.
     */
    private boolean looping = true;

    private AudioPlayManager() {
    }

    private static class SingletonHolder {
        private static final AudioPlayManager instance = new AudioPlayManager();
    }

    private void playViaProxy(String mp3Url, String cookieStr) throws Exception {
        Log.i("AudioPlayManager", "AVC::PXY::startPlaying, subscribe, hasCookie = " + !TextUtils.isEmpty(cookieStr));
        HashMap<String, String> headers = new HashMap<>();
        // An empty cookie string is still sent as the header value.
        headers.put("Cookie", cookieStr);

        // The proxy is released and obtained again so that it carries this request's headers.
        App.releaseProxy(AppUtils.getApp());
        HttpProxyCacheServer proxy = App.getProxy(AppUtils.getApp(), headers);
        if (proxy != null && !TextUtils.isEmpty(mp3Url)) {
            proxy.registerCacheListener(new CacheListener() {
                @Override
                public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                    Log.i("AudioPlayManager", "AVC::PXY::setDataSource, onCacheAvailable, percentsAvailable= " + percentsAvailable);
                }
            }, mp3Url);

            String proxyUrl = proxy.getProxyUrl(mp3Url);
            boolean cached = proxy.isCached(mp3Url);

            Log.i("AudioPlayManager", "AVC::PXY::startPlaying, isCached, proxyUrl = " + cached + ", " + proxyUrl);

            // The player can be gone if it was released after the cookie arrived; in that case
            // nothing is played.
            if (player != null) {
                // reset returns the player to idle so setDataSource is allowed; prepareAsync later
                // fires the onPrepared listener set in startPlaying, which starts playback.
                player.reset();
                player.setDataSource(proxyUrl);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setLooping(looping);
                player.prepareAsync();
            }
        }
    }

    private void releasePlayer() {
        try {
            Log.i("AudioPlayManager", "AVC::PXY::releasePlayer");
            if (player != null) {
                // stop can throw in states such as idle, so it gets its own try and release still
                // runs.
                try {
                    player.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPlaying(String url) {
        Log.i("AudioPlayManager", "AVC::PXY:::::::::::::::::::::::::::::::::::::::");
        Log.i("AudioPlayManager", "AVC::PXY::startPlaying");

        // A fresh player is created on each call; playAudio has already released the previous one
        // through stopPlayer.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("AudioPlayManager", "AVC::PXY::startPlaying, onPrepared");
                startPlayback();
            }
        });

        // Load the signed CloudFront cookie off the main thread, then play through the cache proxy
        cookieDisposable = Observable.create((ObservableEmitter<String> emitter) -> {
            Log.i("AudioPlayManager", "AVC::PXY::startPlaying, loadSoundCookie, mp3Url = " + url);
            String s3 = ApiHelper.loadSoundCookie(AppUtils.getApp(), url);
            String cookieStr = "";
            if (!TextUtils.isEmpty(s3)) {
                byte[] decode = Base64.decode(s3.getBytes(), Base64.DEFAULT);
                String jsonStr = new String(decode);
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Example: decoded JSON with Key-Pair-Id K, Policy P and Signature S yields
                // "CloudFront-Key-Pair-Id=K; CloudFront-Policy=P; CloudFront-Signature=S; ".
                cookieStr = "CloudFront-Key-Pair-Id=" + jsonObject.getString("CloudFront-Key-Pair-Id") + "; "
                        + "CloudFront-Policy=" + jsonObject.getString("CloudFront-Policy") + "; "
                        + "CloudFront-Signature=" + jsonObject.getString("CloudFront-Signature") + "; ";
            }
            // If a JSON field is missing, getString throws; the error goes to
            // Throwable::printStackTrace and the player never gets a data source.
            emitter.onNext(cookieStr);
        }).compose(RxUtils.schedulersTransformer()).subscribe(s -> {
            playViaProxy(url, s);
        }, Throwable::printStackTrace);
    }

    private void stopPlayer() {
        if (cookieDisposable != null) {
            cookieDisposable.dispose();
            cookieDisposable = null;
        }
        releasePlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtils.d("onCompletion");
        player.setOnCompletionListener(null);
        // With looping the same player restarts; otherwise it is released and currentUrl is
        // cleared, so getCurrentUrl reports nothing current.
        if (looping) {
            startPlayback();
        } else {
            releasePlayer();
            currentUrl = null;
        }
    }

    public int getPosition() {
        // Stays -1 when there is no player or the call fails; getDuration follows the same rule.
        int position = -1;
        try {
            position = player.getCurrentPosition();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return position;
    }

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    public int getDuration() {
        int position = -1;
        try {
            position = player.getDuration();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return position;
    }

    public boolean isPlaying() {
        try {
            if (null != player) {
                return player.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void pause() {
        try {
            Log.i("AudioPlayManager", "AVC::PXY::pause");
            if (null != player) {
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void playAudio(String url) {
        LogUtils.d("AVC::playAudio: " + url);
        // Order matters: stopPlayer cancels any pending cookie fetch and releases the old player
        // before currentUrl and a new player are set.
        this.stopPlayer();
        this.currentUrl = url;
        this.startPlaying(this.currentUrl);
    }

    public void startPlayback() {
        try {
            if (null != player) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopAudio() {
        Log.i("AudioPlayManager", "AVC::PXY::stopAudio");
        this.stopPlayer();
        this.currentUrl = null;
    }

}

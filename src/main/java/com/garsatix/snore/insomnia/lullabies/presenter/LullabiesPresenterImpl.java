/*
 * Builds the lullaby catalog for the screen, keeps favorites in step both locally and on the
 * server, and drives track playback and downloads. loadLullabies reads the catalog last saved in
 * lullabies.json, merges local and server favorites, and hands the result to the attached
 * LullabiesView. It then fetches a newer catalog into that file, so the refresh appears on the
 * next load. A favorite tap updates the database and the item, posts an event and sends the new
 * state to the server. Playback goes through SoundPlayController, with SoundUtils' saved sound
 * source as the current track.
 */
package com.garsatix.snore.insomnia.lullabies.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.audio.AudioPlayManager;
import app.bus.EventBusUtils;
import app.bus.EventMessage;
import app.context.LocaleUtils;
import app.download.FileDownloader;
import app.util.device.id.AidUtil;
import app.download.HttpClientUtil;
import app.file.FileUtil;
import app.player.SoundPlayController;
import app.sleep.util.UserCache;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.utils.AppExecutors;
import com.garsatix.snore.common.utils.FileUtils;
import com.garsatix.snore.common.utils.JsonConverter;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.common.utils.RxUtils;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.MusicsAlbumPresenterImpl;
import com.garsatix.snore.insomnia.lullabies.db.FavoriteMusicDao;
import com.garsatix.snore.insomnia.lullabies.view.LullabiesView;
import com.garsatix.snore.insomnia.lullabies.view.MusicsView;
import com.evdavan.aio.App;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;
import com.evdavan.control.upgrade.UpgradeHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LullabiesPresenterImpl extends BasePresenter {

    private static final String TAG = "LullabiesPresenterImpl";
    public static final String LULLABIES_JSON = "lullabies.json";
    /**
     * Read only by isFavoriteCategory; index 0 is the entry named Favorite.
     */
    public static final String[] sLullabiesClassify = new String[]{"Favorite", "Calming", "Rain", "Theta Waves", "ASMR", "Mediation", "Nature"};

    private static final long DEFAULT_MUSIC_ID = 200;
    private static int sLoadingCount;
    /**
     * cate_id of the catalog category whose id lists count as favorites and whose item list is
     * replaced by the collected favorites.
     */
    public static final int INT_REMOTE_FAV_CATEGORY = 3;

    private LullabiesView mLullabiesView;
    private MusicsView mMusicsView;
    private Context mContext;

    public LullabiesPresenterImpl(Context context) {
        // The application context is kept, so the presenter holds no reference to an activity.
        this.mContext = context.getApplicationContext();
    }

    public static String getAppDataPath(Context context) {
        // The app's private data directory with a trailing slash, so a file name can be appended
        // directly.
        return context.getApplicationInfo().dataDir + "/";
    }

    public static String getLullabiesFilePath(Context context) {
        return getAppDataPath(context) + LULLABIES_JSON;
    }

    public static boolean isMainThread() {
        // Used only in logging, to show which thread loadData and onDataLoaded run on.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    public <T extends ActivityCallback> void attachView(T view) {
        super.attachView(view);
        // The two checks are independent, so a view implementing both interfaces fills both
        // fields.
        if (view instanceof LullabiesView) mLullabiesView = (LullabiesView) view;
        if (view instanceof MusicsView) mMusicsView = (MusicsView) view;
    }

    public void onFavoriteClick(MusicsModel item) {
        // The database write runs inside Observable.create under RxUtils.schedulersTransformer;
        // onFavoriteChanged then handles the emitted item, whose flag is already flipped.
        addDisposable(
                Observable.create((ObservableEmitter<MusicsModel> emitter) -> {
                            toggleFavorite(item, emitter);
                        })
                        .compose(RxUtils.schedulersTransformer())
                        .subscribe(charging -> onFavoriteChanged(charging))
        );
    }

    /**
     * 是否Favorite分类
     */
    public boolean isFavoriteCategory(int position) {
        // Out-of-range positions, negatives included, return false instead of throwing; for
        // example, 0 gives true and 7 gives false.
        if (position < 0 || position >= sLullabiesClassify.length) return false;
        return TextUtils.equals("Favorite", sLullabiesClassify[position]);
    }

    public void loadLullabies() {
        // loadData emits a single map; onDataLoaded then shows it and starts the remote refresh.
        addDisposable(
                Observable.create((ObservableEmitter<LinkedHashMap<String, List<MusicsModel>>> emitter) -> {
                            loadData(emitter);
                        })
                        .compose(RxUtils.schedulersTransformer())
                        .subscribe(results -> onDataLoaded(results))
        );
    }

    public void togglePlayback() {
        // Playback reported by either the audio manager or the player service counts as playing,
        // and either one leads to a pause.
        if (AudioPlayManager.getInstance().isPlaying() || SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing) {
            SoundPlayController.getInstance().pause();
        } else {
            // A paused status resumes; any other status that is not playing calls play with only
            // the context.
            if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Paused) {
                SoundPlayController.getInstance().resume();
            } else {
                SoundPlayController.getInstance().play(mContext);
            }
        }
    }

    /**
     * 播放/暂停 当前音乐
     */
    public void playOrPauseMusic(MusicsModel mm) {
        try {
            String url = mm.fileUrl;
            MusicsModel curSounds = SoundUtils.getSoundSource();
            // A track counts as the same when its URL matches the audio manager's current one and
            // the saved source is either absent or has this musicId; for example, two items that
            // share a URL but have different ids count as different.
            boolean same = TextUtils.equals(url, AudioPlayManager.getInstance().getCurrentUrl()) && (curSounds == null || curSounds.getMusicId() == mm.getMusicId());
            Log.i(TAG, "AVC::playOrPauseMusic, same = " + same);
            if (same) {
                boolean isPlaying = AudioPlayManager.getInstance().isPlaying();
                boolean isPlayingStatus = SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing;
                Log.i(TAG, "AVC::playOrPauseMusic, isPlaying, isPlayingStatus = " + isPlaying + ", " + isPlayingStatus);
                // Resumes only when neither player reports playing; a play is reported on a resume
                // or a new start, never on a pause.
                if (!isPlaying && !isPlayingStatus) {
                    SoundPlayController.getInstance().resume();
                    MusicsAlbumPresenterImpl.reportPlay(mContext, mm);
                } else {
                    SoundPlayController.getInstance().pause();
                }
            } else {
                // The item is saved as the sound source first and then played; play itself
                // receives only a context.
                SoundUtils.saveSoundSource(mm);
                SoundPlayController.getInstance().play(mContext);
                MusicsAlbumPresenterImpl.reportPlay(mContext, mm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a track that isn't cached yet into the sound cache, where the player finds it, and
     * plays it once it is there.
     */
    public void downloadMusic(MusicsModel item) {
        addDisposable(downloadMusic(mContext, item, this::playOrPauseMusic));
    }

    /**
     * Downloads item's file under its file name into the sound cache. While it runs, the id is in
     * App.timestamps and event 103 carries the item with its progress; event 104 carries it when
     * done, cached or not. A cached track is then handed to onDownloaded.
     */
    public static Disposable downloadMusic(Context context, MusicsModel item, Consumer<MusicsModel> onDownloaded) {
        // The loading flag, zero progress and the id in App.timestamps are all set before the
        // first 103 event, so listeners see the download start at 0.
        item.setLoading(true);
        item.downloadProgress = 0;
        App.timestamps.add(item.getMusicId());
        EventBusUtils.post(EventMessage.obtainWithObject(103, item));
        // FileDownloader callbacks are bridged into an Observable of progress values, and
        // completion ends the stream on both success and error.
        return Observable.create((ObservableEmitter<Integer> emitter) -> FileDownloader.getInstance().download(item.fileUrl,
                SoundUtils.getVideoCachePath(context), item.getFileName(), new FileDownloader.DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                        emitter.onNext(progress);
                    }

                    @Override
                    public void onError(String fileName, Exception exception) {
                        // A failed download completes the stream instead of signalling an error,
                        // so the completion block below still clears the loading state and posts
                        // 104.
                        emitter.onComplete();
                    }

                    @Override
                    public void onSuccess(String savePath) {
                        emitter.onComplete();
                    }
                }))
                .compose(RxUtils.schedulersTransformer())
                .subscribe(progress -> {
                    // Each progress value updates the item and posts 103 again with the same
                    // object.
                    item.downloadProgress = progress;
                    EventBusUtils.post(EventMessage.obtainWithObject(103, item));
                }, Throwable::printStackTrace, () -> {
                    // Long.valueOf passes the id as an object, so it is removed by value.
                    App.timestamps.remove(Long.valueOf(item.getMusicId()));
                    item.setLoading(false);
                    // Cache state is checked again on disk, and that check alone decides whether
                    // onDownloaded runs.
                    item.setDownload(SoundUtils.isSoundFileCached(context, item.getFileName()));
                    EventBusUtils.post(EventMessage.obtainWithObject(104, item));
                    if (item.isDownload()) onDownloaded.accept(item);
                });
    }

    private void toggleFavorite(MusicsModel item, ObservableEmitter<MusicsModel> emitter) throws Exception {
        // The current flag picks the action: an item that is already a favorite is deleted by
        // musicId, otherwise it is stored or updated; the flag is flipped afterwards.
        if (item.isCollect())
            FavoriteMusicDao.getInstance(mContext).deleteByMusicId(item);
        else
            FavoriteMusicDao.getInstance(mContext).saveOrUpdate(item);
        item.setCollect(!item.isCollect());
        // The flipped item is emitted, so onFavoriteChanged sees the new state.
        emitter.onNext(item);
    }

    private void onFavoriteChanged(MusicsModel item) throws Exception {
        // Event 102 carries the item with its new collect flag before the server sync starts.
        EventBusUtils.post(EventMessage.obtainWithObject(102, item));

        // postFavoriteRemote blocks on OkHttp's execute, so it is handed to AppExecutors instead
        // of running inline here.
        AppExecutors.getInstance().execute(() -> {
            syncFavoriteRemote(item);
        });
    }

    private void loadData(ObservableEmitter<LinkedHashMap<String, List<MusicsModel>>> emitter) throws Exception {
        Log.i(TAG, "LD::loadData, create, isMain = " + isMainThread());

        // For a user who is not VIP, a saved sound source marked VIP-only is cleared, so it can't
        // stay selected.
        if (!UserCache.isVip(mContext)) {
            MusicsModel sMusics = SoundUtils.getSoundSource();
            if (sMusics != null && sMusics.isVipOnly()) {
                SoundUtils.saveSoundSource(null);
            }
        }

        List<MusicsModel> subList = new ArrayList<>();
        // Maps musicId to the row id from the favorites table. Only the keys are checked later,
        // which is why remote ids are stored with themselves as the value.
        Map<Long, Long> favoriteList = new HashMap<>();

        //---------------------------------------- Favorite ----------------------------------------
        List<MusicsModel> selectList = FavoriteMusicDao.getInstance(mContext).findAll2();
        for (MusicsModel item : selectList) {
            favoriteList.put(item.getMusicId(), item.getId());
            Log.i(TAG, "FAV:: MusicId, Id = " + item.getMusicId() + ", " + item.getId());
        }

        //---------------------------------------- lullabies ----------------------------------------
        AllLullabiesBean allLullabiesBean = loadLocalLullabies();
        LinkedHashMap<String, List<MusicsModel>> listMap = new LinkedHashMap<>();
        try {
            if (allLullabiesBean != null) {
                if (allLullabiesBean.lullabies != null) {
                    for (CateBean lullabyBean : allLullabiesBean.lullabies) {
                        List<MusicsModel> list = new ArrayList<>();

                        // Remote favorite ids are merged while the categories are walked in order,
                        // so they only mark items in this category and the ones after it; items in
                        // earlier categories were already built.
                        if (lullabyBean.cate_id == INT_REMOTE_FAV_CATEGORY) {
                            if (lullabyBean.albumSetId != null) {
                                for (Long item : lullabyBean.albumSetId) {
                                    favoriteList.put(item, item);
                                    Log.i(TAG, "FAV::loadData, MusicId, Id = " + item + ", " + item);
                                }
                            }
                            if (lullabyBean.musicSetId != null) {
                                for (Long item : lullabyBean.musicSetId) {
                                    favoriteList.put(item, item);
                                    Log.i(TAG, "FAV::loadData, MusicId, Id = " + item + ", " + item);
                                }
                            }
                        }

                        if (lullabyBean.musicSet != null) {
                            for (LullabyBean item : lullabyBean.musicSet) {
                                Log.i(TAG, "loadData, lullabyBean = " + item);
                                MusicsModel musicsModel = new MusicsModel(item);
                                // For example, a track with musicId 12 is collected if 12 was
                                // saved locally or listed by the favorite category before this
                                // point.
                                boolean collect = favoriteList.containsKey(musicsModel.getMusicId());
                                musicsModel.setCollect(collect);
                                musicsModel.setClassify(lullabyBean.name);
                                // Download state comes from whether the file is already in the
                                // sound cache; albums below get no such check.
                                musicsModel.setDownload(SoundUtils.isSoundFileCached(mContext, musicsModel.getFileName()));
                                list.add(musicsModel);

                                if (collect) {
                                    // The favorites list gets a clone, so it holds its own object
                                    // instead of the one in the category list.
                                    MusicsModel copyItem = (MusicsModel) musicsModel.clone();
                                    subList.add(copyItem);
                                }
                            }
                        }
                        if (lullabyBean.albumSet != null) {
                            for (AlbumBean album : lullabyBean.albumSet) {
                                Log.i(TAG, "loadData, albumBean = " + album);
                                MusicsModel musicsModel = new MusicsModel(album);
                                boolean collect = favoriteList.containsKey(musicsModel.getMusicId());
                                musicsModel.setCollect(collect);
                                musicsModel.setClassify(lullabyBean.name);
                                list.add(musicsModel);

                                // Each album track is built as a MusicsModel, serialized, and
                                // parsed back into a JsonArray that is stored on the album item as
                                // musicsSet; a null musicSet gives an empty array.
                                JsonArray model = new JsonArray();
                                ArrayList<LullabyBean> musicSet = album.musicSet;
                                if (musicSet != null) {
                                    for (LullabyBean item : musicSet) {
                                        Log.i(TAG, "loadData, lullabyBean = " + item);

                                        MusicsModel musicModel = new MusicsModel(item);
                                        String response = JsonConverter.toJson(musicModel);
                                        model.add(new JsonParser().parse(response).getAsJsonObject());
                                    }
                                }
                                musicsModel.musicsSet = model;

                                if (collect) {
                                    MusicsModel copyItem = (MusicsModel) musicsModel.clone();
                                    subList.add(copyItem);
                                }
                            }
                        }

                        // Sorted by ascending position; for example, positions 5, 1, 3 come out as
                        // 1, 3, 5.
                        Collections.sort(list, new Comparator<MusicsModel>() {
                            @Override
                            public int compare(MusicsModel o1, MusicsModel o2) {
                                return (int) (o1.position - o2.position);
                            }
                        });
                        // Keyed by category name in catalog order; a later category with the same
                        // name replaces the earlier list.
                        listMap.put(lullabyBean.name, list);
                    }

                    // Runs after every category is built, so the favorite category's list becomes
                    // the items collected from all categories, in place of its own tracks and
                    // albums.
                    for (CateBean lullabyBean : allLullabiesBean.lullabies) {
                        if (lullabyBean.cate_id == INT_REMOTE_FAV_CATEGORY) {
                            listMap.put(lullabyBean.name, subList);
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Emitted even after a caught error, so a partly filled map can reach the view; a missing
        // or unreadable file yields an empty map.
        emitter.onNext(listMap);
    }

    private void onDataLoaded(LinkedHashMap<String, List<MusicsModel>> results) throws Exception {
        Log.i(TAG, "LD::loadData, subscribe, isMain = " + isMainThread());
        // The view first gets the catalog from the local file; the remote fetch after it only
        // rewrites that file for the next load.
        if (mLullabiesView != null) mLullabiesView.showLullabies(results);

        AppExecutors.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadRemoteLullabies();
            }
        });
    }

    private void syncFavoriteRemote(MusicsModel item) {
        postFavoriteRemote(mContext, item, item.isCollect());
    }

    private AllLullabiesBean loadLocalLullabies() {
        AllLullabiesBean allLullabiesBean = null;
        try {
            // Gson runs in lenient mode, so slightly malformed JSON still parses; a missing file
            // or bad data returns null.
            String data = FileUtils.readFile(new File(getLullabiesFilePath(mContext)));
            Log.i(TAG, "API_LULLABY::loadLocalLullabies, ios_song.json = " + data);
            allLullabiesBean = new GsonBuilder().setLenient().create()
                    .fromJson(data, AllLullabiesBean.class);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return allLullabiesBean;
    }

    private void loadRemoteLullabies() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The stored token goes in a header; the body carries the app id and the stored
            // catalog version, -1 when none is stored.
            String accessToken = preferences.getString("UpgradeHelper_token", null);
            String language = LocaleUtils.getLanguage(mContext);
            String api = "https://cdn.example/sound/lullaby";
            Log.i(TAG, "API_LULLABY::loadRemoteLullabies, api, language = " + api + ", " + language);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(mContext));
            jsonObject.put("ver", MmkvUtils.decodeLong("lullabies_ver", -1L));
            Log.i(TAG, "API_LULLABY::loadRemoteLullabies, post = " + jsonObject);

            OkHttpClient client = HttpClientUtil.buildClient(15, TimeUnit.SECONDS);
            Request.Builder builder = new Request.Builder();
            builder.url(api);
            builder.addHeader("token", accessToken);
            builder.addHeader("Accept-Language", language);
            builder.post(RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, jsonObject.toString()));
            // execute blocks, so this method is only called from the executor in onDataLoaded.
            Response response = client.newCall(builder.build()).execute();
            Log.i(TAG, "API_LULLABY::loadRemoteLullabies, code = " + response.code());
            if (response.code() == 200) {
                String body = response.body().string().trim();
                Log.i(TAG, "API_LULLABY::loadRemoteLullabies, body = " + body);

                JSONObject resp = new JSONObject(body);
                // The new version is stored before the payload is checked, so it is kept even when
                // the file is not replaced.
                int ver = resp.getInt("ver");
                MmkvUtils.encode("lullabies_ver", ver);

                String data = resp.getString("data");
                // Only a payload longer than 512 characters replaces the catalog; shorter or empty
                // data leaves the existing file as it is.
                if (!TextUtils.isEmpty(data) && data.length() > 512) {
                    String dataFilePath = getLullabiesFilePath(mContext);
                    // The data goes to a .downloading file first; then the old catalog is deleted
                    // and the new file renamed into its place. The side file is deleted beforehand
                    // because appendToFile adds to any existing content.
                    String dataDownloadPath = dataFilePath + ".downloading";
                    FileUtil.deletePathByName(dataDownloadPath);
                    FileUtil.appendToFile(data, dataDownloadPath);
                    FileUtil.deletePathByName(dataFilePath);
                    FileUtil.renameFile(dataDownloadPath, dataFilePath);
                }
            }
            response.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.i(TAG, "API_LULLABY::loadRemoteLullabies, Throwable = " + throwable);
        }
    }

    /**
     * 将收藏状态同步到服务器
     */
    public static void postFavoriteRemote(Context context, MusicsModel musics, boolean favorite) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String accessToken = preferences.getString("UpgradeHelper_token", null);
            String api = "https://cdn.example/sound/lullaby_fav";
            Log.i(TAG, "API_LULLABY::postRemoteLullabiesFav, api = " + api);

            // Sends the app id, the item's musicId and the new favorite flag. The reply body is
            // only logged, and any failure is caught, leaving the local favorite unchanged.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("id", musics.getMusicId());
            jsonObject.put("fav", favorite);
            Log.i(TAG, "API_LULLABY::postRemoteLullabiesFav, post = " + jsonObject);

            OkHttpClient client = HttpClientUtil.buildClient(15, TimeUnit.SECONDS);
            Request.Builder builder = new Request.Builder();
            builder.url(api);
            builder.addHeader("token", accessToken);
            builder.post(RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, jsonObject.toString()));
            Response response = client.newCall(builder.build()).execute();
            Log.i(TAG, "API_LULLABY::postRemoteLullabiesFav, code = " + response.code());
            if (response.code() == 200) {
                String body = response.body().string().trim();
                Log.i(TAG, "API_LULLABY::postRemoteLullabiesFav, body = " + body);
            }
            response.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.i(TAG, "API_LULLABY::postRemoteLullabiesFav, Throwable = " + throwable);
        }
    }
}

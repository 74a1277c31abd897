/*
 * Shows one album's tracks as a single-column list with an author header and a bottom bar for the
 * current sound. handleIntent decodes the track list from the launch extras and marks each track
 * as cached, favourite, loading or playing. initViews then builds the adapter from that list, and
 * bindListeners wires clicks onto views that initViews created. Row clicks go to the presenter,
 * which plays, pauses or downloads. Playback changes come back as EventBus events that redraw the
 * bar, the rows and the loading spinner. The chosen play length is kept in the static
 * SoundPlayerService.soundLength, which both the length popup and the progress bar use.
 */
package com.garsatix.snore.insomnia.lullabies;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.annotations.ComponentMarker;
import app.bus.EventMessage;
import app.player.SoundPlayController;
import app.sleep.util.UserCache;
import app.common.SpanUtils;
import app.context.IntentUtils;
import app.log.LogUtil;

import com.garsatix.snore.common.adapter.BaseQuickAdapter;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.utils.JsonConverter;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.db.FavoriteMusicDao;
import com.garsatix.snore.insomnia.lullabies.popup.MusicLengthPopupWindow;
import com.evdavan.aio.App;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.df_sound.SoundSettingActivity;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.aio.vip.VipHalfActivity;
import com.evdavan.control.play.SoundPlayerService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.android.view.ScreenUtil;
import util.com.squareup.picasso.wrapper.PicassoWrapper;

@ComponentMarker
public class MusicsAlbumActivity extends BaseActivity<MusicsAlbumPresenterImpl> {

    /**
     * Author cover, name, description and category come from the launch extras in handleIntent.
     * Name, cover and description fill the author header, and classify and authorName are set on
     * every track.
     */
    private String authorCover;
    private String authorName;
    private String desc;
    private String classify;

    /**
     * Holder for the bottom playing bar. It is created in initViews and used by every click and
     * event handler below, so those need initViews to have run.
     */
    private MusicItemViewHolder playingLayout;
    private AuthorViewHolder authorLayout;

    private MusicsAlbumAdapter adapter;
    /**
     * Track list decoded from the DATA extra; the adapter is built on this list.
     */
    private List<MusicsModel> musics;
    /**
     * Created on the first length click and reused after that.
     */
    private MusicLengthPopupWindow lengthPopupWindow;
    private RecyclerView recyclerView;

    @Override
    protected int getLayoutId() {
        return R.layout.musics_album_activity;
    }

    /**
     * Reads the extras written by start and prepares the tracks before the adapter exists. Any
     * failure, such as unparsable DATA, is logged and ends the loop there, so later tracks keep
     * the flags parsed from JSON.
     */
    @Override
    protected void handleIntent(Intent intent) {
        try {
            String title = intent.getStringExtra("title");
            TextView titleTv = findViewById(R.id.title_text);
            titleTv.setText(title);
            String cover = intent.getStringExtra("cover");
            ImageView imgView = findViewById(R.id.top_image);
            Log.i(MusicsAlbumActivity.class.getSimpleName(), "handleIntent, cover, imgView = " + cover + ", " + imgView);
            PicassoWrapper.with(context).load(cover).into(imgView);
            authorName = intent.getStringExtra("authorName");
            authorCover = intent.getStringExtra("authorCover");
            desc = intent.getStringExtra("desc");
            classify = intent.getStringExtra("classify");
            String data = intent.getStringExtra("DATA");
            Log.i("MusicsAlbumActivity", "ALBUM::handleIntent, data = " + data);
            musics = JsonConverter.getListFromJSON(data, MusicsModel[].class);
            // Favourite ids are collected once, so each track's favourite flag is a lookup in this
            // list.
            List<MusicsModel> all = FavoriteMusicDao.getInstance(context).findAll2();
            List<Long> ids = new ArrayList<>();
            for (MusicsModel model : all) {
                ids.add(model.getMusicId());
            }
            MusicsModel playing = SoundUtils.getSoundSource();
            for (MusicsModel music : musics) {
                // A track counts as downloaded when its file is already in the sound cache.
                music.setDownload(SoundUtils.isSoundFileCached(context, music.getFileName()));
                music.setCollect(ids.contains(music.getMusicId()));
                music.setClassify(classify);
                // The cover string is a drawable name. getIdentifier returns 0 when no drawable
                // has that name.
                int resId = context.getResources().getIdentifier(music.getCover(), "drawable", context.getPackageName());
                music.setCoverRes(resId);
                music.authorName = authorName;
                // An id in App.timestamps marks a fetch in progress. The row shows as loading and
                // is treated as not downloaded even if a file exists, so a click on it neither
                // plays it nor starts a second download.
                boolean contains = App.timestamps.contains(music.getMusicId());
                if (contains) {
                    music.setLoading(contains);
                    music.setDownload(false);
                }
                // Only the track matching the saved sound source takes the service's current
                // status; other tracks keep their parsed value.
                if (playing != null && playing.getMusicId() == music.getMusicId()) {
                    music.playStatus = SoundPlayerService.status;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.i(MusicsAlbumActivity.class.getSimpleName(), "handleIntent, Throwable = " + t);
        }
    }

    /**
     * A relaunch of this activity reuses handleIntent on the new extras.
     */
    @Override
    protected void handleNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Uses adapter and playingLayout, both of which initViews creates.
     */
    @Override
    protected void bindListeners() {
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Log.i("MusicsAlbumActivity", "setOnItemChildClickListener, position = " + position);
                MusicsModel item = (MusicsModel) MusicsAlbumActivity.this.adapter.getItem(position);
                // A position with no item ends the click.
                if (item == null) {
                    return;
                }
                Log.i("MusicsAlbumActivity", "setOnItemChildClickListener, item = " + item);
                // A VIP-only track, tapped by a non-VIP user, opens a purchase path. A VIP-type
                // dialog comes first if one is shown. Otherwise the half-screen VIP page opens
                // when VipHalfActivity.isNeedShow allows it, or else the full VIP menu. Both pages
                // get this screen's tag and the track's file name.
                if (item.isVipOnly() && !UserCache.isVip(context)) {
                    getActivity();
                    boolean showed = MainActivity.showVipTypeDialog(MusicsAlbumActivity.this);
                    if (!showed) {
                        boolean showHalfVip = VipHalfActivity.isNeedShow(context);
                        if (showHalfVip) {
                            Intent intent = new Intent(context, VipHalfActivity.class);
                            intent.putExtra("page_from", MusicsFragment.TAG);
                            intent.putExtra("purchase_from", item.getFileName());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, MainMenuVipActivity.class);
                            intent.putExtra("page_from", MusicsFragment.TAG);
                            intent.putExtra("purchase_from", item.getFileName());
                            startActivity(intent);
                        }
                    }
                } else {
                    // Tracks not cached yet are fetched first and play once they are.
                    if (item.isDownload()) {
                        presenter.playOrPauseMusic(item);
                    } else {
                        // A track that is already loading is ignored, so repeated taps don't start
                        // a second download.
                        if (!item.isLoading()) presenter.downloadMusic(item);
                    }
                }
            }
        });
        // All four bar views share clickListener, which tells them apart by identity.
        playingLayout.musicImage.setOnClickListener(clickListener);
        playingLayout.musicTime.setOnClickListener(clickListener);
        playingLayout.timeImage.setOnClickListener(clickListener);
        playingLayout.closeImage.setOnClickListener(clickListener);
    }

    @Override
    protected void initViews() {
        try {
            // Built from musics, so handleIntent must have filled the list first.
            adapter = new MusicsAlbumAdapter(getApplicationContext(), musics);
            recyclerView = findViewById(R.id.recycler_view);
            // Add and change animations are turned off because rows are redrawn with
            // notifyItemChanged on every status and download update; this makes those redraws
            // happen in place. The cast assumes the view's animator is a SimpleItemAnimator.
            if (recyclerView.getItemAnimator() != null) {
                recyclerView.getItemAnimator().setAddDuration(0);
                SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
                animator.setSupportsChangeAnimations(false);
            }
            // One span makes the staggered grid a plain vertical list.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
            recyclerView.setAdapter(adapter);

            playingLayout = new MusicItemViewHolder(findViewById(R.id.music_playing_layout));
            // Shows the saved play length by indexing the length-name array with the saved index.
            playingLayout.musicTime.setText(SoundUtils.getLengthNames(context)[SoundUtils.getLengthIndex(context)]);
            playingLayout.musicImage.setImageResource(SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing ?
                    R.drawable.ic_sound_stop : R.drawable.ic_sound_start);

            updatePlayingName();

            authorLayout = new AuthorViewHolder(findViewById(R.id.author_container));
            authorLayout.authorName.setText(SpanUtils.formatString(this, R.string.musics_album_activity_author_name, authorName));
            authorLayout.authorDesc.setText(desc);
            // Without an author cover, the image keeps its layout default.
            if (!TextUtils.isEmpty(authorCover)) {
                int resId = context.getResources().getIdentifier(authorCover, "drawable", context.getPackageName());
                authorLayout.authorImage.setImageResource(resId);
            }

            findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Top padding equal to the status bar height keeps the title bar below the status bar.
            findViewById(R.id.title_bar_container).setPadding(0, StatusBarUtils.getStatusBarHeight(), 0, 0);

            // The bar starts visible only if something is playing when the screen opens; a later
            // Playing event shows it again.
            if (SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing) {
                playingLayout.itemView.setVisibility(View.VISIBLE);
                playingLayout.progressView.setVisibility(View.VISIBLE);
            } else {
                playingLayout.itemView.setVisibility(View.GONE);
                playingLayout.progressView.setVisibility(View.GONE);
            }

            // The page spinner starts in step with the service's current state.
            updateLoading();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected MusicsAlbumPresenterImpl createPresenter() {
        return new MusicsAlbumPresenterImpl(context);
    }

    /**
     * Removes the listener that onPostCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Stopped and Paused both show the start icon, but only Stopped hides the progress. Playing
     * shows the stop icon, refreshes the name and reveals the bar. Every status then resyncs all
     * rows and the page spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(SoundPlayerService.StatusEvent event) {
        LogUtil.logVerbose("MusicsAlbumActivity", "onMusicEvent, StatusEvent = " + event);
        if (event.status == SoundPlayerService.PlayerStatus.Stopped) {
            playingLayout.musicImage.setImageResource(R.drawable.ic_sound_start);
            playingLayout.progressView.setVisibility(View.GONE);
        } else if (event.status == SoundPlayerService.PlayerStatus.Paused) {
            playingLayout.musicImage.setImageResource(R.drawable.ic_sound_start);
        } else if (event.status == SoundPlayerService.PlayerStatus.Playing) {
            playingLayout.musicImage.setImageResource(R.drawable.ic_sound_stop);
            playingLayout.progressView.setVisibility(View.VISIBLE);
            updatePlayingName();
            ScreenUtil.setVisible(playingLayout.itemView, true);
        }
        updatePlayStatus(event.musicId, event.status);
        updateLoading();
    }

    /**
     * The bar runs from 0 to 1000. It shows progress only when SoundSettingActivity.isActivated is
     * true and time remains; otherwise it resets to 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(SoundPlayerService.ProgressEvent event) {
        try {
            Log.i("MusicsAlbumActivity", "PL::onPlayEvent, mPlayedLength, mSoundLength = " + event.playedLength + ", " + event.soundLength);
            boolean enabled = SoundSettingActivity.isActivated(getApplicationContext());
            long duration = event.soundLength - event.playedLength;
            playingLayout.progressView.setMax(1000);
            if (enabled && duration >= 0) {
                // Elapsed share of the selected play length, in thousandths
                int process = 1000 - (int) (duration * 1000 / SoundPlayerService.soundLength);
                // The remaining time comes from the event, but the divisor is the static length
                // chosen in setPlayLength. Example: a selected length of 600 and 150 remaining
                // give 1000 - 250 = 750. If the remaining time is more than the selected length,
                // the value goes negative and the clamp pins it to 0.
                playingLayout.progressView.setProgress(MathUtils.clamp(process, 0, 1000));
            } else {
                playingLayout.progressView.setProgress(0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Registered here and removed in onDestroy; the listener redraws the rows when the VIP flag
     * changes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Rebinds every row, because each row's loading spinner depends on
     * SoundPlayerService.playOnStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(SoundPlayerService.ToggleEvent event) {
        Log.i("MusicsAlbumActivity", "AVC::onMusicEvent, isLoading = " + event.enabled);
        adapter.notifyDataSetChanged();
        updateLoading();
    }

    /**
     * Both handled codes carry a MusicsModel that replaces the matching row; other codes are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(EventMessage event) {
        switch (event.code) {
            case 103:
                MusicsModel musicsModel = (MusicsModel) event.obj;
                adapter.updateItem(musicsModel);
                break;
            case 104:
                MusicsModel fromJSON = (MusicsModel) event.obj;
                adapter.updateItem(fromJSON);
                break;
            default:
        }
    }

    /**
     * Falls back to the default sound when no sound source is saved.
     */
    private void updatePlayingName() {
        MusicsModel model = SoundUtils.getSoundSource();
        if (model == null) {
            model = SoundUtils.createDefaultSound();
        }
        if (model != null) {
            playingLayout.musicName.setText(model.getName());
        }
    }

    /**
     * Gives the status to rows with the given id and sets Paused on every other row, so only that
     * track can show as playing. Each row is redrawn.
     */
    private void updatePlayStatus(long musicId, SoundPlayerService.PlayerStatus status) {
        try {
            MusicsModel model;
            for (int i = 0; i < adapter.getData().size(); i++) {
                model = (MusicsModel) adapter.getData().get(i);
                if (model.getMusicId() == musicId) {
                    model.playStatus = status;
                    adapter.notifyItemChanged(i);
                } else {
                    model.playStatus = SoundPlayerService.PlayerStatus.Paused;
                    adapter.notifyItemChanged(i);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The play icon toggles playback through the presenter, and the time text or clock icon opens
     * the length popup. Close stops the controller and the service, hides the bar and posts
     * StopPlaybackEvent for other subscribers.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == playingLayout.musicImage) {
                presenter.togglePlayback();
            } else if (view == playingLayout.musicTime || view == playingLayout.timeImage) {
                showLengthPopup();
            } else if (view == playingLayout.closeImage) {
                SoundPlayController.getInstance().stop();
                SoundPlayerService.stopService(context);
                playingLayout.itemView.setVisibility(View.GONE);
                EventBus.getDefault().post(new StopPlaybackEvent());
            }
        }
    };
    /**
     * Redraws all rows when the key_int_is_vip preference changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                if ("key_int_is_vip".equals(key)) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    private void showLengthPopup() {
        if (lengthPopupWindow == null) {
            getActivity();
            lengthPopupWindow = new MusicLengthPopupWindow(this);
            lengthPopupWindow.setListener((length, lengthName) -> setPlayLength(length, lengthName));
        }
        // measure(0, 0) passes UNSPECIFIED specs, which gives the popup's natural size before it
        // is shown.
        lengthPopupWindow.getContentView().measure(0, 0);
        int width = lengthPopupWindow.getContentView().getMeasuredWidth();
        int[] location = new int[2];
        playingLayout.timeImage.getLocationOnScreen(location);
        // The x offset puts the popup's right edge at the centre of the time icon. Example: an
        // icon at x 900 and width 60 gives 930, so a 400-wide popup gets 530. The y offset raises
        // the popup by its own height plus 63 dp, so its bottom sits 63 dp above the bar's bottom.
        int offset = location[0] + playingLayout.timeImage.getWidth() / 2;
        lengthPopupWindow.showAsDropDown(playingLayout.itemView, offset - width,
                -lengthPopupWindow.getContentView().getMeasuredHeight() - ScreenUtil.dpToPx(context, 63.0F));
    }

    /**
     * Writes the shared static length that onPlayEvent divides by, and shows its name.
     */
    private void setPlayLength(long length, String lengthName) {
        SoundPlayerService.soundLength = length;
        playingLayout.musicTime.setText(lengthName);
    }

    /**
     * Packs the album item into the extras that handleIntent reads. The tracks travel as JSON
     * under DATA.
     */
    public static void start(Context context, MusicsModel item) {
        Bundle bundle = new Bundle();
        bundle.putString("title", item.getName());
        bundle.putString("cover", item.getCover());
        bundle.putString("authorName", item.authorName);
        bundle.putString("authorCover", item.authorCover);
        bundle.putString("desc", item.desc);
        bundle.putString("classify", item.getClassify());

        String json = JsonConverter.toJson(item.musicsSet);
        bundle.putString("DATA", json);
        IntentUtils.startActivityWithExtras(context, MusicsAlbumActivity.class, bundle);
    }

    /**
     * The page spinner shows only while the service status is Playing and playOnStart is set. A
     * missing view or any other failure is swallowed.
     */
    private void updateLoading() {
        try {
            boolean isPlaying = SoundPlayerService.getStatus() == SoundPlayerService.PlayerStatus.Playing;
            boolean isLoading = SoundPlayerService.playOnStart;
            LogUtil.logVerbose("MusicsAlbumActivity", "AVC::updateLoading, isPlaying, isLoading = " + isPlaying + ", " + isLoading);
            View loadingProgressbar = findViewById(R.id.loading_progressbar);
            loadingProgressbar.setVisibility(isPlaying && isLoading ? View.VISIBLE : View.GONE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Posted when playback is closed from the playing bar. */
    public static final class StopPlaybackEvent {
    }
}

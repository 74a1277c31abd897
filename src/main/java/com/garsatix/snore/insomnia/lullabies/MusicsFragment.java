/*
 * Shows one page of sound items in a two-column staggered grid, built from a page number and a
 * JSON list that newInstance places in the arguments. initViews reads those arguments, creates the
 * adapter, adds a lock row on page 1 and shows the empty layout when nothing is listed. A tap on
 * an item opens an album screen, sends a non-VIP user to a VIP screen, plays a downloaded sound,
 * or starts its download through the presenter. Event bus messages, handled on the main thread,
 * refresh rows when player status, collected items or VIP state change.
 */
package com.garsatix.snore.insomnia.lullabies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.annotations.ComponentMarker;
import app.bus.EventMessage;
import app.sleep.util.UserCache;

import com.garsatix.snore.common.base.BasePresenterFragment;
import com.garsatix.snore.common.utils.JsonConverter;
import com.garsatix.snore.common.utils.LogUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.adapter.MusicsAdapter;
import com.garsatix.snore.insomnia.lullabies.view.MusicsView;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabiesPresenterImpl;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.aio.vip.VipHalfActivity;
import com.evdavan.control.play.SoundPlayerService;

import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import util.android.view.ScreenUtil;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ComponentMarker
public class MusicsFragment extends BasePresenterFragment<LullabiesPresenterImpl> implements MusicsView {

    /**
     * Serves as the log tag and also as the page_from extra sent to the VIP screens.
     */
    public static String TAG = "MusicsFragment";

    /**
     * Read from the PAGE argument. Page 0 adds and removes rows as items are collected or
     * uncollected, and page 1 carries the lock row. Any other page only refreshes matching rows.
     */
    private int pageType;

    private RecyclerView recyclerView;
    private View emptyLayout;

    private MusicsAdapter musicsAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_musics;
    }

    @Override
    protected void initViews(View view) {
        // Relies on the arguments being set before initViews runs, as newInstance does with the
        // PAGE and DATA keys.
        pageType = arguments.getInt("PAGE");

        recyclerView = findViewById(R.id.recycler_view);
        emptyLayout = findViewById(R.id.empty_layout);

        musicsAdapter = new MusicsAdapter(context);
        // Add animations are zeroed and change animations turned off, so the frequent updateItem
        // and notifyDataSetChanged refreshes redraw rows without animating them.
        if (recyclerView.getItemAnimator() != null) {
            recyclerView.getItemAnimator().setAddDuration(0);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(musicsAdapter);
        // The list is deserialized from the JSON string written by newInstance. Later events
        // therefore find their row through equals rather than by object identity.
        musicsAdapter.setNewData(JsonConverter.getListFromJSON(arguments.getString("DATA"), MusicsModel[].class));
        // addLockItem does nothing for VIP users and never inserts a second lock row.
        if (pageType == 1) {
            musicsAdapter.addLockItem();
        }

        // Checked after the lock row is added. A page-1 list with no sounds still holds one row
        // for a non-VIP user, so the empty layout stays hidden.
        ScreenUtil.setVisible(emptyLayout, musicsAdapter.getItemCount() == 0);
    }

    @Override
    protected void bindListeners() {
        // One listener handles every child click, and a position with no item ends the handler.
        musicsAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            MusicsModel musicsModel = musicsAdapter.getItem(position);
            if (musicsModel == null) return;

            switch (view.getId()) {
                case R.id.music_bg_iv:
                    // Album rows skip the VIP and download checks and open their own screen.
                    if (musicsModel.isMusicsAlbum) {
                        LogUtil.logVerbose(TAG, "ALBUM::setOnItemChildClickListener, item.musicsSet = "+ musicsModel.musicsSet);

                        MusicsAlbumActivity.start(getContext(), musicsModel);
                        return;
                    }

                    FirebaseUtil.logEvent(context, musicsModel.getName());
                    // A non-VIP user never plays a VIP-only item. If showVipTypeDialog returns
                    // false, one of two VIP screens opens with the item's file name as
                    // purchase_from.
                    if (musicsModel.isVipOnly() && !UserCache.isVip(context)) {
                        if (!MainActivity.showVipTypeDialog(getActivity())) {
                            if (VipHalfActivity.isNeedShow(getContext())) {
                                Intent intent = new Intent(getContext(), VipHalfActivity.class);
                                intent.putExtra("page_from", TAG);
                                intent.putExtra("purchase_from", musicsModel.getFileName());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, MainMenuVipActivity.class);
                                intent.putExtra("page_from", TAG);
                                intent.putExtra("purchase_from", musicsModel.getFileName());
                                startActivity(intent);
                            }
                        }
                    } else if (musicsModel.isDownload()) {
                        presenter.playOrPauseMusic(musicsModel);
                    } else {
                        if (!musicsModel.isLoading()) presenter.downloadMusic(musicsModel);
                    }
                    break;
                case R.id.collect_iv:
                    presenter.onFavoriteClick(musicsModel);
                    break;
                // The lock row opens a VIP screen through the same dialog check, without a
                // purchase_from extra. On the VipHalfActivity path page_from is a fixed string
                // rather than TAG.
                case R.id.music_all_lock:
                    if (!MainActivity.showVipTypeDialog(getActivity())) {
                        if (VipHalfActivity.isNeedShow(getContext())) {
                            Intent intent = new Intent(getContext(), VipHalfActivity.class);
                            intent.putExtra("page_from", "VipActivity");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, MainMenuVipActivity.class);
                            intent.putExtra("page_from", TAG);
                            startActivity(intent);
                        }
                    }
                    break;
            }
        });
    }

    @Override
    protected LullabiesPresenterImpl createPresenter() {
        return new LullabiesPresenterImpl(context);
    }

    /**
     * A status or toggle change can move the selection or the playing state, and the rebind reads
     * both from SoundPlayerService, so every row is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(SoundPlayerService.StatusEvent status) {
        LogUtils.d(status.status);
        musicsAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(SoundPlayerService.ToggleEvent toggle) {
        LogUtils.d(toggle.enabled);
        musicsAdapter.notifyDataSetChanged();
    }

    /**
     * Both this method and onEventMainThread receive every EventMessage, and each acts only on its
     * own codes. Codes 102, 103 and 104 are cast to MusicsModel and must carry one in obj.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicEvent(EventMessage event) {
        LogUtils.d(pageType, event.code, event.obj);
        switch (event.code) {
            case 102:
                MusicsModel musicsModel = (MusicsModel) event.obj;
                // On page 0 a collected item is placed at the top and scrolled to, while an
                // uncollected one is removed. The empty layout is then checked again because the
                // list may have grown from or shrunk to zero.
                if (pageType == 0) {
                    if (musicsModel.isCollect()) {
                        // addData ignores an item that equals one already listed, so the same
                        // event twice still leaves a single row.
                        musicsAdapter.addData(0, musicsModel);
                        recyclerView.scrollToPosition(0);
                    } else {
                        musicsAdapter.removeItem(musicsModel);
                    }
                    ScreenUtil.setVisible(emptyLayout, musicsAdapter.getItemCount() == 0);
                } else {
                    // Other pages keep their list and only swap in the changed item's state.
                    musicsAdapter.updateItem(musicsModel);
                }
                break;
            case 103:
            case 104:
                MusicsModel item = (MusicsModel) event.obj;
                musicsAdapter.updateItem(item);
                break;
        }
    }

    /**
     * setVip rebinds every row with the new flag. Page 1 then adds or removes its lock row to
     * match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        if (event.code == 100) {
            // update vip state
            boolean isVip = UserCache.isVip(context);
            musicsAdapter.setVip(isVip);

            if (pageType == 1) {
                if (isVip) {
                    musicsAdapter.removeLockItem();
                } else {
                    musicsAdapter.addLockItem();
                }
            }
        }
    }


    /**
     * Reuses an existing arguments bundle if there is one. The list is stored as a JSON string, so
     * the fragment works from its own deserialized copy.
     */
    public static MusicsFragment newInstance(int number, List<MusicsModel> data) {
        MusicsFragment fragment = new MusicsFragment();
        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("PAGE", number);
        bundle.putString("DATA", JsonConverter.toJson(data));
        fragment.setArguments(bundle);
        return fragment;
    }
}

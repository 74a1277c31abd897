/*
 * Binds sound items to three row layouts in a staggered grid: a half-width music row, a full-width
 * album row (type 200) and a full-width lock row (type 100) marked by a special classify value.
 * getDefItemViewType picks the type, convert sends each row to its bind method, and
 * onViewAttachedToWindow makes album and lock rows span both columns. Rows show download, VIP and
 * play state taken at bind time from the cached VIP flag, SoundUtils and the static fields of
 * SoundPlayerService. The add, remove and update helpers find items with equals, and both add
 * methods skip duplicates.
 */
package com.garsatix.snore.insomnia.lullabies.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.sleep.util.UserCache;

import com.airbnb.lottie.LottieAnimationView;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.garsatix.snore.common.adapter.BaseMultiItemQuickAdapter;
import com.garsatix.snore.common.adapter.BaseViewHolder;
import util.android.view.ScreenUtil;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;

import app.common.SpanUtils;
import util.com.squareup.picasso.wrapper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MusicsAdapter extends BaseMultiItemQuickAdapter<MusicsModel, BaseViewHolder> {

    /**
     * Placeholder covers shared by every adapter instance and taken in turn through coverIndex.
     */
    private static final List<Integer> coverList = new ArrayList<>();

    static {
        coverList.add(R.drawable.sound_item_default_1);
        coverList.add(R.drawable.sound_item_default_2);
        coverList.add(R.drawable.sound_item_default_3);
        coverList.add(R.drawable.sound_item_default_4);
        coverList.add(R.drawable.sound_item_default_5);
    }

    /**
     * Static and advanced on every album or music bind. A row's placeholder therefore follows bind
     * order across all adapters, not its position, and may change when the row is bound again.
     */
    private static int coverIndex = 0;

    private final int itemWidth;
    private final int fullItemWidth;

    private boolean isVip;

    public MusicsAdapter(Context context) {
        // No list is passed at construction; data arrives later through setNewData.
        super(null);

        // The type numbers 100 and 200 must match those returned by getDefItemViewType and tested
        // in onViewAttachedToWindow.
        setDefaultViewTypeLayout(R.layout.item_musics);
        addItemType(100, R.layout.item_musics_lock);
        addItemType(200, R.layout.item_musics_album);

        // Cached here and changed afterwards only through setVip.
        isVip = UserCache.isVip(context);
        // Half-width cell: screen width less three 16dp gaps, halved. For a 1080 px screen at 3x
        // density that is (1080 - 48 * 3) / 2 = 468 px, and the full width on the next line is
        // 1080 - 96 = 984 px.
        itemWidth = (ScreenUtil.getDisplayWidth(context) - ScreenUtil.dpToPx(context, 16) * 3) / 2;
        fullItemWidth = ScreenUtil.getDisplayWidth(context) - ScreenUtil.dpToPx(context, 16) * 2;
    }

    @Override
    public void addData(int position, MusicsModel data) {
        // Scans the whole list. If any item equals data, nothing is inserted.
        boolean found = false;
        for (MusicsModel musicsModel : getData()) {
            if (data.equals(musicsModel)) {
                found = true;
                break;
            }
        }
        if (!found) {
            super.addData(position, data);
        }
    }

    @Override
    public void addData(MusicsModel data) {
        // Applies the same equals check as the positioned overload before appending.
        boolean found = false;
        for (MusicsModel musicsModel : getData()) {
            if (data.equals(musicsModel)) {
                found = true;
                break;
            }
        }
        if (!found) {
            super.addData(data);
        }
    }

    public void addLockItem() {
        // Inserts at most one lock row and none for VIP users.
        if (isVip) return;
        boolean found = false;
        for (int i = 0; i < getItemCount(); i++) {
            MusicsModel musicsModel = getItem(i);
            if (isLockItem(musicsModel)) {
                found = true;
                break;
            }
        }
        if (!found) {
            // The lock row goes at index 2, or at the end when fewer than two items exist. With 0
            // items it lands at 0, with 1 item at 1, and with 5 items at 2.
            int insertIndex = getItemCount() < 2 ? getItemCount() : 2;
            // A blank model whose only set field is the classify marker that isLockItem tests.
            // super.addData skips the equals guard, and the loop above already keeps the row
            // unique.
            MusicsModel lockItem = new MusicsModel();
            lockItem.setClassify("music_lock_classify");
            super.addData(insertIndex, lockItem);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, MusicsModel item) {
        // A lock row binds only the click on its lock view.
        if (isLockItem(item)) {
            helper.addOnClickListener(R.id.music_all_lock);
        } else if (item.isMusicsAlbum) {
            bindAlbumItem(helper, item);
        } else {
            bindMusicItem(helper, item);
        }
    }

    /**
     * Returns false for null. A lock row is recognised only by its classify string.
     */
    private boolean isLockItem(MusicsModel item) {
        return item != null && TextUtils.equals(item.getClassify(), "music_lock_classify");
    }

    private void bindAlbumItem(BaseViewHolder helper, MusicsModel item) {
        ImageView coverImg = helper.getView(R.id.music_bg_iv);
        // The cast requires the cover view to sit in a ConstraintLayout.
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) coverImg.getLayoutParams();

        layoutParams.width = this.fullItemWidth;
        // Album covers keep a 328:200 aspect, so a 984 px width gives 984 * 200 / 328 = 600 px of
        // height.
        layoutParams.height = layoutParams.width * 200 / 328;
        coverImg.setLayoutParams(layoutParams);

        // The placeholder backs the cover URL load, or is shown directly when there is no cover
        // URL; the index advances on every bind either way.
        int coverRes = coverList.get(coverIndex++ % coverList.size());
        if (!TextUtils.isEmpty(item.getCover())) {
            ImageLoader.with(mContext).load(coverImg, item.getCover(), coverRes);
        } else {
            coverImg.setImageResource(coverRes);
        }

        helper.setText(R.id.music_name_tv, item.getName());

        // A missing musicsSet counts as zero songs in the label.
        int musicsCount = 0;

        if (item != null && item.musicsSet != null) {
            musicsCount = item.musicsSet.size();
        }

        helper.setText(R.id.music_time_tv, SpanUtils.formatString(mContext, R.string.musics_fragment_musics_count, musicsCount));
        helper.getView(R.id.collect_iv).setSelected(item.isCollect());
        // The animation view is hidden here and shown again below when this album is the current
        // sound source.
        helper.setGone(R.id.music_playing_lav, false);

        TextView timeTv = helper.getView(R.id.music_time_tv);
        if (timeTv != null) {
            if (item.isVipOnly()) {
                timeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                timeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // Cover and favorite taps go to the fragment's child-click listener.
        helper.addOnClickListener(R.id.collect_iv, R.id.music_bg_iv);
        helper.addOnClickListener(R.id.music_bg_iv);
        helper.setVisible(R.id.new_image, item.isNew);

        ImageView loadIv = helper.getView(R.id.music_load_iv);
        // Album rows never show the download icon.
        loadIv.setVisibility(View.GONE);

        // play state
        MusicsModel soundItem = SoundUtils.getSoundSource();
        // An album counts as selected when the current source has the same music id. Unlike music
        // rows, its animation runs whatever the player status is.
        boolean isSelected = soundItem != null && soundItem.getMusicId() == item.getMusicId();
        LottieAnimationView lottieAnimationView = helper.getView(R.id.music_playing_lav);

        if (isSelected) {
            helper.getView(R.id.mask_view).setSelected(true);
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.playAnimation();
        } else {
            helper.getView(R.id.mask_view).setSelected(false);
            lottieAnimationView.setVisibility(View.INVISIBLE);
            lottieAnimationView.cancelAnimation();
        }
    }

    private void bindMusicItem(BaseViewHolder helper, MusicsModel item) {
        ImageView coverImg = helper.getView(R.id.music_bg_iv);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) coverImg.getLayoutParams();

        layoutParams.width = this.itemWidth;
        // Music covers keep a 156:198 aspect, so a 468 px cell gives 468 * 198 / 156 = 594 px of
        // height.
        layoutParams.height = layoutParams.width * 198 / 156;
        coverImg.setLayoutParams(layoutParams);

        int coverRes = coverList.get(coverIndex++ % coverList.size());
        if (!TextUtils.isEmpty(item.getCover())) {
            ImageLoader.with(mContext).load(coverImg, item.getCover(), coverRes);
        } else {
            coverImg.setImageResource(coverRes);
        }

        helper.setText(R.id.music_name_tv, item.getName());
        helper.setText(R.id.music_time_tv, item.getTime());
        helper.getView(R.id.collect_iv).setSelected(item.isCollect());

        // && binds tighter than ||. The icon shows for any item not downloaded, and for a VIP-only
        // item when the user isn't VIP even if it is downloaded: false || (true && true) = true.
        boolean isShowDownloadIv = !item.isDownload() || !isVip && item.isVipOnly();
        helper.setGone(R.id.music_load_iv, isShowDownloadIv);

        ImageView loadIv = helper.getView(R.id.music_load_iv);
        TextView timeTv = helper.getView(R.id.music_time_tv);
        if (timeTv != null) {
            if (item.isVipOnly()) {
                // VIP-only items get a VIP badge to the left of their duration.
                timeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.musics_album_activity_ic_vip, 0, 0, 0);
            } else {
                timeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // Both indicators are reset first because rows are recycled. Then an item that is not
        // downloaded, or is VIP-only for a non-VIP user, shows the download icon, or the progress
        // ring while it is loading.
        CircleProgressBar progressBar = helper.getView(R.id.progress_view);
        progressBar.setVisibility(View.GONE);
        // Progress is set even while the ring is hidden, so it is current when the ring appears.
        progressBar.setProgress(item.downloadProgress);
        loadIv.setImageResource(R.drawable.ic_music_download);
        loadIv.setVisibility(View.GONE);

        if (isShowDownloadIv) {
            // While an item is loading, the progress ring replaces the download icon.
            if (!item.isLoading()) {
                loadIv.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        // play state
        MusicsModel soundItem = SoundUtils.getSoundSource();
        // Selection is by music id, so the mask stays highlighted on the current source even when
        // paused. The animation below also needs Playing status.
        boolean isSelected = soundItem != null && soundItem.getMusicId() == item.getMusicId();
        if (isSelected) {
            helper.getView(R.id.mask_view).setSelected(true);
        } else {
            helper.getView(R.id.mask_view).setSelected(false);
        }
        LottieAnimationView lottieAnimationView = helper.getView(R.id.music_playing_lav);
        boolean isPlaying = SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing;
        if (isPlaying && isSelected) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.playAnimation();
        } else {
            lottieAnimationView.setVisibility(View.INVISIBLE);
            lottieAnimationView.cancelAnimation();
        }

        View loadingProgressbar = helper.getView(R.id.music_loading_progressbar);
        // The loading spinner shows on the selected row only while playOnStart is set and the
        // status is Playing.
        if (isSelected && SoundPlayerService.playOnStart && SoundPlayerService.status == SoundPlayerService.PlayerStatus.Playing) {
            loadingProgressbar.setVisibility(View.VISIBLE);
        } else {
            loadingProgressbar.setVisibility(View.GONE);
        }

        // Cover and favorite taps go to the fragment's child-click listener.
        helper.addOnClickListener(R.id.collect_iv, R.id.music_bg_iv);
    }

    /**
     * Every row is rebound because download icons depend on isVip. Adding or removing the lock row
     * is left to the caller.
     */
    public void setVip(boolean isVip) {
        this.isVip = isVip;
        notifyDataSetChanged();
    }

    /**
     * Removes the first item equal to the argument. With no match the list is unchanged.
     */
    public void removeItem(MusicsModel item) {
        int pos = -1;
        for (int i = 0; i < getItemCount(); i++) {
            MusicsModel musicsModel = getItem(i);
            if (item.equals(musicsModel)) {
                pos = i;
                break;
            }
        }

        if (pos >= 0 && pos < getItemCount()) {
            super.remove(pos);
        }
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Album (200) and lock (100) rows span both grid columns, while music rows take one.
        int type = holder.getItemViewType();
        switch (type) {
            case 200:
                setFullSpan(holder);
                break;
            case 100:
                setFullSpan(holder);
                break;
        }
    }

    /**
     * Removes the first lock row found, if there is one.
     */
    public void removeLockItem() {
        int pos = -1;
        for (int i = 0; i < getItemCount(); i++) {
            MusicsModel musicsModel = getItem(i);
            if (isLockItem(musicsModel)) {
                pos = i;
                break;
            }
        }

        if (pos >= 0 && pos < getItemCount()) {
            remove(pos);
        }
    }

    /**
     * Replaces the first equal item with the given object and refreshes only that row, so state
     * carried by an event's model reaches the list. With no match nothing changes.
     */
    public void updateItem(MusicsModel item) {
        int pos = -1;
        for (int i = 0; i < getItemCount(); i++) {
            MusicsModel musicsModel = getItem(i);
            if (item.equals(musicsModel)) {
                pos = i;
                break;
            }
        }

        if (pos >= 0) {
            getData().set(pos, item);
            notifyItemChanged(pos);
        }
    }

    @Override
    protected int getDefItemViewType(int position) {
        MusicsModel item = getItem(position);
        // The lock check comes first: the lock row is a blank model that must be typed before the
        // album flag is read.
        if (isLockItem(item)) {
            return 100;
        } else if (item.isMusicsAlbum) {
            return 200;
        }
        return super.getDefItemViewType(position);
    }
}

/*
 * Binds each album track row: the name with a VIP badge, the duration, a download, progress or
 * play icon, highlight colours for the playing row, a per-row loading spinner and a position
 * number that starts at 1. Rows are recycled, so convert resets each view it touches before it
 * applies the track's state. updateItem lets the activity swap in an updated track, found by
 * equality.
 */
package com.garsatix.snore.insomnia.lullabies;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.sleep.util.UserCache;
import app.log.LogUtil;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.garsatix.snore.common.adapter.BaseMultiItemQuickAdapter;
import com.garsatix.snore.common.adapter.BaseViewHolder;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.evdavan.aio.df_sound.SoundUtils;
import com.evdavan.control.play.SoundPlayerService;

import java.util.List;

public class MusicsAlbumAdapter extends BaseMultiItemQuickAdapter<MusicsModel, BaseViewHolder> {

    /**
     * The context argument is not stored; the mContext used below comes from the base adapter.
     */
    public MusicsAlbumAdapter(Context context, List<MusicsModel> data) {
        super(data);
        setDefaultViewTypeLayout(R.layout.musics_album_activity_recycler_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, MusicsModel item) {
        // Clicks on the row root reach the activity's child-click listener.
        helper.addOnClickListener(R.id.root_container);
        helper.setText(R.id.music_name_tv, item.getName());
        helper.setText(R.id.music_time_tv, item.getTime());
        TextView tvName = helper.getView(R.id.music_name_tv);
        if (item.isVipOnly()) {
            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.musics_album_activity_ic_vip, 0);
        } else {
            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        ImageView imgView = helper.getView(R.id.music_load_iv);
        View rootView = helper.getView(R.id.content_container);
        // Selection and progress visibility are reset first, because a recycled holder may still
        // hold a previous row's state.
        rootView.setSelected(false);
        CircleProgressBar progressBar = helper.getView(R.id.progress_view);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(item.downloadProgress);
        LogUtil.logVerbose("MusicsAlbumAdapter", "convert, isDownload, isVip, isVipOnly = " + item.isDownload()
                + ", " + UserCache.isVip(mContext) + ", " + item.isVipOnly());
        // A track that isn't downloaded shows the circular progress in place of the icon while
        // loading, and the download icon otherwise. A downloaded track keeps the icon visible; a
        // Playing one also gets highlight colours and a selected container.
        if (!item.isDownload()) {
            setSelectingViews(helper, false);
            if (item.isLoading()) {
                progressBar.setVisibility(View.VISIBLE);
                imgView.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                imgView.setVisibility(View.VISIBLE);
                imgView.setImageResource(R.drawable.musics_album_adapter_ic_download);
            }
        } else {
            setSelectingViews(helper, false);
            progressBar.setVisibility(View.GONE);
            imgView.setVisibility(View.VISIBLE);
            if (item.playStatus == SoundPlayerService.PlayerStatus.Playing) {
                imgView.setImageResource(2131231206);
                imgView.clearAnimation();
                setSelectingViews(helper, true);
                rootView.setSelected(true);
            } else {
                imgView.setImageResource(2131231207);
                imgView.clearAnimation();
            }
        }
        MusicsModel model = SoundUtils.getSoundSource();
        boolean isModelPlaying = model != null && model.getMusicId() == item.getMusicId();
        boolean isPlaying = SoundPlayerService.getStatus() == SoundPlayerService.PlayerStatus.Playing;
        boolean isLoading = SoundPlayerService.playOnStart;
        View viewById = helper.getView(R.id.music_loading_progressbar);
        Log.i("MusicsAlbumAdapter", "AVC::convert, isModelPlaying, isPlaying, isLoading = " + isModelPlaying + ", " + isPlaying + ", " + isLoading);
        // The row spinner appears only on the saved sound source's row, and only while the service
        // is Playing and playOnStart is set. This matches the activity's page spinner.
        if (isModelPlaying && isPlaying && isLoading) {
            viewById.setVisibility(View.VISIBLE);
        } else {
            viewById.setVisibility(View.GONE);
        }
        // Position 0 is labelled 1, position 1 is labelled 2, and so on.
        helper.setText(R.id.music_bg_iv, String.valueOf(helper.getAdapterPosition() + 1));
    }

    /**
     * true gives a white name and a dark number on the solid background. false gives
     * white_transparent_60 to both texts and the plain item background.
     */
    private void setSelectingViews(BaseViewHolder helper, boolean isSelecting) {
        LogUtil.logVerbose("MusicsAlbumAdapter", "setViewsSelecting, selecting = " + isSelecting);
        if (isSelecting) {
            helper.setTextColor(R.id.music_name_tv, mContext.getResources().getColor(R.color.white));
            helper.setTextColor(R.id.music_bg_iv, Color.parseColor("#333333"));
            helper.setBackgroundRes(R.id.music_bg_iv, R.drawable.musics_album_activity_item_ic_bg_solid);
        } else {
            helper.setTextColor(R.id.music_name_tv, mContext.getResources().getColor(R.color.white_transparent_60));
            helper.setTextColor(R.id.music_bg_iv, mContext.getResources().getColor(R.color.white_transparent_60));
            helper.setBackgroundRes(R.id.music_bg_iv, R.drawable.musics_album_activity_item_ic_bg);
        }
    }

    /**
     * Replaces and redraws the first row whose track equals the given one under
     * MusicsModel.equals. With no match, nothing changes.
     */
    public void updateItem(MusicsModel musicsModel) {
        for (int i = 0; i < getItemCount(); i++) {
            if (musicsModel.equals(getItem(i))) {
                getData().set(i, musicsModel);
                notifyItemChanged(i);
                break;
            }
        }
    }
}

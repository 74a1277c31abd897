/*
 * Shows a popup list of play-length names and records the one the user picks. The adapter starts
 * with the row at the index SoundUtils has stored highlighted. Choosing a different row saves that
 * index, redraws the highlight and gives the listener the matching entry of durationOptions with
 * its name; choosing the current row only closes the popup. Both arrays are read by the same
 * index, so they must stay aligned.
 */
package com.garsatix.snore.insomnia.lullabies.popup;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsatix.snore.common.adapter.BaseQuickAdapter;
import com.garsatix.snore.common.adapter.BaseViewHolder;
import com.garsatix.snore.common.base.BasePopupWindow;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.df_sound.SoundUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicLengthPopupWindow extends BasePopupWindow {

    private RecyclerView recyclerView;
    private MusicLengthAdapter adapter;
    private LengthSelectListener listener;

    public MusicLengthPopupWindow(Activity context) {
        super(context);
    }

    @Override
    protected boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_music_length;
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.recycler_view);
        adapter = new MusicLengthAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            // Comparing against the stored selection keeps a tap on the length already chosen from
            // saving or notifying again.
            if (this.adapter.getSelectedPosition() != position) {
                this.adapter.setSelectedPosition(position);
                SoundUtils.saveLengthIndex(context, position);
                if (this.listener != null)
                    this.listener.onLengthSelected(SoundUtils.durationOptions[position], SoundUtils.getLengthNames(context)[position]);
            }
            // Runs on every tap, so the popup closes whether or not the selection changed.
            dismiss();
        });
    }

    public void setListener(LengthSelectListener listener) {
        this.listener = listener;
    }

    private static class MusicLengthAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        private int selectedPosition;

        public MusicLengthAdapter(Context context) {
            super(R.layout.item_music_length);
            // The starting highlight comes from the persisted index, so reopening the popup shows
            // the last saved choice.
            selectedPosition = SoundUtils.getLengthIndex(context);
            String[] lengths = SoundUtils.getLengthNames(context);
            setNewData(new ArrayList<>(Arrays.asList(lengths)));
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            int position = helper.getAdapterPosition();
            helper.setText(R.id.music_length_tv, item);
            // Only the row whose position equals selectedPosition gets the tinted color; every
            // other row is set to transparent, which also clears the tint from recycled views.
            helper.itemView.setBackgroundColor(selectedPosition == position ? 0x1a000000 : 0x00000000);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            // Rebinds every row, so the old highlight is removed and the new one is drawn.
            notifyDataSetChanged();
        }
    }

    public interface LengthSelectListener {
        /**
         * duration is the durationOptions value and text the length name at the chosen position.
         */
        void onLengthSelected(long duration, String text);
    }
}

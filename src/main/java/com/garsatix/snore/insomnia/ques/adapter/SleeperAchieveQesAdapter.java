/*
 * Binds question strings into rows and keeps one selected row; tapping a row records its position,
 * redraws every row so only that one shows as selected, then passes the click to any registered
 * item listener.
 */
package com.garsatix.snore.insomnia.ques.adapter;

import com.garsatix.snore.common.adapter.BaseQuickAdapter;
import com.garsatix.snore.common.adapter.BaseViewHolder;
import com.garsatix.snore.insomnia.R;

public class SleeperAchieveQesAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    /**
     * A value of -1 means no row is selected, so at first every row is drawn unselected.
     */
    private int selectePosition = -1;

    public SleeperAchieveQesAdapter() {
        super(R.layout.item_sleeper_achieve);
    }


    @Override
    protected void convert(BaseViewHolder holder, String qes) {
        // The layout position read at bind time is captured by the click lambda, so a tap selects
        // the position the row had when it was last bound.
        int position = holder.getLayoutPosition();
        holder.setText(R.id.title_tv, qes);
        holder.setGone(R.id.message_tv, false);
        holder.itemView.setSelected(position == selectePosition);
        holder.itemView.setOnClickListener(v -> {
                    selectePosition = position;
                    notifyDataSetChanged();
                    if (getOnItemClickListener() != null)
                        getOnItemClickListener().onItemClick(this, holder.itemView, position);
                }

        );
    }

}

/*
 * Supplies the banner widget with its page layout and a view holder, and builds the page data from
 * two string-array resources. A caller pairs loadBannerItems with this creator: each BannerItem
 * goes to a BannerViewHolder, whose updateUI writes the title and message into the views it looked
 * up in initView.
 */
package com.evdavan.aio.vip.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garsatix.snore.common.view.convenientbanner.holder.Holder;
import com.garsatix.snore.common.view.convenientbanner.holder.HolderCreator;
import com.garsatix.snore.insomnia.R;

import java.util.ArrayList;
import java.util.List;

public class VipBannerAdapter implements HolderCreator {

    private Context context;

    public VipBannerAdapter(Context context){
        this.context = context;
    }

    @Override
    public Holder createHolder(View itemView) {
        return new BannerViewHolder(itemView);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_vip_banner;
    }

    /**
     * Titles and messages are matched by index, so the two arrays must be the same length. If they
     * differ, the list comes back empty rather than partly filled; for example, 3 titles and 2
     * messages give no pages.
     */
    public List<BannerItem> loadBannerItems(){
        String[] title_array = context.getResources().getStringArray(R.array.vip_title_array);
        String[] message_array = context.getResources().getStringArray(R.array.vip_message_array);
        List<BannerItem> list = new ArrayList<>();
        if(title_array.length == message_array.length){
            for(int i=0;i<title_array.length;i++){
                list.add(new BannerItem(title_array[i], message_array[i]));
            }
        }
        return list;
    }

    private static class BannerViewHolder extends Holder<BannerItem>{

        private TextView titleView;

        private TextView messageView;

        public BannerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initView(View itemView) {
            // Views are looked up once here and reused by every later updateUI call.
            titleView = itemView.findViewById(R.id.title_tv);
            messageView = itemView.findViewById(R.id.message_tv);
        }

        @Override
        public void updateUI(BannerItem data) {
            titleView.setText(data.title);
            messageView.setText(data.message);
        }
    }

    private static class BannerItem{

        public String title;

        public String message;

        public BannerItem(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }


}

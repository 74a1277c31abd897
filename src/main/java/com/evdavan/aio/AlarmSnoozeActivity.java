/*
 * Lets the user choose how snooze works: smart mode, or a regular interval picked from a list
 * built from a string array. The mode flag and the interval index live in default shared
 * preferences, and static getters expose them to other screens such as the alarm settings snooze
 * row. Picking a list row deselects every other row, saves its position and stops any preview or
 * alarm sound. Choosing smart mode disables the whole list through updateModeViews.
 */
package com.evdavan.aio;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsatix.snore.insomnia.R;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.control.play.SoundPlayerService;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseRecyclerActivity;
import app.analytics.FirebaseUtil;
import util.android.view.ScreenUtil;
import util.android.view.ViewClicks;

public class AlarmSnoozeActivity extends BaseRecyclerActivity {

    /**
     * Rows for the adapter, which is built from this list in createAdapter; onCreate appends one
     * row per option.
     */
    List<SnoozeItem> items = new ArrayList<AlarmSnoozeActivity.SnoozeItem>();

    private View smartContainer;
    private ImageView smartImage;
    private View regularContainer;
    private ImageView regularImage;
    private TextView snoozeTips;

    @Override
    protected int getLayoutResId() {
        return R.layout.alarm_snooze_activity;
    }


    @Override
    protected String getLogTag() {
        return "AlarmSnoozeActivity";
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getAppContext());
    }


    @Override
    protected ItemAdapter createAdapter() {
        return new SnoozeAdapter(items);
    }

    @Override
    protected void onItemClick(View itemView, int index) {
        // Any playing preview is paused first. Every item is then deselected so exactly one stays
        // selected, the list is redrawn, and the position is saved as the regular interval index.
        // The player stop sits in its own try block, so it still runs if the first block throws.
        try {
            if (SoundPlayerService.isPlaying()) {
                SoundPlayerService.pause(getAppContext());
            }

            for (int i = 0; i < getAdapter().getItemCount(); i++) {
                SnoozeItem item = (SnoozeItem) getAdapter().getItems().get(i);
                item.selected = false;
            }

            SnoozeItem item = (SnoozeItem) getAdapter().getItems().get(index);
            item.selected = true;
            getAdapter().notifyDataSetChanged();
            PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putInt("key_int_alarm_snooze_regular_interval", index).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            AlarmPlayer.getInstance(getAppContext()).stop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.recycler;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.alarm_phase_activity_list_item;
    }

    public static boolean isSmartMode(Context context) {
        // Defaults to true, so smart mode is on until the user picks regular.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_int_alarm_snooze_smart_mode", true);
    }

    public static void setSmartMode(Context context, boolean smartMode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_int_alarm_snooze_smart_mode", smartMode).apply();
    }

    /**
     * Loaded on first use and kept for the rest of the process; later calls ignore their context.
     */
    public static String[] snoozeOptions;

    public static String[] getSnoozeOptions(Context context) {
        if (snoozeOptions == null) {
            snoozeOptions = context.getResources().getStringArray(R.array.alarm_snooze_arr);
        }
        return snoozeOptions;
    }

    /**
     * @return millis
     */
    public static long getSnoozeMillis(Context context) {
        // Maps the index to minutes, 0→1, 1→2, 2→3, 3→5, 4→7, 5→9 and any other index to 10, then
        // multiplies by 60000. The default index 3 gives 300000 ms.
        int index = getRegularInterval(context);
        return index == 0 ? 1 * 60 * 1000 : index == 1 ? 2 * 60 * 1000 :
                index == 2 ? 3 * 60 * 1000 : index == 3 ? 5 * 60 * 1000 : index == 4 ? 7 * 60 * 1000 : index == 5 ? 9 * 60 * 1000
                        : 10 * 60 * 1000;
    }

    public static int getRegularInterval(Context context) {
        // Reads index 3 when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_int_alarm_snooze_regular_interval", 3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.alarm_setting_activity_snooze_title);
        super.onCreate(savedInstanceState);
        // One item per option string in array order, so list positions line up with the stored
        // index.
        for (int i = 0; i < getSnoozeOptions(getAppContext()).length; i++) {
            SnoozeItem item = new SnoozeItem(getSnoozeOptions(getAppContext())[i]);
            items.add(item);
        }

        int selectedIndex = getRegularInterval(getAppContext());
        // The stored index is used directly as a list position, so it must be below the options
        // count.
        if (getAdapter().getItems() != null) {
            SnoozeItem item = (SnoozeItem) getAdapter().getItems().get(selectedIndex);
            item.selected = true;
        }

        smartContainer = findViewById(R.id.smart_container);
        ViewClicks.clicks(smartContainer).subscribe(clickListener);
        smartImage = (ImageView) findViewById(R.id.smart_image);

        regularContainer = findViewById(R.id.regular_container);
        ViewClicks.clicks(regularContainer).subscribe(clickListener);
        regularImage = (ImageView) findViewById(R.id.regular_image);

        snoozeTips = (TextView) findViewById(R.id.snooze_tips);
        updateModeViews(isSmartMode(getAppContext()));
    }

    /**
     * Each container stores its mode, redraws the mode views and logs one analytics event; clicks
     * from any other view are ignored.
     */
    private ViewClicks.Consumer<View> clickListener = new ViewClicks.Consumer<View>() {

        @Override
        public void accept(View view) throws Exception {
            if (view == smartContainer) {
                setSmartMode(getAppContext(), true);
                updateModeViews(true);
                FirebaseUtil.logEvent(getAppContext(), "alarm_snooze_smart");
            } else if (view == regularContainer) {
                setSmartMode(getAppContext(), false);
                updateModeViews(false);
                FirebaseUtil.logEvent(getAppContext(), "alarm_snooze_regular");
            }
        }
    };

    public void updateModeViews(boolean isSmartMode) {
        // Selects one image and clears the other, disables every list row in smart mode, and swaps
        // the tips text to match the mode.
        smartImage.setSelected(isSmartMode);
        regularImage.setSelected(!isSmartMode);

        ScreenUtil.setEnabledAll(getRecyclerView(), !isSmartMode);

        snoozeTips.setText(isSmartMode ? R.string.alarm_snooze_activity_snooze_smart_tips
                : R.string.alarm_snooze_activity_snooze_regular_tips);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private class SnoozeViewHolder extends ItemViewHolder {
        public ImageView checkImage;
        public TextView nameText;

        public SnoozeViewHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.name_text);
            checkImage = (ImageView) itemView.findViewById(R.id.check_image);
        }
    }

    /**
     * bindItem is left empty because onBindViewHolder, after calling super, draws each row from
     * its item: the label, blue text when selected and white otherwise, and the check image's
     * selected state.
     */
    private class SnoozeAdapter extends ItemAdapter {

        protected SnoozeAdapter(List<? extends ListItem> items) {
            super(items);
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        @Override
        protected void bindItem(int inPosition, ListItem item, ItemViewHolder viewHolder) {

        }

        @Override
        protected ItemViewHolder createViewHolder(View view) {
            return new SnoozeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            SnoozeItem item = (SnoozeItem) getItems().get(position);

            synchronized (item) {
                SnoozeViewHolder holder2 = (SnoozeViewHolder) holder;
                holder2.nameText.setText(item.label);
                int color = item.selected ? getAppContext().getResources().getColor(R.color.primary_blue_color) :
                        getAppContext().getResources().getColor(R.color.white);
                holder2.nameText.setTextColor(color);
                holder2.checkImage.setSelected(item.selected);
                Log.i("AlarmSnoozeActivity", "onClick, onBindViewHolder " + position);
            }

        }
    }

    /**
     * selected is the only per-row state: onCreate and onItemClick write it, and binding reads it.
     */
    private class SnoozeItem extends ListItem {

        boolean selected;
        String label;

        SnoozeItem(String label) {
            this.label = label;
        }
    }

}

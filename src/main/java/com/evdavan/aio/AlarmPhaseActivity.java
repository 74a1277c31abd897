/*
 * Lets the user pick, from a single-choice list, how long before the alarm time a wake-up phase
 * begins, and gives other screens static helpers to read that choice. The choice is stored as a
 * list position under one preference key. phaseIndexToMinutes turns that position into minutes,
 * getPhaseDurationMillis turns it into milliseconds, and getPhaseTimeRange combines it with the
 * stored alarm time into display text. Tapping a row pauses playing sound, moves the selection,
 * saves the position, refreshes the tip text and stops the alarm player.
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

import app.common.SpanUtils;
import app.activity.base.BaseRecyclerActivity;
import app.recycler.decor.DividerUtils;
import app.analytics.FirebaseUtil;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.alarm.AlarmTimeStore;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.control.play.SoundPlayerService;

import java.util.ArrayList;
import java.util.List;

public class AlarmPhaseActivity extends BaseRecyclerActivity {

    public static String[] phaseNames;
    /**
     * Loads the phase names once and caches them in a static field; later calls return that first
     * array and ignore the context passed in.
     */
    public static String[] getPhaseNames(Context context) {
        if (phaseNames == null) {
            phaseNames = context.getResources().getStringArray(R.array.alarm_phase_arr);
        }
        return phaseNames;
    }

    /**
     * Example: saved index 3 maps to 20 minutes, giving 20 * 60 * 1000 = 1,200,000 ms. The
     * arithmetic is done in long because phaseIndexToMinutes returns long.
     */
    public static long getPhaseDurationMillis(Context context) {
        return phaseIndexToMinutes(getSavedPhaseIndex(context))* 60 * 1000;
    }

    /**
     * Reads the position saved by onItemClick, defaulting to 0, which maps to no phase.
     */
    public static int getSavedPhaseIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_int_alarm_phase", 0);
    }

    public static String getPhaseTimeRange(Context context) {
        long timeMillis = AlarmTimeStore.loadTimeMillis(context);
        long phaseTimes = getPhaseDurationMillis(context);
        String str;
        // With no phase only the alarm time is shown; otherwise the range starts the phase
        // duration earlier, e.g. with index 4 the start is 30 minutes before the alarm time.
        if (phaseTimes == 0) {
            str = SleepFragment.twelveHourAmPmFormat.format(timeMillis);
        } else {
            String endText = SleepFragment.twelveHourAmPmFormat.format(timeMillis);
            String startText = SleepFragment.twelveHourAmPmFormat.format(timeMillis - phaseTimes);
            str = startText + " - " + endText;
        }
        return str;
    }

    List<PhaseItem> phaseItems = new ArrayList<>();
    private TextView tipsView;

    private void updateTipsText() {
        String range = getPhaseTimeRange(getAppContext());
        String text;
        // Picks the no-phase wording whenever the duration is zero; the range passed in is then
        // just the alarm time.
        if (getPhaseDurationMillis(getAppContext()) <= 0) {
            text = SpanUtils.formatString(getAppContext(), R.string.alarm_phase_activity_no_phase_tips, range);
        } else {
            text = SpanUtils.formatString(getAppContext(), R.string.alarm_phase_activity_phase_tips, range);
        }
        tipsView.setText(text);
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getAppContext());
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new PhaseAdapter(phaseItems);
    }

    @Override
    protected void onItemClick(View view, int position) {
        try {
            if (SoundPlayerService.isPlaying()) {
                SoundPlayerService.pause(getAppContext());
            }
            // Clears every row before marking the tapped one so that only one row stays selected.
            // The whole list is then redrawn because the previously selected row changed as well.
            for (int i = 0; i < getAdapter().getItemCount(); i++) {
                ((PhaseItem) getAdapter().getItems().get(i)).selected = false;
            }
            ((PhaseItem) getAdapter().getItems().get(position)).selected = true;
            getAdapter().notifyDataSetChanged();

            // Saves the list position itself, which getSavedPhaseIndex and phaseIndexToMinutes
            // read back, so the list order must match the minute mapping.
            PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .edit()
                    .putInt("key_int_alarm_phase", position)
                    .apply();
            updateTipsText();
            // Event names carry the minutes, e.g. position 2 logs alarm_phase_15m, while position
            // 0 logs alarm_phase_disable.
            final long minutes = phaseIndexToMinutes(position);
            if (minutes == 0) {
                FirebaseUtil.logEvent(getAppContext(), "alarm_phase_disable");
            } else {
                FirebaseUtil.logEvent(getAppContext(), "alarm_phase_" + minutes + "m");
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        // Kept in its own try so that the alarm player is stopped even when anything above threw.
        try {
            AlarmPlayer.getInstance(getAppContext()).stop();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.alarm_setting_activity_phase_title);
        super.onCreate(savedInstanceState);

        // Items are added to phaseItems, the list passed to PhaseAdapter in createAdapter; the row
        // at position 4 (30 minutes) gets the recommendation suffix appended.
        for (int i = 0; i < getPhaseNames(getAppContext()).length; i++) {
            String str = i == 4 ?
                    getPhaseNames(getAppContext())[i] + getString(R.string.alarm_setting_activity_phase_rec):
                    getPhaseNames(getAppContext())[i];
            PhaseItem item = new PhaseItem(str);
            phaseItems.add(item);
        }

        int index = getSavedPhaseIndex(getAppContext());

        // Marks the saved position as selected so the list opens showing the current choice.
        if (getAdapter().getItems() != null) {
            ((PhaseItem) getAdapter().getItems().get(index)).selected = true;
        }

        final RecyclerView.ItemDecoration itemDecoration = DividerUtils.createDivider(getAppContext(), R.drawable.base_horizontal_line);
        if (getRecyclerView() != null) {
            getRecyclerView().addItemDecoration(itemDecoration);
        }

        tipsView = findViewById(R.id.alarm_phase_tips);
        updateTipsText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Positions 0 to 4 map to 0, 10, 15, 20 and 30 minutes; every other value, including negatives
     * and anything past 4, maps to 45.
     */
    private static long phaseIndexToMinutes(long index) {
        long minutes = 0;
        if (index == 0) {
            minutes = 0;
        } else if (index == 1) {
            minutes = 10;
        } else if (index == 2) {
            minutes = 15;
        } else if (index == 3) {
            minutes =  20;
        } else if (index == 4) {
            minutes = 30;
        } else {
            minutes = 45;
        }
        return minutes;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.alarm_phase_activity;
    }

    @Override
    protected String getLogTag() {
        return "AlarmPhaseActivity";
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.alarm_phase_activity_list_item;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.recycler;
    }

    private class PhaseItem extends ListItem {
        String label;
        boolean selected;

        PhaseItem(String label) {
            this.label = label;
        }
    }

    private class NameViewHolder extends ItemViewHolder {
        public TextView nameText;
        public ImageView checkImage;

        public NameViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);
            checkImage = itemView.findViewById(R.id.check_image);
        }
    }

    class PhaseAdapter extends ItemAdapter {

        protected PhaseAdapter(List<? extends ListItem> itemList) {
            super(itemList);
        }

        /**
         * Left empty because all binding is done in onBindViewHolder below.
         */
        @Override
        protected void bindItem(int i, ListItem listItem, ItemViewHolder holder) {
            // do nothing
        }

        @Override
        protected ItemViewHolder createViewHolder(View view) {
            return new NameViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        /**
         * Selected rows get the blue text colour and a selected check image; all other rows get
         * white text.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            PhaseItem item = (PhaseItem) getItems().get(position);
            synchronized (item) {
                NameViewHolder vh = (NameViewHolder) holder;

                vh.nameText.setText(item.label);
                int color = getAppContext().getResources().getColor(item.selected ? R.color.primary_blue_color : R.color.white);
                vh.nameText.setTextColor(color);

                vh.checkImage.setSelected(item.selected);

                Log.i("AlarmPhaseActivity", "onClick, onBindViewHolder " + position);
            }
        }
    }
}

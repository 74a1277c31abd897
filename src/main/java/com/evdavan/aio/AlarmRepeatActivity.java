/*
 * Lets the user choose, from a multi-choice list of seven days, the weekdays on which the alarm
 * repeats. The days are stored as a bit mask through AlarmHelper. onCreate turns the saved mask
 * into day numbers and marks the matching rows. Each tap toggles one row and writes the mask back
 * with that day's bit set or flipped. List position p stands for day number p + 1 in both
 * directions.
 */
package com.evdavan.aio;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.base.BaseRecyclerActivity;
import app.recycler.decor.DividerUtils;

import com.garsatix.snore.insomnia.R;
import com.evdavan.control.alarm.AlarmHelper;

import java.util.ArrayList;
import java.util.List;

public class AlarmRepeatActivity extends BaseRecyclerActivity {

    /**
     * Rebuilt by populateDays on each onCreate, in the order of the seven string resources.
     */
    public static String[] dayNames;

    List<DayItem> dayItems = new ArrayList<>();

    /**
     * Converts the saved mask into a list of day numbers, which populateDays checks against each
     * position plus one.
     */
    private ArrayList<Integer> loadWeekdays() {
        int weekMarks = AlarmHelper.getWeekMarks(getAppContext());
        ArrayList<Integer> weeks = AlarmHelper.weekMarksToDays(weekMarks);
        Log.i("AlarmRepeatActivity", "AV::weeks = " + weeks);
        return weeks;
    }

    private void populateDays(ArrayList<Integer> selectedDays) {
        // Day names come from seven separate strings, one per row index 0 to 6, not from an array
        // resource.
        dayNames = new String[7];
        dayNames[0] = getString(R.string.alarm_repeat_day_1);
        dayNames[1] = getString(R.string.alarm_repeat_day_2);
        dayNames[2] = getString(R.string.alarm_repeat_day_3);
        dayNames[3] = getString(R.string.alarm_repeat_day_4);
        dayNames[4] = getString(R.string.alarm_repeat_day_5);
        dayNames[5] = getString(R.string.alarm_repeat_day_6);
        dayNames[6] = getString(R.string.alarm_repeat_day_7);

        for (int i = 0; i < dayNames.length; i++) {
            DayItem item = new DayItem(dayNames[i]);
            // Day numbers are one-based, so row i is selected when the list holds i + 1; e.g. a
            // list [1, 3] selects rows 0 and 2.
            if (selectedDays.contains(i + 1)) {
                item.selected = true;
            }
            dayItems.add(item);
        }
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getAppContext());
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new DayAdapter(dayItems);
    }

    @Override
    protected void onItemClick(View view, int position) {
        // The row's state is flipped first and only that row is redrawn, since in a multi-choice
        // list the other rows are unaffected.
        DayItem item = (DayItem) getAdapter().getItems().get(position);
        item.selected = !item.selected;
        getAdapter().notifyItemChanged(position);

        Log.i("AlarmRepeatActivity", "onClick, " + position + " = " + item.selected);
        // Converts the zero-based position to the one-based index used by weekMarkFromIndex, e.g.
        // position 2 gives index 3.
        int index = position + 1;
        if (item.selected) {
            int weekMarks = AlarmHelper.getWeekMarks(getAppContext());
            int mark = AlarmHelper.weekMarkFromIndex(index);
            // OR sets this day's bit and keeps the others as saved, so selecting a day whose bit
            // is already set changes nothing.
            int newMarks = weekMarks | mark;
            AlarmHelper.saveWeekMarks(getAppContext(), newMarks);
            Log.i("TAG", "onClick, " + AlarmHelper.toBinaryString7(weekMarks) + " | " + AlarmHelper.toBinaryString7(mark) + " = " + AlarmHelper.toBinaryString7(newMarks));
        } else {
            int weekMarks = AlarmHelper.getWeekMarks(getAppContext());
            int mark = AlarmHelper.weekMarkFromIndex(index);
            // XOR flips this day's bit, so it ends up off only if the saved mask had it on; the
            // other days' bits are kept.
            int newMarks = weekMarks ^ mark;
            AlarmHelper.saveWeekMarks(getAppContext(), newMarks);
            Log.i("TAG", "onClick, " + AlarmHelper.toBinaryString7(weekMarks) + " ^ " + AlarmHelper.toBinaryString7(mark) + " = " + AlarmHelper.toBinaryString7(newMarks));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.alarm_repeat);
        super.onCreate(savedInstanceState);

        // Rows are built after the base onCreate, from the mask saved at that moment.
        populateDays(loadWeekdays());

        final RecyclerView.ItemDecoration itemDecoration =
                DividerUtils.createDivider(getAppContext(), R.drawable.base_horizontal_line);
        getRecyclerView().addItemDecoration(itemDecoration);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_alarm_repeat;
    }

    @Override
    protected String getLogTag() {
        return "AlarmRepeatActivity";
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.activity_alarm_repeat_list_item;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.recycler;
    }


    private class DayItem extends ListItem {
        String label;
        boolean selected;

        DayItem(String label) {
            this.label = label;
        }
    }

    private class DayViewHolder extends ItemViewHolder {
        public TextView nameText;
        public ImageView checkImage;

        public DayViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);
            checkImage = itemView.findViewById(R.id.check_image);
        }
    }

    class DayAdapter extends ItemAdapter {

        protected DayAdapter(List<? extends ListItem> itemList) {
            super(itemList);
        }

        /**
         * Left empty because all binding happens in onBindViewHolder.
         */
        @Override
        protected void bindItem(int i, ListItem listItem, ItemViewHolder holder) {
            // do nothing
        }

        @Override
        protected ItemViewHolder createViewHolder(View view) {
            return new DayViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        /**
         * Draws the label; selected rows then get blue text and a selected check image, and other
         * rows get white text.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            DayItem item = (DayItem) getItems().get(position);
            synchronized (item) {
                DayViewHolder vh = (DayViewHolder) holder;

                vh.nameText.setText(item.label);
                int color = getAppContext().getResources().getColor(item.selected ? R.color.primary_blue_color : R.color.white);
                vh.nameText.setTextColor(color);

                vh.checkImage.setSelected(item.selected);

                Log.i("AlarmRepeatActivity", "onClick, onBindViewHolder " + position);
            }
        }
    }
}

/*
 * Shows the note panel for one record section. It has a free-text box capped at 800 characters and
 * a list of action counters, each kept between 0 and 9. Both are read from and written to
 * NoteDbHelper under section.sectionStartId. createView inflates the layout and attaches an
 * adapter over the still-empty list. onPostCreate then runs loadNotes and only afterwards adds the
 * text watcher, so putting the stored text into the box does not save it again. Text edits and
 * plus/minus taps write straight to the database only when UserCache.isVip is true; otherwise the
 * VIP dialog or VIP page opens.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.activity.base.BaseRecyclerActivity;
import app.bus.EventBusUtils;
import app.bus.EventMessage;
import app.sleep.util.UserCache;
import app.sleep.util.VipNavigator;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.result.SleepScoreCalculator;
import com.evdavan.aio.sleeping.NoteActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import util.android.view.ScreenUtil;

/**
 * Note panel for one record section. Note text and per-action counts are stored per section.sectionStartId.
 * Edits are allowed only for VIP users; otherwise the VIP dialog or VIP page opens.
 */
class EditableNoteDetailView extends ResultDetailView {

    /**
     * Icons are matched to NoteActivity.noteIds by array index, not by code. loadNotes stops at
     * the shortest of noteIds, noteSortOrders and this array.
     */
    private static final int[] noteIcons = {
            R.drawable.vip_sleeping_fragment_note_bathroom,
            R.drawable.vip_sleeping_fragment_note_drink,
            R.drawable.vip_sleeping_fragment_note_sex,
            R.drawable.vip_sleeping_fragment_note_dream,
            R.drawable.vip_sleeping_fragment_note_baby,
    };
    /**
     * Colours for each row's "No." label, indexed like noteIcons. The loop in loadNotes is not
     * bounded by this array's length, so it must be at least as long as noteIcons.
     */
    private static final int[] noteColors = {
            Color.parseColor("#FAD165"),
            Color.parseColor("#E98BC5"),
            Color.parseColor("#5599F2"),
            Color.parseColor("#E98BC5"),
            Color.parseColor("#5599F2"),
    };
    private View container2;
    private EditText noteEdit;
    private TextView countText;
    private RecyclerView actionRecycler;
    private ImageView lockIcon;
    private NoteAdapter actionAdapter;
    /**
     * The same list object is handed to the adapter in createView and is sorted in place by
     * loadNotes, so the adapter always sees the current items.
     */
    private List<NoteItem> noteItems = new ArrayList<>();
    /**
     * noteChanged is set by any text change, including ones cleared for non-VIP users, and detach
     * reads it to log a write event. warningShown limits the VIP prompt from typing to once until
     * onResume resets it.
     */
    boolean noteChanged, warningShown;
    /**
     * Holds the last text saved by a VIP edit; loadNotes does not fill it.
     */
    String noteText = "";

    EditableNoteDetailView(Context activity, RecordFragment.RecordData data) {
        super(activity, data);

        // Registration lasts until detach unregisters, so every constructed view has to be
        // detached.
        EventBusUtils.register(this);
    }

    /**
     * One action row: code is the database key, order is the sort key, and count is the stored
     * value from 0 to 9.
     */
    private class NoteItem extends BaseRecyclerActivity.ListItem {
        public int code;
        public String name;
        public int count, order;
        public int iconRes, textColor;

        public NoteItem(int code, String name, int order, int iconRes, int textColor) {
            this.code = code;
            this.name = name;
            this.order = order;
            this.iconRes = iconRes;
            this.textColor = textColor;
        }
    }

    /**
     * Every row's plus and minus buttons share this listener. The view tag holds the adapter
     * position set in bind, and the view id picks increment or decrement.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Object objTag = view.getTag();
            if (objTag instanceof Integer) {
                Integer tag = (Integer) objTag;

                if (tag != null) {
                    // The tag indexes actionAdapter.items, which is the sorted list after
                    // loadNotes, so the position matches the row on screen.
                    EditableNoteDetailView.NoteItem itemInfo = actionAdapter.items.get(tag);
                    LogUtil.logVerbose("EditableNoteDetailView", "mActionNoteItemOnClick, " + tag + ", " + itemInfo.count);

                    if (view.getId() == R.id.plus_image) {
                        if (!UserCache.isVip(appContext)) {
                            boolean shown = MainActivity.showVipTypeDialog(activity);
                            if (!shown) {
                                VipNavigator.openVipPage(appContext, "EditableNoteDetailView", "suc_note");
                            }
                            return;
                        }

                        // The count is incremented and then clamped, so 9 + 1 = 10 becomes 9
                        // again. That unchanged value is still saved and logged.
                        itemInfo.count += 1;
                        itemInfo.count = MathUtils.clamp(itemInfo.count, 0, 9);
                        actionAdapter.notifyItemChanged(tag);

                        // Each tap immediately writes the single count for this code under the
                        // section id.
                        NoteDbHelper.getInstance(appContext).saveActionCount(section.sectionStartId, itemInfo.code, itemInfo.count);
                        if (activity instanceof VipResultActivity) {
                            // The analytics value 1 marks an increment; the minus branch sends 0.
                            logNoteEvent(appContext, "Result_Notes_", itemInfo.code, 1);
                        }

                    } else if (view.getId() == R.id.minus_image) {
                        if (!UserCache.isVip(appContext)) {
                            boolean shown = MainActivity.showVipTypeDialog(activity);
                            if (!shown) {
                                VipNavigator.openVipPage(appContext, "EditableNoteDetailView", "suc_note");
                            }
                            return;
                        }

                        // The count is decremented and then clamped, so 0 - 1 becomes 0, which is
                        // still saved.
                        itemInfo.count -= 1;
                        itemInfo.count = MathUtils.clamp(itemInfo.count, 0, 9);
                        actionAdapter.notifyItemChanged(tag);

                        NoteDbHelper.getInstance(appContext).saveActionCount(section.sectionStartId, itemInfo.code, itemInfo.count);
                        if (activity instanceof VipResultActivity) {
                            logNoteEvent(appContext, "Result_Notes_", itemInfo.code, 0);
                        }
                    }
                }
            }
        }
    };

    private static class NoteViewHolder extends RecyclerView.ViewHolder {
        private View itemRoot;
        private ImageView iconImage;
        private TextView nameText;
        private TextView countText;
        private TextView orderText;
        private ImageView plusImage;
        private ImageView minusImage;

        public NoteViewHolder(View itemView) {
            super(itemView);
            this.itemRoot = itemView;
            iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            countText = (TextView) itemView.findViewById(R.id.count_text);
            orderText = (TextView) itemView.findViewById(R.id.order_text);
            plusImage = (ImageView) itemView.findViewById(R.id.plus_image);
            minusImage = (ImageView) itemView.findViewById(R.id.minus_image);
        }

        /**
         * The selected state of the plus and minus images shows whether the count can still rise
         * (below 9) or fall (above 0).
         */
        public void bind(int position, EditableNoteDetailView.NoteItem item, View.OnClickListener itemClickListener) {
            iconImage.setImageResource(item.iconRes);
            nameText.setText(item.name);
            countText.setText("" + item.count);
            // The label comes from the display position, not the order field, so the first row
            // after sorting reads "No.1".
            orderText.setText("No." + (position + 1));
            orderText.setTextColor(item.textColor);

            {
                plusImage.setTag(position);
                plusImage.setOnClickListener(itemClickListener);
                plusImage.setSelected(item.count < 9);
            }
            {
                minusImage.setTag(position);
                minusImage.setOnClickListener(itemClickListener);
                minusImage.setSelected(item.count > 0);
            }
        }
    }

    /**
     * Only NoteViewHolder is bound, and onCreateViewHolder always returns one.
     */
    private class NoteAdapter extends RecyclerView.Adapter {

        List<? extends NoteItem> items = new ArrayList<>();

        protected NoteAdapter(List<? extends NoteItem> items) {
            Log.i("EditableNoteDetailView", "ActionNoteAdapter");
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof EditableNoteDetailView.NoteViewHolder) {
                NoteViewHolder holder = (NoteViewHolder) viewHolder;
                holder.bind(position, items.get(position), itemClickListener);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_result_activity_note_item, null);
            return new NoteViewHolder(view);
        }
    }

    /**
     * The text and the counts are loaded in separate try blocks, so a failure reading one does not
     * stop the other. Errors are only logged.
     */
    private void loadNotes() {
        LogUtil.logVerbose("EditableNoteDetailView", "buildNoteView");
        try {
            String text = NoteDbHelper.getInstance(appContext).getText(section.sectionStartId);
            noteEdit.setText(text);
            // The counter shows length over the limit: a 120-character note shows "120/800".
            String count = text.length() + "/" + 800;
            countText.setText(count);
        } catch (Throwable t) {
            LogUtil.logVerbose("EditableNoteDetailView", "buildNoteView, Throwable = " + t);
            t.printStackTrace();
        }

        try {
            Map<Long, Long> actionCounts = NoteDbHelper.getInstance(appContext).getActionCounts(section.sectionStartId);
            for (int i = 0; i < NoteActivity.noteIds.length && i < NoteActivity.noteSortOrders.length && i < noteIcons.length; i++) {
                int code = NoteActivity.noteIds[i];
                String name = NoteActivity.getNoteNames(appContext)[i];
                // A code missing from actionCounts is resolved by readNoteActionCount, and the
                // long result is cast to int.
                int count = (int) NoteDbHelper.readNoteActionCount(actionCounts, code);
                int order = NoteActivity.noteSortOrders[i];
                int iconRes = noteIcons[i];
                int noteColor = noteColors[i];
                NoteItem item = new NoteItem(code, name, order, iconRes, noteColor);
                item.count = count;

                noteItems.add(item);
                // These inserts are signalled before sorting; the notifyDataSetChanged after the
                // sort covers the reordering.
                actionAdapter.notifyItemInserted(i);

                LogUtil.logVerbose("EditableNoteDetailView", "buildNoteView, code / count = " + code + " / " + count);
            }
            // Sorts ascending by order by subtracting the two values. With orders 3 and 1 the
            // result is 2, so the order-1 item comes first.
            Collections.sort(noteItems, new Comparator<NoteItem>() {
                @Override
                public int compare(NoteItem itemInfo1, NoteItem itemInfo2) {
                    return itemInfo1.order - itemInfo2.order;
                }
            });
            // The same list is assigned again and the adapter set again, so the recycler rebinds
            // every row in sorted order.
            actionAdapter.items = noteItems;
            actionAdapter.notifyDataSetChanged();
            actionRecycler.setAdapter(actionAdapter);
            LogUtil.logVerbose("EditableNoteDetailView", "buildNoteView, mActionNoteRecycler.getAdapter().getItemCount = " + actionRecycler.getAdapter().getItemCount());
        } catch (Throwable t) {
            LogUtil.logVerbose("EditableNoteDetailView", "buildNoteView, Throwable = " + t);
            t.printStackTrace();
        }
    }

    /**
     * The event name is the prefix plus SleepScoreCalculator's name for the code, and count is
     * sent as the event value.
     */
    public static void logNoteEvent(Context context, String prefix, int code, long count) {
        String sectionName = SleepScoreCalculator.sectionName(code);
        String eventName = prefix + sectionName;
        FirebaseUtil.logEventWithValue(context, eventName, count);
    }

    @Override
    public View createView() {
        // Sets every view field that loadNotes, onResume and the listeners later use, so this has
        // to run before them.
        container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_result_activity_note, null);
        container2 = container.findViewById(R.id.note_container);

        noteEdit = (EditText) container.findViewById(R.id.text_note_edit);
        // Caps the note at 800 characters, the same number shown as the denominator of the
        // counter.
        noteEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)});
        countText = (TextView) container.findViewById(R.id.text_note_count);

        actionAdapter = new EditableNoteDetailView.NoteAdapter(noteItems);
        actionRecycler = (RecyclerView) container.findViewById(R.id.action_note_recycler);
        lockIcon = (ImageView) container.findViewById(R.id.note_lock_iv);

        // A one-column grid with vertical scrolling off, combined with nested scrolling disabled,
        // so every row is laid out inside the enclosing scroll.
        actionRecycler.setLayoutManager(new GridLayoutManager(appContext, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        actionRecycler.setAdapter(actionAdapter);

        // Turns off change animations first; setItemAnimator(null) then removes the animator
        // entirely, so count changes redraw without animation.
        disableItemAnimation(actionRecycler);
        actionRecycler.setHasFixedSize(true);
        actionRecycler.setNestedScrollingEnabled(false);
        actionRecycler.setItemAnimator(null);


        return container;
    }

    @Override
    public void detach() {
        // After the child views are removed, a write event is logged only if the text changed. Its
        // name depends on whether the host is VipResultActivity.
        container.removeAllViews();

        if (noteChanged) {
            String event;
            if (activity instanceof VipResultActivity) {
                event = "Result_Notes_Write";
            } else {
                event = "Re_Dtls_Notes_Write";
            }
            FirebaseUtil.logEvent(appContext, event);
        }

        EventBusUtils.unregister(this);
    }

    /**
     * Re-arms the one-time VIP prompt and picks the lock icon image from VIP status. Here the icon
     * is always made visible, while the bus event hides it for VIP users.
     */
    @Override
    public void onResume() {
        warningShown = false;

        if (lockIcon != null) {
            ScreenUtil.setVisible(lockIcon, true);
            lockIcon.setImageResource(UserCache.isVip(appContext) ? R.drawable.musics_album_activity_ic_vip : R.drawable.vip_detail_activity_ic_pro);
        }
    }

    @Override
    public void onPostCreate() {
        super.onPostCreate();

        loadNotes();

        if (noteEdit != null) {
            noteEdit.addTextChangedListener(textWatcher);
        }
    }

    protected void disableItemAnimation(RecyclerView recyclerView) {
        try {
            // A non-SimpleItemAnimator makes this cast throw, which is caught and printed.
            SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            if (itemAnimator == null) return;
            itemAnimator.setSupportsChangeAnimations(false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LogUtil.logVerbose("EditableNoteDetailView", "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogUtil.logVerbose("EditableNoteDetailView", "onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogUtil.logVerbose("EditableNoteDetailView", "afterTextChanged, s = " + s);
            // Set before the guards below, so changes that are then rejected still count for the
            // event logged in detach.
            noteChanged = true;

            if (appContext == null) return;
            if (s == null) return;
            if (section == null) return;

            if (!UserCache.isVip(appContext)) {
                // For non-VIP users the typed text is cleared instead of saved. The prompt appears
                // only while warningShown is still false.
                noteEdit.getText().clear();

                if (!warningShown) {
                    warningShown = true;
                    boolean shown = MainActivity.showVipTypeDialog(activity);
                    if (!shown) {
                        VipNavigator.openVipPage(appContext, "EditableNoteDetailView", "suc_note");
                    }
                }
                return;
            }

            noteText = s.toString();

            // Each change writes the whole text under the section id, not just the change.
            NoteDbHelper.getInstance(appContext).saveText(section.sectionStartId, noteText);

            if (countText != null) {
                String count = noteText.length() + "/" + 800;
                countText.setText(count);
            }
        }
    };

    /**
     * A message with code 100 updates the lock icon's visibility: hidden for VIP users and shown
     * for everyone else.
     */
    @Subscribe
    public void onEventMainThread(EventMessage msg) {
        if (msg.code == 100) {
            if (appContext == null) return;
            ScreenUtil.setVisible(lockIcon, !UserCache.isVip(appContext));
        }
    }
}

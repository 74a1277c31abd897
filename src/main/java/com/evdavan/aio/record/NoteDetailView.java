/*
 * Builds the note section of a record detail screen: a free-text note capped at 800 characters
 * with a length counter, and a non-scrolling grid of action notes, each with an icon, name, count
 * and rank. createView must run first, since it inflates the layout and hands the shared items
 * list to ActionNoteAdapter. onPostCreate then fills that list from NoteDbHelper for a real
 * section, or with sample counts when sectionStartId is -1. Items are sorted before display, and
 * NoteItemViewHolder takes each cell's rank label, color and badge from its grid position.
 * itemClickListener keeps a count within 0 to 9 and saves it for the section.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.base.BaseRecyclerActivity;
import app.log.LogUtil;
import app.sleep.util.UserCache;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.sleeping.NoteActivity;
import util.android.view.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class NoteDetailView extends ResultDetailView {
    private View noteContainer;
    private TextView noteText;
    private EditText noteEdit;
    private TextView noteCountText;

    /**
     * The adapter is given this same list instance, so adds and sorts here change what the grid
     * shows once the adapter is notified.
     */
    private List<NoteItem> items = new ArrayList<>();
    private ActionNoteAdapter adapter;
    private RecyclerView actionRecycler;

    private ImageView lockImage;

    /**
     * Indexed in step with NoteActivity.noteIds. Its five entries also bound both build loops, so
     * grid positions stay within 0 to 4 and fit noteColors and rankIcons.
     */
    private static final int[] noteDrawables = {
            R.drawable.vip_sleeping_fragment_note_bathroom,
            R.drawable.vip_sleeping_fragment_note_drink,
            R.drawable.vip_sleeping_fragment_note_sex,
            R.drawable.vip_sleeping_fragment_note_dream,
            R.drawable.vip_sleeping_fragment_note_baby
    };

    /**
     * Read by note index when items are built, and by grid position in bind, where it colors the
     * rank label.
     */
    private static final int[] noteColors = {
            Color.parseColor("#FFD474"),
            Color.parseColor("#D5D5D5"),
            Color.parseColor("#DAA981"),
            Color.parseColor("#727593"),
            Color.parseColor("#727593"),
    };

    /**
     * Badges by grid position: the first three ranks get icons and the last two get a transparent
     * drawable.
     */
    private static final int[] rankIcons = {
            R.drawable.ic_notes_no1,
            R.drawable.ic_notes_no2,
            R.drawable.ic_notes_no3,
            R.drawable.transparent_drawable,
            R.drawable.transparent_drawable,
    };

    NoteDetailView(Context context, RecordFragment.RecordData section) {
        super(context, section);
    }

    @Override
    public View createView() {
        LogUtil.logVerbose("NoteDetailView", "onCreateView");

        // Inflated with no parent, so the root layout parameters from the XML are not applied
        // here.
        container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_note, null);
        noteContainer = container.findViewById(R.id.note_container);
        noteText = container.findViewById(R.id.text_note);
        noteEdit = container.findViewById(R.id.text_note_edit);
        // Caps typed input at 800 characters, the same limit shown in the counter text set by
        // buildNoteView.
        noteEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)});
        noteCountText = container.findViewById(R.id.text_note_count);

        adapter = new ActionNoteAdapter(items);
        actionRecycler = container.findViewById(R.id.action_note_recycler);
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        final int col = appContext.getResources().getInteger(R.integer.vip_note_detail_recycler_column);
        // Vertical scrolling is turned off so the grid does not scroll within its own bounds.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, col) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        actionRecycler.setLayoutManager(gridLayoutManager);
        actionRecycler.setAdapter(adapter);
        // Change animations are disabled and then the animator is removed, so a count change
        // redraws its cell without animating.
        disableItemAnimations(actionRecycler);
        actionRecycler.setHasFixedSize(true);
        actionRecycler.setNestedScrollingEnabled(false);
        actionRecycler.setItemAnimator(null);

        lockImage = container.findViewById(R.id.note_lock_iv);

        return container;
    }

    @Override
    public void detach() {
        container.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The lock icon shows only when the host is VipResultActivity, with its image chosen by
        // the cached VIP state. Under any other host it is hidden but keeps its space.
        if (activity instanceof VipResultActivity) {
            if (lockImage != null) {
                lockImage.setVisibility(View.VISIBLE);
                lockImage.setImageResource(UserCache.isVip(appContext) ? R.drawable.musics_album_activity_ic_vip : R.drawable.vip_detail_activity_ic_pro);
            }
        } else {
            if (lockImage != null) {
                lockImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPostCreate() {
        super.onPostCreate();
        LogUtil.logVerbose("NoteDetailView", "onViewCreated, " + section.sectionStartId);

        // A sectionStartId of -1 selects the sample grid instead of loading stored notes.
        if (section.sectionStartId != -1L) {
            buildNoteView();
        } else {
            buildFakeNoteView();
        }
    }

    private void buildFakeNoteView() {
        LogUtil.logVerbose("NoteDetailView", "buildFakeNoteView");

        try {
            noteContainer.setVisibility(View.VISIBLE);

            // Stops at the shortest of the three arrays. noteColors has the same five entries as
            // noteDrawables, so reading it by i stays in range.
            for (int i = 0; i < NoteActivity.noteIds.length && i < NoteActivity.noteSortOrders.length && i < noteDrawables.length; ++i) {
                int code = NoteActivity.noteIds[i];
                String name = NoteActivity.getNoteNames(appContext)[i];
                int order = NoteActivity.noteSortOrders[i];
                int drawable = noteDrawables[i];
                int color = noteColors[i];
                NoteItem item = new NoteItem(code, name, order, drawable, color);
                // Sample counts: 1 for each note except the fifth, which gets 0.
                item.count = i == 4 ? 0 : 1;

                items.add(item);

                adapter.notifyItemInserted(i);

                LogUtil.logVerbose("NoteDetailView", "buildFakeNoteView, code / count = " + code + " / " + item.count);
            }

            // Sample items are sorted by order alone, ascending, and their counts are ignored.
            Collections.sort(items, new Comparator<NoteItem>() {
                @Override
                public int compare(NoteItem o1, NoteItem o2) {
                    return o1.order - o2.order;
                }
            });
            adapter.items = items;
            adapter.notifyDataSetChanged();
            // Setting the adapter again makes the grid rebind every cell from the sorted list.
            actionRecycler.setAdapter(adapter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void buildNoteView() {
        LogUtil.logVerbose("NoteDetailView", "buildNoteView");

        // text note.
        try {
            // If getText returns null, note.length() throws, and the catch leaves the note views
            // as they were inflated.
            String note = NoteDbHelper.getInstance(appContext).getText(section.sectionStartId);
            noteEdit.setText(note);
            // A 120-character note shows 120/800.
            String count = note.length() + "/" + 800;
            noteCountText.setText(count);
            // The label and the editor are both hidden when the note is empty.
            ScreenUtil.setVisible(noteText, !TextUtils.isEmpty(note));
            ScreenUtil.setVisible(noteEdit, !TextUtils.isEmpty(note));
        } catch (Throwable e) {
            LogUtil.logVerbose("NoteDetailView", "buildNoteView, Throwable = " + e);
            e.printStackTrace();
        }

        // action note.
        try {
            // Counts are keyed by note code as Long and are passed with each code to
            // readNoteActionCount below, whose long result is narrowed to int.
            Map<Long, Long> countMap = NoteDbHelper.getInstance(appContext).getActionCounts(section.sectionStartId);

            for (int i = 0; i < NoteActivity.noteIds.length && i < NoteActivity.noteSortOrders.length && i < noteDrawables.length; ++i) {
                int code = NoteActivity.noteIds[i];
                String name = NoteActivity.getNoteNames(appContext)[i];
                int count = (int) NoteDbHelper.readNoteActionCount(countMap, code);
                int order = NoteActivity.noteSortOrders[i];
                int drawable = noteDrawables[i];
                int color = noteColors[i];
                NoteItem item = new NoteItem(code, name, order, drawable, color);
                item.count = count;

                items.add(item);

                // Each insert is announced as it happens. The full refresh after sorting then
                // replaces these positions.
                adapter.notifyItemInserted(i);

                LogUtil.logVerbose("NoteDetailView", "buildNoteView, code / count = " + code + " / " + count);
            }

            Collections.sort(items, new Comparator<NoteItem>() {
                @Override
                public int compare(NoteItem o1, NoteItem o2) {
                    // Highest count comes first, and ties are broken by ascending order. Counts 3,
                    // 0, 3 with orders 2, 1, 0 sort to (3, 0), (3, 2), (0, 1) as (count, order).
                    return o1.count == o2.count ? o1.order - o2.order : o2.count - o1.count;
                }
            });
            adapter.items = items;
            adapter.notifyDataSetChanged();
            actionRecycler.setAdapter(adapter);

            LogUtil.logVerbose("NoteDetailView", "buildNoteView, mActionNoteRecycler.getAdapter().getItemCount = " + actionRecycler.getAdapter().getItemCount());
        } catch (Throwable e) {
            LogUtil.logVerbose("NoteDetailView", "buildNoteView, Throwable = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Maps the items list onto grid cells. It keeps a reference to the list passed in, not a copy.
     */
    private class ActionNoteAdapter extends RecyclerView.Adapter {
        List<? extends NoteItem> items = new ArrayList<>();

        protected ActionNoteAdapter(List<? extends NoteItem> items) {
            Log.i("NoteDetailView", "ActionNoteAdapter");

            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder always returns a NoteItemViewHolder, so this check passes for
            // every cell it creates.
            if (holder instanceof NoteItemViewHolder) {
                ((NoteItemViewHolder) holder).bind(position, items.get(position), itemClickListener);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_record_detail_activity_recycler_item, null);
            return new NoteItemViewHolder(itemView);
        }
    }

    /**
     * One grid entry: note code, display name, sort order, icon and a count that stays 0 until a
     * build loop sets it.
     */
    private class NoteItem extends BaseRecyclerActivity.ListItem {
        public String name;
        public int code;
        public int order;
        public int iconRes;
        public int count;

        public NoteItem(int code, String name, int order, int iconRes, int color) {
            this.code = code;
            this.name = name;
            this.order = order;
            this.iconRes = iconRes;
        }
    }

    /**
     * Static, so it can use only the class's static arrays and not the enclosing view's state.
     */
    private static class NoteItemViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView iconImage;
        private TextView nameText;
        private TextView countText;
        private ImageView orderImage;
        private TextView orderText;

        public NoteItemViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
            this.nameText = (TextView) itemView.findViewById(R.id.name_text);
            this.countText = (TextView) itemView.findViewById(R.id.count_text);
            this.orderImage = (ImageView) itemView.findViewById(R.id.order_iv);
            this.orderText = (TextView) itemView.findViewById(R.id.order_text);
        }

        /**
         * Rank label, color and badge come from the position, not the item, so they follow the
         * sorted order. Position 0 reads No.1 and gets the first color and badge.
         */
        public void bind(int position, NoteItem item, View.OnClickListener clickListener) {
            this.iconImage.setImageResource(item.iconRes);
            this.nameText.setText(item.name);
            this.countText.setText(": " + item.count);
            this.orderText.setText("No." + (position + 1));
            this.orderText.setTextColor(noteColors[position]);
            this.orderImage.setImageResource(rankIcons[position]);
        }
    }

    /**
     * Expects the clicked view's tag to hold the item's position in adapter.items and its id to be
     * the plus or minus control. Any other id changes nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer) v.getTag();
                if (position == null) {
                    return;
                }

                NoteItem item = adapter.items.get(position);

                if (v.getId() == R.id.plus_image) {
                    // Steps the count and then clamps it, keeping it within 0 to 9: a plus on 9
                    // stays 9, and a minus on 0 stays 0.
                    item.count = androidx.core.math.MathUtils.clamp(++item.count, 0, 9);
                    adapter.notifyItemChanged(position);
                    // The new count is saved under this section and note code. Only this cell is
                    // redrawn, and the list is not sorted again, so the item keeps its position.
                    NoteDbHelper.getInstance(appContext).saveActionCount(section.sectionStartId, item.code, item.count);

                    LogUtil.logVerbose("NoteDetailView", "mActionNoteItemOnClick, " + position + ", " + item.count);
                } else if (v.getId() == R.id.minus_image) {
                    item.count = androidx.core.math.MathUtils.clamp(--item.count, 0, 9);
                    adapter.notifyItemChanged(position);
                    NoteDbHelper.getInstance(appContext).saveActionCount(section.sectionStartId, item.code, item.count);

                    LogUtil.logVerbose("NoteDetailView", "mActionNoteItemOnClick, " + position + ", " + item.count);
                }
            }
        }
    };

    /**
     * If the animator is not a SimpleItemAnimator, the cast throws and the catch absorbs it. A
     * null animator is skipped.
     */
    protected void disableItemAnimations(RecyclerView recyclerView) {
        try {
            androidx.recyclerview.widget.SimpleItemAnimator itemAnimator = (androidx.recyclerview.widget.SimpleItemAnimator) recyclerView.getItemAnimator();
            if (itemAnimator != null)
                itemAnimator.setSupportsChangeAnimations(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the note editor created in createView. It is null until createView runs.
     */
    public EditText getNoteEdit() {
        return noteEdit;
    }
}

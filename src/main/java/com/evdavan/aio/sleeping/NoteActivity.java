/*
 * Screen for one sleep section that lets the user count five kinds of notes, each from 0 to 9, and
 * write up to 800 characters of text. The section id comes from the intent extra, and is -1 when
 * that extra is missing. All counts and text are read and written through NoteDbHelper under that
 * id. onCreate reads the intent before initModels, so the loads use the right section. Each plus
 * or minus click saves its count straight away, and the text is saved on every edit and again in
 * onDestroy.
 */
package com.evdavan.aio.sleeping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.LogUtil;
import app.activity.base.BaseRecyclerActivity;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.record.NoteIconIds;

import java.util.ArrayList;
import java.util.List;

public class NoteActivity extends BaseRecyclerActivity {

    /**
     * Read together with noteSortOrders by index to build the rows.
     */
    public static final int[] noteIds = new int[] { 1, 2, 3, 4, 5 };
    public static final int[] noteIconResIds = new int[] {
            R.drawable.sleeping_fragment_note_bathroom,
            R.drawable.sleeping_fragment_note_drink,
            R.drawable.sleeping_fragment_note_sex,
            R.drawable.sleeping_fragment_note_dream,
            R.drawable.sleeping_fragment_note_baby
    };
    public static final int[] noteSortOrders = new int[] { 2, 1, 0, 3, 4 };
    /**
     * Static cache shared by initModels and getNoteNames.
     */
    public static String[] noteNames;
    private TextView countText;
    private EditText noteEditText;
    private boolean noteEdited;
    /**
     * Text loaded for the section, compared with later edits to set noteEdited.
     */
    private String lastNoteText = "";
    private List<NoteItem> noteItems = new ArrayList<>();
    private long sectionId = -1;
    /**
     * Latest text from the watcher, saved again when the activity is destroyed.
     */
    private String noteText = "";

    private class NoteViewHolder extends ItemViewHolder {

        ImageView iconView;
        TextView nameText;
        TextView countText;
        ImageView plusView;
        ImageView minusView;

        NoteViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.note_iv);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            countText = (TextView) findViewById2(R.id.count_text);
            minusView = (ImageView) itemView.findViewById(R.id.minus_image);
            plusView = (ImageView) itemView.findViewById(R.id.plus_image);
        }
    }

    public static class NoteItem extends ListItem {
        public int noteId;
        public String noteName;
        public int iconResId;
        public int count;

        public NoteItem(int id, String name, int sortOrder, int iconResId) {
            this.noteId = id;
            this.noteName = name;
            this.iconResId = iconResId;
        }
    }

    private class NoteAdapter extends ItemAdapter {

        NoteAdapter(List<? extends ListItem> items) {
            super(items);
        }

        @Override
        protected ItemViewHolder createViewHolder(View itemView) {
            return new NoteViewHolder(itemView);
        }

        @Override
        protected void bindItem(int position, ListItem item, ItemViewHolder holder) { }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            NoteItem item = (NoteItem) getItems().get(position);
            synchronized (item) {
                NoteViewHolder viewHolder = (NoteViewHolder) holder;
                viewHolder.iconView.setImageResource(item.iconResId);
                viewHolder.nameText.setText(item.noteName);
                viewHolder.countText.setText(String.valueOf(item.count));
                // The position tag lets one shared listener know which row was tapped.
                viewHolder.plusView.setTag(position);
                viewHolder.plusView.setOnClickListener(itemClickListener);
                // Each button is selected only while a step in its direction stays in the 0 to 9
                // range.
                viewHolder.plusView.setSelected(item.count < 9);

                viewHolder.minusView.setTag(position);
                viewHolder.minusView.setOnClickListener(itemClickListener);
                viewHolder.minusView.setSelected(item.count > 0);
            }
        }

    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            Log.i("NoteActivity", "mOnItemClick, position = " + position);
            // Views without a position tag are ignored.
            if(position == null) {
                return;
            }

            NoteItem item = noteItems.get(position);
            if(v.getId() == R.id.plus_image) {
                // The count is incremented and then clamped, so a tap at 9 leaves 9 and a minus
                // tap at 0 leaves 0; the value is saved even when unchanged.
                item.count = MathUtils.clamp(++item.count, 0, 9);
                getAdapter().notifyItemChanged(position);
                NoteDbHelper.getInstance(NoteActivity.this.getAppContext()).saveActionCount(sectionId, item.noteId, item.count);
                Log.i("NoteActivity", "mOnItemClick, insertOrUpdate = " + item.noteId + "," + " " + item.count);
            } else if(v.getId() == R.id.minus_image) {
                item.count = MathUtils.clamp(--item.count, 0, 9);
                getAdapter().notifyItemChanged(position);
                NoteDbHelper.getInstance(NoteActivity.this.getAppContext()).saveActionCount(sectionId, item.noteId, item.count);
                Log.i("NoteActivity", "mOnItemClick, insertOrUpdate = " + item.noteId + "," + " " + item.count);
            }
        }
    };

    @Override
    protected String getLogTag() {
        return "NoteActivity";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.note_activity;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.note_activity_recycler_item;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.recycler;
    }

    @Override
    protected void onItemClick(View view, int position) {
        Log.i("NoteActivity", "onRecyclerViewItemClick, position = " + position);
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getAppContext());
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new NoteAdapter(noteItems);
    }

    @Override
    protected boolean isClickListenerEnabled() {
        // Whole-row clicks are off, so only the plus and minus listeners react to taps.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set before the base onCreate runs.
        setTitle(R.string.note_activity_title);
        super.onCreate(savedInstanceState);
        initIntent();
        initModels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after the base teardown and stores the last text seen by the watcher.
        NoteDbHelper.getInstance(getAppContext()).saveText(sectionId, noteText);
    }


    private void initIntent() {
        Intent intent = getIntent();
        if(intent != null) {
            sectionId = intent.getLongExtra("extra_section_id", -1);
            LogUtil.logVerbose("NoteActivity", "initIntent, mSectionId = " + sectionId);
        }
    }

    private void initModels() {
        noteNames = getAppContext().getResources().getStringArray(R.array.note_activity_names);
        // The row count is the shortest of the three arrays, so 5 ids and 5 sort orders give fewer
        // rows only if NoteIconIds.ids is shorter.
        for(int i = 0; i < noteIds.length && i < noteSortOrders.length && i < NoteIconIds.ids.length; i++) {
            NoteItem item = new NoteItem(noteIds[i], noteNames[i], noteSortOrders[i], NoteIconIds.ids[i]);
            // Each row starts from the count stored for this section and note.
            item.count = NoteDbHelper.getInstance(getAppContext()).getActionCount(sectionId, item.noteId);
            noteItems.add(item);
            getAdapter().notifyItemInserted(i);
        }

        noteEditText = (EditText) findViewById(R.id.text_note_edit);
        // The watcher is attached before the stored text is set, so setText already updates
        // noteText and saves it; onDestroy then does not write an empty string over the loaded
        // note.
        noteEditText.addTextChangedListener(textWatcher);
        noteEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(800) });
        lastNoteText = NoteDbHelper.getInstance(getAppContext()).getText(sectionId);
        noteEditText.setText(lastNoteText);
        LogUtil.logVerbose("NoteActivity", "initModels, mLastTextNote = " + lastNoteText);

        // Set here because countText is still null when setText fires the watcher; e.g. a
        // 120-character note shows "120/800".
        String countStr = lastNoteText.length() + "/800";
        countText = (TextView) findViewById(R.id.text_note_count);
        countText.setText(countStr);
        // One colour is used for a non-empty note and another for an empty one, the same as in the
        // watcher.
        countText.setTextColor(Color.parseColor(lastNoteText.length() > 0 ? "#B22B6B" : "#403E64"));

        disableItemAnimator(getRecyclerView());
    }

    /**
     * Loads the names once and returns the cached array afterwards; initModels always reloads it.
     */
    public static String[] getNoteNames(Context context) {
        if(noteNames == null) {
            noteNames = context.getResources().getStringArray(R.array.note_activity_names);
        }
        return noteNames;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LogUtil.logVerbose("NoteActivity", "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogUtil.logVerbose("NoteActivity", "onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogUtil.logVerbose("NoteActivity", "afterTextChanged, s = " + s);
            // Edits that arrive without an app context or with null text are ignored and not
            // saved.
            if(getAppContext() == null) {
                return;
            }
            if(s == null) {
                return;
            }
            // Every change is written to the database straight away, with no debounce.
            noteText = s.toString();
            NoteDbHelper.getInstance(getAppContext()).saveText(sectionId, noteText);

            if(countText != null) {
                String countStr;
                // The length filter caps the text at 800, so the counter never goes past 800/800.
                countStr = noteText.length() + "/800";
                countText.setText(countStr);
                countText.setTextColor(Color.parseColor(noteText.length() > 0 ? "#B22B6B" : "#403E64"));
            }

            // Marks the note edited as soon as the text differs from what was loaded, even if it
            // is later typed back.
            if(!s.toString().equals(lastNoteText)) {
                noteEdited = true;
            }
        }
    };

}

/*
 * Opens NoteActivity for a freshly started night and checks that taps on the first row's plus and
 * minus buttons, and typing in the text field, are written to NoteDbHelper under that night's
 * section id. setUp starts the night first so that a section id exists, then builds the activity
 * with that id as extra_section_id. tap idles the main looper before each click so the row's
 * holder is bound.
 */
package com.evdavan.aio.sleeping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.note.NoteDbHelper;
import com.garsatix.snore.insomnia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * NoteActivity: counters and a free text for the night, saved in note.db.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepNoteActivityTest {

    private Application app;
    private NoteActivity notes;
    private long sectionId;

    @Before
    public void setUp() {
        app = SleepTestSupport.reset();
        SleepTestSupport.setMicrophone(true);
        SleepTestSupport.startNight(SleepTestSupport.startSleepTab());
        sectionId = SleepTestSupport.sectionId();
        // As SleepingFragment opens it for the night.
        Intent intent = new Intent(app, NoteActivity.class).putExtra("extra_section_id", sectionId);
        notes = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
    }

    /**
     * Taps plus or minus on the first row ("Bathroom", id 1).
     */
    private void tap(int buttonId, int times) {
        RecyclerView list = notes.findViewById(R.id.recycler);
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(buttonId).performClick();
        }
    }

    @Test
    public void countersAndTextAreSavedForTheNight() {
        // Two plus taps followed by one minus leave the count at 1.
        tap(R.id.plus_image, 2);
        tap(R.id.minus_image, 1);
        ((EditText) notes.findViewById(R.id.text_note_edit)).setText("Woke at three");

        assertEquals(1, NoteDbHelper.getInstance(app).getActionCount(sectionId, 1));
        assertEquals("Woke at three", NoteDbHelper.getInstance(app).getText(sectionId));
        // The counter shows the text's length over the limit of 800; "Woke at three" is 13
        // characters.
        assertEquals("13/800", ((TextView) notes.findViewById(R.id.text_note_count)).getText().toString());
    }

    @Test
    public void aCounterStaysBetweenZeroAndNine() {
        // Minus on a count of zero leaves it at 0, and eleven plus taps stop at 9.
        tap(R.id.minus_image, 1);
        assertEquals(0, NoteDbHelper.getInstance(app).getActionCount(sectionId, 1));

        tap(R.id.plus_image, 11);
        assertEquals(9, NoteDbHelper.getInstance(app).getActionCount(sectionId, 1));
    }
}

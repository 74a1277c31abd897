/*
 * Stores one night through RecordTestSupport, hosts RecordFragment in a bare FragmentActivity, and
 * waits for the list to fill from its background load. It then lays the list out and checks the
 * first row's texts against the stored night. Last, it draws the row to a bitmap and reads one
 * pixel of its stage bar.
 */
package com.garsatix.snore.insomnia.records.adapter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.record.RecordActivity;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.record.RecordTestSupport;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.VolumeHelper;
import com.garsatix.snore.insomnia.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A row of the records list, as the Records tab shows a stored night.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsAdapterRowTest {

    @Test
    public void aRowShowsTheNightsScoreStagesTimesAndStatus() throws Exception {
        RecordTestSupport.reset();
        Calendar start = Calendar.getInstance();
        // The night starts at 23:00, so with 420 minutes it runs past midnight into the next day.
        start.set(2020, Calendar.SEPTEMBER, 11, 23, 0, 0);
        // Calendar.getInstance keeps the current milliseconds and set leaves them alone, so
        // without this line from would carry a stray sub-second part.
        start.set(Calendar.MILLISECOND, 0);
        long from = start.getTimeInMillis();
        // 7 hours: awake for 20 minutes, then light and deep by turns; scored 7.5.
        RecordTestSupport.keepNight(7, from, 420, "[]");
        // Scores the night with the same 7 passed to keepNight; the 7.5 score is what the row
        // shows as 7.5/10.
        SampleDbHelper.getInstance(RuntimeEnvironment.getApplication()).updateSectionScore(7, 0, 7.5f, 63);
        // A 420-minute night ends 419 minutes after its start, which is also the 6 h 59 min the
        // row shows as its length.
        long to = from + 419 * 60000L;

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view and R.id.recycler can be found on
        // the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecordFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.recycler);
        // Polls at most 500 times with 10 ms sleeps (about 5 s), idling the app's loopers each
        // time so the load's result reaches the adapter; if the list is still empty, getChildAt(0)
        // below gives null and the asserts fail.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            RecordTestSupport.idle();
        }
        // layOut gives the list a size so it creates rows; child 0 is the only stored night.
        View row = RecordTestSupport.layOut(list).getChildAt(0);

        assertEquals("7.5/10", text(row, R.id.order_text));
        assertEquals(RecordActivity.formatClock(from), text(row, R.id.start_text));
        assertEquals(RecordActivity.formatClock(to), text(row, R.id.end_text));
        // The duration texts are trimmed, so padding spaces around them don't matter.
        assertEquals("6 h 59 min", text(row, R.id.first_text).trim());
        // 100 light and 210 deep minutes of the night's stages.
        assertEquals("1 h 40 min", text(row, R.id.light_duration_tv).trim());
        // 210 minutes is 3 h 30 min, as 100 minutes is 1 h 40 min.
        assertEquals("3 h 30 min", text(row, R.id.deep_duration_tv).trim());
        assertEquals(View.GONE, row.findViewById(R.id.status_container).getVisibility());
        // The row, drawn as the list draws it, shows the night's stage columns in its stage bar.
        View bar = row.findViewById(R.id.bar_view);
        // The bar's rectangle in its own coordinates is moved into the row's, since the bitmap
        // below holds the whole row.
        Rect inRow = new Rect(0, 0, bar.getWidth(), bar.getHeight());
        ((ViewGroup) row).offsetDescendantRectToMyCoords(bar, inRow);
        // GraphicsMode NATIVE on the class makes draw fill real pixels; without it the bitmap
        // would not show the stage columns.
        Bitmap pixels = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(pixels));
        VolumeHelper stages = new VolumeHelper(RuntimeEnvironment.getApplication());
        // Samples 2 px above the bar's bottom edge at its horizontal centre and expects the
        // deep-stage colour there.
        assertEquals(stages.getVipDeepColor(RuntimeEnvironment.getApplication()), pixels.getPixel(inRow.centerX(), inRow.bottom - 2));
    }

    /**
     * Casts to TextView, so an id that names another kind of view throws ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

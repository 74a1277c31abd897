package com.evdavan.aio.record;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.SleepTestSupport;
import com.evdavan.aio.mp3.Mp3Player;
import com.evdavan.model.SampleDbHelper;
import com.garsatix.snore.insomnia.R;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stored nights for the record screens: a fresh process (as the sleep tests make it) and nights
 * written the way the sleep engine keeps them.
 */
public final class RecordTestSupport {

    static final long MINUTE = 60000L;

    private RecordTestSupport() {
    }

    public static Application reset() {
        try {
            Application app = SleepTestSupport.reset();
            Field player = Mp3Player.class.getDeclaredField("sInstance");
            player.setAccessible(true);
            player.set(null, null);
            return app;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setVip(boolean vip) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("key_int_is_vip", vip ? 1 : 0).commit();
    }

    /**
     * Keeps a night of the given length from start: one sample a minute whose loudness walks
     * through awake, light and deep sleep (base level 25 dB), then the finished section.
     */
    public static void keepNight(long sectionId, long start, int minutes, String factors) {
        SampleDbHelper helper = SampleDbHelper.getInstance(RuntimeEnvironment.getApplication());
        long first = -1, last = -1;
        for (int i = 0; i < minutes; i++) {
            float max = i < 20 ? 60f : (i / 30) % 2 == 0 ? 40f : 27f;
            last = helper.insertSample(sectionId, max - 5, max, max - 2, 60, start + i * MINUTE, 60000, 1, 25f, 0.5f, 0.5f, 0.5f);
            if (first < 0) {
                first = last;
            }
        }
        helper.insertSectionFull(sectionId, first, last, start, start + (minutes - 1) * MINUTE, -1, factors, "[\"Tea\"]",
                0, 0, 0f, 63, 8 * 60 * MINUTE, -1L, 0);
    }

    /** Starts the result screen the way the end of a night does. */
    static VipResultActivity openResult(long sectionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipResultActivity.class);
        intent.putExtra("extra_section_end_id", sectionId);
        return Robolectric.buildActivity(VipResultActivity.class, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The laid-out rows of a list. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** Taps a cell (0 is the first Sunday shown) of the open calendar dialog's month as a finger does. */
    static void tapCalendarCell(int cell) {
        View month = ((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.calendarView)).getChildAt(0);
        month.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        month.layout(0, 0, month.getMeasuredWidth(), month.getMeasuredHeight());
        float w = month.getWidth() / 7f, h = 56 * month.getResources().getDisplayMetrics().density;
        float x = cell % 7 * w + w / 2, y = cell / 7 * h + h / 2;
        long now = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The first view of the given id inside the n-th child of a block container. */
    static <T extends View> T inBlock(ViewGroup blocks, int index, int id) {
        return blocks.getChildAt(index).findViewById(id);
    }
}

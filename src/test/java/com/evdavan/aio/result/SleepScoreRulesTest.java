package com.evdavan.aio.result;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.aio.record.RecordActivity;
import com.evdavan.aio.record.RecordFragment;
import com.garsatix.snore.insomnia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules a night's result rests on: its score, the older score of records kept before version
 * 23, and the status a night gets from its length and stages.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepScoreRulesTest {

    private static final long HOUR = 3_600_000L;

    @Test
    public void theScoreAddsLengthDeepSleepGoalAndMoodAndStaysBelowTen() {
        assertEquals(3.0f, SleepScoreCalculator.calculateSectionScore(0, 0, 0, 7 * HOUR, 4, 100), 0f);
        // 7 h, a quarter deep, the goal met and a good mood: 4 + 1 + 1 + 2.
        assertEquals(8.0f, SleepScoreCalculator.calculateSectionScore(100, 10, 25, 7 * HOUR, 4, 100), 0f);
        // 5 h, little deep sleep, 70% of the goal, no rating yet: 3.5 + 0 + 0.5 + 1.5.
        assertEquals(5.5f, SleepScoreCalculator.calculateSectionScore(100, 10, 10, 5 * HOUR, 0, 70), 0f);
        // Everything at its best adds up to 10, which is held at 9.8.
        assertEquals(9.8f, SleepScoreCalculator.calculateSectionScore(100, 0, 40, 8 * HOUR, 5, 100), 0f);
    }

    @Test
    public void theOlderScoreCountsAwakeDeepLengthAndMood() {
        assertEquals(0, SleepScoreCalculator.calculateSectionScoreV22(0, 0, 0, 7 * HOUR, 5));
        // 10% awake, 25% deep, 7 h, rating 5: 1 + 1 + 2 + 2 + 1.
        assertEquals(7, SleepScoreCalculator.calculateSectionScoreV22(100, 10, 25, 7 * HOUR, 5));
        // Hardly awake, mostly deep, 9 h, rating 1: 2 + 3 + 1 + 0 + 1.
        assertEquals(7, SleepScoreCalculator.calculateSectionScoreV22(100, 2, 50, 9 * HOUR, 1));
    }

    @Test
    public void aNightsStatusComesFromItsLengthAndStages() {
        LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        RecordFragment.RecordData night = new RecordFragment.RecordData();
        night.endTime = 8 * HOUR;

        assertEquals(2, RecordActivity.initStatusView(night, container, text));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_fragment_status_abnormal), text.getText().toString());

        night.totalCount = 100;
        night.deepCount = 100;
        assertEquals(2, RecordActivity.initStatusView(night, container, text));
        night.deepCount = 40;
        night.lightCount = 50;
        night.awakeCount = 10;
        assertEquals(3, RecordActivity.initStatusView(night, container, text));
        assertEquals(View.GONE, container.getVisibility());
        night.endTime = HOUR / 2;
        assertEquals(1, RecordActivity.initStatusView(night, container, text));
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}

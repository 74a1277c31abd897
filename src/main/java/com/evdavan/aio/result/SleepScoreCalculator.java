/*
 * Turns a sleep section's counts, length, goal share and user rating into a score under two
 * separate schemes, and reports section durations as analytics events. Each record-based wrapper
 * reads a RecordFragment.RecordData, uses end time minus start time as the duration, and passes
 * the values to its calculator. All methods are static and share no state.
 */
package com.evdavan.aio.result;

import android.content.Context;
import android.util.Log;

import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import androidx.core.math.MathUtils;

import app.math.MathUtil;
import com.evdavan.aio.record.RecordFragment;

public class SleepScoreCalculator {
    /**
     * Adds points from four independent checks to a duration base of 3.5 or 4.0, and logs the
     * awake count without scoring it. Example: seven hours, deep 25 of total 100, goal 100 percent
     * and rating 4 give 4.0 + 1.0 + 1.0 + 2.0 = 8.0.
     */
    public static float calculateSectionScore(int total, int awake, int deep, long duration, long ratings, long goalCompletePercent) {
        LogUtil.logVerbose("ResultActivity", "NEW::calculateSectionScore, total = " + total + ", awake=" + awake + ", deep=" + deep + ", duration=" + duration + ", ratings=" + ratings);
        // A zero total returns 3.0 before the deep ratio divides by it.
        if (total == 0) {
            return 3.0f;
        }
        // 6.5 h to 8.5 h in milliseconds
        float bonus = (float) duration < 2.34E7f || (float) duration > 3.06E7f ? 3.5f : 4.0f;
        Log.i("ResultActivity", "NEW::calculateSectionScore, score / duration = " + bonus + " / " + duration);
        float deepRatio = ((float) deep) / ((float) total);
        if (deepRatio > 0.3f) {
            bonus += 2.0f;
        } else if (deepRatio >= 0.2f && deepRatio <= 0.3f) {
            bonus += 1.0f;
        }
        Log.i("ResultActivity", "NEW::calculateSectionScore, score / deep = " + bonus + " / " + deep);
        // A goal below 70 or above 150 percent earns nothing.
        if (goalCompletePercent >= 95 && goalCompletePercent < 130) {
            bonus += 1.0f;
        } else if ((goalCompletePercent >= 70 && goalCompletePercent < 95) || (goalCompletePercent >= 130 && goalCompletePercent <= 150)) {
            bonus += 0.5f;
        }
        Log.i("ResultActivity", "NEW::calculateSectionScore, score / durGoalPercent = " + bonus + " / " + goalCompletePercent);
        if (ratings == 5) {
            bonus += 3.0f;
        } else if (ratings == 4) {
            bonus += 2.0f;
        } else if (ratings == 3 || ratings == 0) {
            bonus += 1.5f;
        } else if (ratings == 2) {
            bonus += 1.0f;
        }
        Log.i("ResultActivity", "NEW::calculateSectionScore, score / ratings = " + bonus + " / " + ratings);
        // The four maxima add up to 10.0, so the clamp caps a perfect section at 9.8. The lowest
        // possible sum is 3.5, so the lower bound never applies.
        return MathUtils.clamp(bonus, 0.0f, 9.8f);
    }

    public static float scoreSection(RecordFragment.RecordData data) {
        return calculateSectionScore(data.totalCount, data.awakeCount, data.deepCount, data.endTime - data.startTime, data.ratings, data.getDurGoalPercent());
    }

    public static int calculateSectionScoreV22(int total, int awake, int deep, long duration, long ratings) {
        int score;
        Log.i("ResultActivity", "NEW::calculateSectionScoreV22, total = " + total + ", awake=" + awake + ", deep=" + deep + ", duration=" + duration + ", ratings=" + ratings);
        // A zero total returns 0 before any division by it.
        if (total == 0) {
            return 0;
        }
        // share of the section not spent awake
        float rate = 1.0f - ((float) awake) / ((float) total);
        // Example: awake 2 of total 100 gives a rate of 0.98, which earns 2 points.
        if (((double) rate) > 0.95d) {
            score = 2;
        } else if (((double) rate) > 0.85d && ((double) rate) <= 0.95d) {
            score = 1;
        } else {
            score = 0;
        }
        Log.i("ResultActivity", "NEW::calculateSectionScoreV22, awake score=" + score);
        float rate2 = ((float) deep) / ((float) total);
        if (rate2 > 0.2f && rate2 <= 0.3f) {
            // The cast truncates, so this band adds 1 rather than 1.5: a running 2 becomes 3.
            score = (int) (((float) score) + 1.5f);
        } else if (rate2 > 0.3f) {
            score += 3;
        }
        Log.i("ResultActivity", "NEW::calculateSectionScoreV22, deep score=" + score);
        if (((double) duration) < 2.34E7d || ((double) duration) > 3.06E7d) {
            score++;
        } else {
            score += 2;
        }
        Log.i("ResultActivity", "NEW::calculateSectionScoreV22, duration score=" + score);
        if (ratings == 0) {
            score++;
        } else if (ratings == 4 || ratings == 5) {
            score += 2;
        } else if (ratings == 1) {
            score += 0;
        }
        Log.i("ResultActivity", "NEW::calculateSectionScoreV22, ratings score=" + score);
        // The sum ranges from 0 + 0 + 1 + 0 + 1 = 2 to 2 + 3 + 2 + 2 + 1 = 10, so the clamp leaves
        // it unchanged.
        int score2 = score + 1;
        Log.i("ResultActivity", "NEW::calculateSectionScoreV22, snooze score=" + score2);
        return MathUtil.clampInt(score2, 0, 10);
    }

    public static int scoreSectionV22(RecordFragment.RecordData data) {
        return calculateSectionScoreV22(data.totalCount, data.awakeCount, data.deepCount, data.endTime - data.startTime, data.ratings);
    }

    public static void logSectionDuration(Context context, String prefix, int section, long duration) {
        // The prefix is joined directly to the section name to form the event name.
        FirebaseUtil.logEventWithValue(context, prefix + sectionName(section), duration);
    }

    public static String sectionName(int section) {
        // Any section other than 1 to 4 maps to Babycare.
        return section == 1 ? "Bathroom" : section == 2 ? "Water" : section == 3 ? "Love" : section == 4 ? "Dream" : "Babycare";
    }
}

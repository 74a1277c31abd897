/*
 * Turns a sleep record's stored sample rows into coloured bar entries and stage counts on that
 * record. It then fills a detail card with the bar chart, start and end clock text, a score and
 * rating bar, three stage circles, a row list for REM, base noise and idle time, and a segmented
 * quality bar. buildChart and the static helpers under it build into the RecordData they are given
 * without touching any view. The constructor runs initViews, then buildChart through bindData,
 * then updateScore, showConciseAssessment and renderSection, which reads the bars and counts
 * buildChart produced. A static VolumeHelper and a static Random are shared by all instances and
 * by the static builders. Tapping a mood icon rates the section, recomputes and stores its score,
 * posts a SleepScoreHolder event and swaps the mood panel for the score panel.
 */
package com.evdavan.aio.record;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsatix.snore.common.utils.ResUtils;
import util.android.view.ScreenUtil;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.App;
import com.evdavan.aio.MainActivity;
import com.evdavan.aio.result.ArticleActivity;
import com.evdavan.aio.result.CirclePercentView;
import com.evdavan.aio.result.SleepScoreCalculator;
import com.evdavan.aio.result.SleepScoreHolder;
import com.evdavan.aio.stage.SleepStage;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.VolumeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.common.ArithUtil;
import app.common.DialogUtil;
import app.common.NotificationUtils;
import app.math.MathUtil;
import app.analytics.FirebaseUtil;
import app.context.IntentUtils;
import app.context.PackageUtils;
import util.android.text.SpannableTextUtil;
import util.android.widget.BarChartView;
import util.android.widget.BarChartView.BarEntry;
import util.mobi.gspd.segmentedbarview.Segment;
import util.mobi.gspd.segmentedbarview.SegmentedBarView;

/**
 * A RecordDetailItem whose view tree is the inherited container, inflated in initViews and handed
 * out by getView. The inherited section is what mood taps, the segmented bar and the assessment
 * text read and update.
 */
public class RecordChartView extends RecordDetailItem {
    /**
     * The five mood icons in display order; a tap on index i stores a rating of i + 1, so ratings
     * run from 1 to 5.
     */
    private ImageView[] moodImages;
    private View moodContainer, scoreContainer;
    private TextView scoreText;
    private TextView scoreContent;
    private RatingBar ratingBar;
    private ViewGroup statusContainer;
    private TextView statusText;
    private BarChartView barChart;
    private TextView startText, endText;
    private TextView segmentText;
    private TextView awakeDurationText, deepDurationText, lightDurationText;
    private com.evdavan.aio.result.CirclePercentView awakeCircle, deepCircle, lightCircle;
    private RecyclerView recyclerView;
    private SegmentedBarView segmentedBar;
    /**
     * Status level returned by RecordActivity.initStatusView in updateStatus. updateSegmentBar
     * works with its own local level and does not touch this one.
     */
    private int level = 3;
    private StatusAdapter adapter;
    private TextView articleText;
    /**
     * Computed once when field initializers run, which is after the superclass constructor
     * returns, so it reflects the activity at construction time. It decides whether the card opens
     * on the mood panel and whether the click guards below apply.
     */
    private boolean isVipResult = activity instanceof VipResultActivity;
    /**
     * Indexed by the level 0, 1 or 2 that updateSegmentBar derives. Each threshold lies inside the
     * matching band of the three-segment bar built in initViews (0 to 33.33, 33.33 to 66.66, 66.66
     * to 100), and each colour matches that band, so the marker and the coloured title agree.
     */
    private static ScoreLevel[] scoreLevels = new ScoreLevel[3];
    static {
        scoreLevels[0] = new ScoreLevel(16.665F, R.drawable.scroll_bar_icon_pos_value_poor, R.string.vip_detail_activity_advice_poor, R.string.vip_detail_activity_poor, Color.parseColor("#FF6E62"));
        scoreLevels[1] = new ScoreLevel(49.995003F, R.drawable.scroll_bar_icon_pos_value_good, R.string.vip_detail_activity_advice_good, R.string.vip_detail_activity_good, Color.parseColor("#F9C948"));
        scoreLevels[2] = new ScoreLevel(83.325005F, R.drawable.scroll_bar_icon_pos_value_excellent, R.string.vip_detail_activity_advice_excellent, R.string.vip_detail_activity_excellent, Color.parseColor("#2EE5BC"));
    }
    /**
     * One quality band: threshold is passed to SegmentedBarView.setValue, iconRes becomes the
     * marker drawable, adviceRes is a format string that receives the title text, and color paints
     * that title inside the advice.
     */
    private static class ScoreLevel {
        public float threshold;
        public int iconRes;
        public int adviceRes;
        public int titleRes;
        public int color;

        ScoreLevel(float threshold, int iconRes, int adviceRes, int titleRes, int color) {
            this.threshold = threshold;
            this.iconRes = iconRes;
            this.adviceRes = adviceRes;
            this.titleRes = titleRes;
            this.color = color;
        }
    }
    /**
     * Shared source for randomBetween, which the five-minute builder uses to give synthetic
     * heights to bars whose stage comes from motion values.
     */
    private static final Random random = new Random();
    /**
     * Lazily created by initViews or buildChart, whichever runs first, then shared by every card
     * and every static build; stage lookups and stage colours go through it.
     */
    private static VolumeHelper volumeHelper;
    /**
     * The order matters: initViews must inflate and find the views first, buildChart then fills
     * data.bars and the stage counts, and renderSection reads both. updateScore and
     * showConciseAssessment use the views and the score already on data.
     */
    public RecordChartView(Context context, RecordFragment.RecordData data) {
        super(context, data);

        initViews();

        bindData(data);

        updateScore(data.score);
        showConciseAssessment(data);

        renderSection(data);
    }

    /**
     * Pushes the earliest five-minute bars toward waking. Bar 0 turns EMPTY, DEEP or LIGHT into
     * AWAKE, bars 1 and 2 turn DEEP into LIGHT, and any later index or other stage comes back
     * unchanged. For example, j = 2 with DEEP returns LIGHT, and j = 0 with REM stays REM.
     */
    private static SleepStage adjustEarlyStage(int j, SleepStage modStage) {
        if (j < 1) {
            if (modStage == SleepStage.EMPTY) {
                modStage = SleepStage.AWAKE;
            } else if (modStage == SleepStage.DEEP) {
                modStage = SleepStage.AWAKE;
            } else if (modStage == SleepStage.LIGHT) {
                modStage = SleepStage.AWAKE;
            }
        } else if (j < 3) {
            if (modStage == SleepStage.DEEP) {
                modStage = SleepStage.LIGHT;
            }
        }
        return modStage;
    }

    /**
     * v is the row position from the status list: 0 is the REM row and 1 the base noise row, each
     * logging its own event before the dialog. Any other value falls back to the REM texts without
     * an event. tagClickListener passes only positions below the last row, so with three rows only
     * 0 and 1 arrive.
     */
    private void showQuestionDialog(int v) {
        Log.e("VipBarChartView", "showQuestionDialog : " + v);
        int title, content;
        switch (v) {
            case 0:
                FirebaseUtil.logEvent(appContext, "Re_Dtls_Pro_Rem_explanation");
                title = R.string.status_rem;
                content = R.string.question_dialog_rem_content;
                break;
            case 1:
                FirebaseUtil.logEvent(appContext, "Re_Dtls_Pro_Noise_explanation");
                title = R.string.vip_record_detail_item_basedb;
                content = R.string.question_dialog_noise_content;
                break;
                case 2:
                default:
                    title = R.string.status_rem;
                    content = R.string.question_dialog_rem_content;
                    break;
        }
        DialogUtil.showDialogWithResIds(activity, title, content, -1, R.string.sleeping_activity_low_battery_button, R.color.primary_blue_color, R.color.primary_gray_color, -1, true, null, null);
    }

    // 更新睡眠得分和评分条显示
    private void updateScore(float newScore) {
        Log.i("VipBarChartView", "NEW::updateScore, score = " + newScore);
        // The score is printed as Java's float string, so 7 shows as 7.0 and 6.5 as 6.5, followed
        // by /10. buildScoreText receives the two parts separately so it can style the number.
        if (scoreText != null) {
            scoreText.setText(buildScoreText(appContext, "" + newScore, "/10"));
        }

        if (ratingBar != null) {
            float score = newScore / 2;//[0-10] => [0-5]
            Log.i("VipBarChartView", "NEW::updateScore, rating = " + score);
            // t2 is the hundredths of the halved score. For 6.5 the rating is 3.25, t1 = 325 and
            // t2 = 25, so 0.1 is added and the bar gets 3.35. For 9.5 it is 4.75, t2 = 75, and 0.1
            // is taken off to give 4.65. Halves ending in .0 or .5 pass through untouched.
            int t1 = (int) (score * 100);
            int t2 = t1 % 100;
            Log.i("VipBarChartView", "NEW::updateScore, t1 / t2 = " + t1 + " / " + t2);
            if (t2 == 25) {
                score += 0.1f;
            } else if (t2 == 75) {
                score -= 0.1f;
            }
            Log.i("VipBarChartView", "NEW::updateScore, rating = " + score);
            // Caps the rating at 4.75 and floors it at 0, so a full score of 10 (rating 5) is
            // drawn as 4.75 and a negative score as 0.
            score = MathUtils.clamp(score, 0, 4.75f);
            Log.i("VipBarChartView", "NEW::updateScore, clamp = " + score);
            ratingBar.setRating(score);
        }
    }

    /**
     * Places the quality marker and advice from the share of light plus deep cells in the
     * inherited section. When totalCount is 0 nothing changes, so the bar, text and article link
     * keep the layout's state. Any Throwable is printed and swallowed, so a failing step leaves
     * the earlier ones applied.
     */
    private void updateSegmentBar() {
        try {
            int totalCount = section.totalCount;
            if (totalCount > 0) {
                // Cells minus one, never below 0: 481 cells give 480, and one cell gives 0.
                int totalDur = MathUtil.clampInt(totalCount - 1, 0, Integer.MAX_VALUE);
                double segPercent = ArithUtil.divide2(section.lightCount + section.deepCount, (totalDur)) * 100;
                Log.i("VipBarChartView", "updateSegbarView, segPercent = (lightCount + deepCount) / totalCount = " + segPercent + " = " + section.lightCount + " + " + section.deepCount + " / " + totalDur +
                        " = " + NotificationUtils.formatShortDuration(section.lightCount * 60000L) + " + " + NotificationUtils.formatShortDuration(section.deepCount * 60000L) + " / " + NotificationUtils.formatShortDuration(totalDur * 60000L));

                int level = 0;
                // Bands on the percentage: below 70 is level 0, 70 up to 90 is level 1, and
                // everything else, including 90 and above, is level 2. For example, 200 light and
                // 100 deep cells over 400 give 75 percent, level 1.
                if (segPercent >= 0 && segPercent < 70) {
                    level = 0;
                } else if (segPercent >= 70 && segPercent < 90) {
                    level = 1;
                } else {
                    level = 2;
                }

                // Only level 0 shows the article link, and the tips event is logged only on the
                // two result screens. updateStatus may still hide the link afterwards.
                if (level == 0) {
                    articleText.setVisibility(View.VISIBLE);
                    if (activity instanceof VipResultActivity || activity instanceof VipRecordDetailsActivity) {
                        FirebaseUtil.logEvent(appContext, "result_tips_show");
                    }
                } else {
                    articleText.setVisibility(View.GONE);
                }

                // The marker position is the level's fixed threshold, not the computed percentage,
                // so each level puts the marker at one set point inside its band.
                segmentedBar.setValue(scoreLevels[level].threshold);
                segmentedBar.setValueSignDrawableResource(scoreLevels[level].iconRes);

                String title = appContext.getString(scoreLevels[level].titleRes);
                // The advice string takes the title as its argument, and colorText then paints
                // that title in the level colour within the advice.
                String advice = appContext.getString(scoreLevels[level].adviceRes, title);
                segmentText.setText(SpannableTextUtil.colorText(advice, scoreLevels[level].color, title));

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the prepared bars and fills every text and list below the chart; buildChart must
     * already have run on data. For appCode 49 and above the circles use cell counts; below that
     * they use durations scaled to the wall-clock span. It ends with updateSegmentBar and
     * updateStatus, in that order.
     */
    @SuppressLint("StringFormatInvalid")
    private void renderSection(RecordFragment.RecordData data) {
        // 更新绘图区域
        barChart.setAppCode(data.appCode);
        barChart.updateModels(data.bars, true);
        barChart.invalidate();

        // 更新绘图区域下面的开始，结束时间
        startText.setText(RecordActivity.formatClock(data.startTime));
        endText.setText(RecordActivity.formatClock(data.endTime));

        // 更新状态显示区域和3个圆形显示区域
        long absDuration = Math.abs(data.endTime - data.startTime);
        long ms1 = 0, ms2 = 0, ms3 = 0, ms4 = 0, ms5 = 0;
        // Count path: each count is a number of one-minute cells, so a count times 60000 is
        // milliseconds. With 30 awake cells out of 480, the awake circle shows 6.25 percent. When
        // totalCount is 0, the circles and duration texts are left untouched and the REM and idle
        // rows below get zero.
        if(data.appCode>=49) {
            if (data.totalCount != 0) {
                float awakePercent = (float) ArithUtil.divide2(data.awakeCount, data.totalCount) * 100;
                awakeCircle.setProgress(awakePercent);
                double hours = ArithUtil.divideWithScale(data.awakeCount * 60000L, 3.6E06, 2);
                // The awake text subtracts one cell before converting, so 30 awake cells are
                // passed as 1,740,000 ms, while light and deep use their full counts.
                awakeDurationText.setText(RecordActivity.buildMinuteText(appContext, (data.awakeCount - 1) * 60000L, ResUtils.getColor(appContext, R.color.light_gray_color)));

                float lightPercent = (float) ArithUtil.divide2(data.lightCount, data.totalCount) * 100;
                lightCircle.setProgress(lightPercent);
                hours = ArithUtil.divideWithScale(data.lightCount * 60000L, 3.6E06, 2);
                lightDurationText.setText(RecordActivity.buildMinuteText(appContext, data.lightCount * 60000L, ResUtils.getColor(appContext, R.color.light_gray_color)));

                float deepPercent = (float) ArithUtil.divide2(data.deepCount, data.totalCount) * 100;
                deepCircle.setProgress(deepPercent);
                hours = ArithUtil.divideWithScale(data.deepCount * 60000L, 3.6E06, 2);
                deepDurationText.setText(RecordActivity.buildMinuteText(appContext, data.deepCount * 60000L, ResUtils.getColor(appContext, R.color.light_gray_color)));

                // REM and empty cells have no circle; their milliseconds feed the REM and idle
                // rows of the status list.
                ms4 = data.remCount * 60000L;
                ms5 = data.emptyCount * 60000L;
            }
        } else {
            // Duration path for appCode below 49: the five stored durations serve only as shares,
            // and each share is applied to the real span between start and end.
            long deep = data.deepDuration;
            long light = data.lightDuration;
            long awake = data.awakeDuration;
            long rem = data.remDuration;
            long undetected = data.emptyDuration;

            long total = deep + light + awake + rem + undetected;
            // Guards the divisions below: with no durations at all, every share comes out as 0
            // instead of dividing by zero.
            if (total == 0) total = 1;

            // For example, a span of 24,000,000 ms with deep 120, light 240 and awake 40 gives ms1
            // = 7,200,000 (2 hours), ms2 = 14,400,000 and ms3 = 2,400,000. Multiplying before
            // dividing keeps small shares from truncating to 0.
            ms1 = absDuration * deep / total;
            ms2 = absDuration * light / total;
            ms3 = absDuration * awake / total;
            ms4 = absDuration * rem / total;
            ms5 = absDuration * undetected / total;
            awakeCircle.setProgress(((float) ArithUtil.divide2((double) ms3, (double) absDuration)) * 100);
            lightCircle.setProgress(((float) ArithUtil.divide2((double) ms2, (double) absDuration)) * 100);
            deepCircle.setProgress(((float) ArithUtil.divide2((double) ms1, (double) absDuration)) * 100);
            // Hours are rounded to two decimal places before being formatted into each stage
            // string.
            awakeDurationText.setText(activity.getResources().getString(R.string.detail_dur_awake, String.valueOf(ArithUtil.divideWithScale((double) ms3, 1000.0 * 3600, 2))));
            lightDurationText.setText(activity.getResources().getString(R.string.detail_dur_light, String.valueOf(ArithUtil.divideWithScale((double) ms2, 1000.0 * 3600, 2))));
            deepDurationText.setText(activity.getResources().getString(R.string.detail_dur_deep, String.valueOf(ArithUtil.divideWithScale((double) ms1, 1000.0 * 3600, 2))));
        }

        // Row order is fixed and relied on elsewhere. Position 0 (REM) and position 1 (base noise)
        // open explanation dialogs, while position 2 (idle) has its name drawables cleared and is
        // ignored by tagClickListener.
        List<StatusItem> datas = new ArrayList<>();
        datas.add(new StatusItem(appContext.getResources().getString(R.string.status_rem), RecordActivity.buildMinuteText(appContext, ms4, appContext.getResources().getColor(R.color.light_gray_color)), R.drawable.vip_detail_activity_dot_rem));
        datas.add(new StatusItem(appContext.getResources().getString(R.string.vip_record_detail_item_basedb), RecordActivity.buildDbText(appContext, (int) data.baseDb, appContext.getResources().getColor(R.color.light_gray_color)), R.drawable.vip_detail_activity_dot_noise));
        datas.add(new StatusItem(appContext.getResources().getString(R.string.record_fragment_status_idle), RecordActivity.buildMinuteText(appContext, ms5, appContext.getResources().getColor(R.color.light_gray_color)), R.drawable.vip_detail_activity_dot_undetected));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        //设置item边距
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Every item, the first included, gets a 10 dp left gap. renderSection is called only
            // from the constructor here, so a single decoration is added; another call would stack
            // a second gap.
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                parent.getChildAdapterPosition(view);
                //设置左边的间隔
                outRect.left = ScreenUtil.dpToPx(view.getContext(), 10);
            }
        });

        // Kept in a field because tagClickListener reads its item count.
        adapter = new StatusAdapter(datas, appContext);
        recyclerView.setAdapter(adapter);

        updateSegmentBar();

        // updateStatus comes last because at level 2 it hides the segmented bar and the article
        // link, and replaces the advice text that updateSegmentBar has just set.
        updateStatus(data);
    }

    /**
     * Used for appCode below 49, and edits data.bars in place. It recounts the stage durations
     * from the merged bars, then splits long light bars that follow a long deep bar into a REM bar
     * plus the remaining light bar. Finally it recomputes durationUnit as wall-clock milliseconds
     * per width unit.
     */
    private static void buildRemBarViews(Context context, RecordFragment.RecordData data) {
        Log.i("VipBarChartView", "buildRemBarViews, section_start_id = " + data.sectionStartId + " ============================================================================");
        List<BarEntry> models = data.bars;
        // Counts and durations for deep, light and awake, and the empty and REM durations, restart
        // from 0; remCount and emptyCount are not touched.
        data.deepCount = 0;
        data.deepDuration = 0;
        data.lightCount = 0;
        data.lightDuration = 0;
        data.awakeCount = 0;
        data.awakeDuration = 0;
        data.emptyDuration = 0;
        data.remDuration = 0;
        // Walks from the last bar to the first so that a REM bar inserted at j lands behind the
        // walk. The light bar moves to j + 1 and the next step reads the deep bar at j - 1, so no
        // bar is counted or split twice.
        for (int j = models.size() - 1; j >= 0; j--) {
            BarEntry m = models.get(j);

            long ms = m.value * data.durationUnit;
            // The stage is read back from the bar colour; a colour matching none of the four
            // leaves every counter unchanged. ms uses the durationUnit from before this call,
            // since the unit is only recomputed at the end.
            if (m.color == volumeHelper.getVipDeepColor(context)) {
                data.deepDuration += m.value;
                data.deepCount++;
            } else if (m.color == volumeHelper.getVipLightColor(context)) {
                data.lightDuration += m.value;
                data.lightCount++;
            } else if (m.color == volumeHelper.getVipAwakeColor(context)) {
                data.awakeDuration += m.value;
                data.awakeCount++;
            } else if (m.color == volumeHelper.getVipEmptyColor(context)) {
                data.emptyDuration += m.value;
            }

            Log.i("VipBarChartView", "DUR::buildRemBarViews, volume / volume / width / Stage / durationUnit = " + m.tag + " / " + m.height + " / " + NotificationUtils.formatHoursMinutes(m.value) + " / " + VolumeHelper.stageFromVipColor(context, m.color) + " / " + data.durationUnit);

            // A light bar is split only when it and the deep bar before it are both at least
            // VolumeHelper.minDurationMs * durationUnit long. For example, a light bar of 40 units
            // with unit 1 gives ms = 40. ms >> 1 = 20 goes through MathUtils.clamp with 0 and
            // VolumeHelper.maxDurationMs, and the rest stays light.
            if (m.color == volumeHelper.getVipLightColor(context) && ms >= VolumeHelper.minDurationMs * data.durationUnit) {
                // The bar before a light bar is at j - 1; at j = 0 there is none, and the light
                // bar stays whole.
                int prev = j - 1;
                if (prev >= 0 && prev < models.size()) {
                    BarEntry p = models.get(prev);
                    long PrevDuration = p.value * data.durationUnit;
                    Log.i("VipBarChartView", "buildRemBarViews, prevDuration / Stage = " + NotificationUtils.formatHoursMinutes(PrevDuration) + " / " + VolumeHelper.stageFromVipColor(context, p.color));

                    if (p.color == volumeHelper.getVipDeepColor(context) && PrevDuration >= VolumeHelper.minDurationMs * data.durationUnit) {
                        long newDuration = MathUtils.clamp(ms >> 1, 0, VolumeHelper.maxDurationMs);
                        long newWidth = newDuration / data.durationUnit;
                        m.value = (int) ((ms - newDuration) / data.durationUnit);

                        Log.i("VipBarChartView", "buildRemBarViews, newDuration = " + NotificationUtils.formatShortDuration(newDuration));
                        // Inserting at j puts REM before the light bar it was cut from; the new
                        // bar reuses that bar's height and tag.
                        models.add(j, new BarChartView.BarEntry((int) newWidth, m.height, volumeHelper.getVipRemColor(context), m.tag));
                        // The moved width is also divided by durationUnit unless the unit is 0.
                        // With a unit of 1, the whole REM width moves from the light total to the
                        // REM total.
                        data.remDuration += (data.durationUnit == 0 ? newWidth : (newWidth / data.durationUnit));
                        data.lightDuration -= (data.durationUnit == 0 ? newWidth : (newWidth / data.durationUnit));
                    }

                }
            }
        }

        // Sums the deep, light, awake and empty widths. REM is left out, and light was already
        // reduced by each REM width.
        data.totalDuration = (data.deepDuration + data.lightDuration + data.awakeDuration + data.emptyDuration);
        Log.i("VipBarChartView", "GOAL::CMP::buildRemBarViews, CUR duration = " + data.totalDuration);
        long abs = Math.abs(data.endTime - data.startTime);
        // durationUnit becomes the span per width unit: a span of 28,800,000 ms over a total of
        // 480 gives 60,000. A zero total sets it to 1, so later divisions by it stay defined.
        if(data.totalDuration==0) {
            data.durationUnit = 1;
        } else {
            data.durationUnit = abs / data.totalDuration;
        }
    }

    /**
     * Relabels the first part of a long light stretch as REM in per-minute bars. The trigger is at
     * least 15 consecutive deep bars, followed by at least 15 light bars, and then a non-light
     * bar. The light bars right after the last deep bar turn REM, up to half the run and at most
     * 30. remCount and lightCount move by one per bar.
     */
    private static void relabelLightRuns(Context context, RecordFragment.RecordData data) {
        // A shallow copy used for the scan. Colours are written through data.bars to the same
        // entries, and only to indexes already passed, so the scan never meets a bar it has
        // relabelled.
        List<BarEntry> models = new ArrayList<>(data.bars);

        SleepStage pStage = null, stage = null;

        int lightCount = 0;
        int endIndex = 0;
        int deepCount = 0;
        int startIndex = 0;
        for (int j = 0; j < models.size(); j++) {
            BarEntry barChart = models.get(j);
            stage = VolumeHelper.stageFromVipColor(context, barChart.color);

            // The check runs before the current bar is counted, so it fires on the first non-light
            // bar after the run. A run that reaches the last bar is never closed here and stays
            // light.
            if (stage != SleepStage.LIGHT) {
                if (lightCount >= 15) {
                    // For example, deep bars ending at index 19 and light bars 20 to 35, followed
                    // by an awake bar, give middle = (35 - 19) / 2 = 8, so bars 20 to 27 become
                    // REM.
                    int middle = (endIndex - startIndex) / 2;
                    if(middle>=30) {
                        middle = 30;
                    }

                    for (int k = startIndex + 1; k < startIndex + 1 + middle; k++) {
                        data.remCount++;
                        data.lightCount--;
                        data.bars.get(k).color = volumeHelper.getVipRemColor(context);
                    }

                    lightCount = 0;
                    deepCount = 0;
                }
            }

            // deepCount counts only consecutive deep bars. startIndex tracks the latest deep bar,
            // so the REM stretch begins right after it.
            if (stage == SleepStage.DEEP) {
                if (pStage != SleepStage.DEEP) {
                    deepCount = 0;
                }
                deepCount++;

                startIndex = j;
            } else {
                // Light bars are counted only after 15 consecutive deep bars; any other stage, or
                // light without that deep run, clears both counters. deepCount is kept through the
                // light run, so the run can still qualify when it ends.
                if (deepCount >= 15) {
                    if (stage == SleepStage.LIGHT) {
                        if (pStage != SleepStage.LIGHT) {
                            lightCount = 0;
                        }
                        lightCount++;

                        endIndex = j;
                    } else {
                        lightCount = 0;
                        deepCount = 0;
                    }
                } else {
                    lightCount = 0;
                    deepCount = 0;
                }
            }
            pStage = stage;
        }
    }

    /**
     * Same scan as relabelLightRuns, but for the five-minute bars. Here 3 deep bars then 3 light
     * bars qualify, and the REM stretch is at most 6 bars. Each relabelled bar moves 5 from
     * lightCount to remCount, matching the five-cell groups these bars are built from. Unlike the
     * per-minute scan, a qualifying light run that reaches the last bar is also relabelled.
     */
    private static void relabelShortLightRuns(Context context, RecordFragment.RecordData data) {
        List<BarEntry> models = new ArrayList<>(data.bars);

        SleepStage pStage = null, stage = null;

        int lightCount = 0;
        int endIndex = 0;
        int deepCount = 0;
        int startIndex = 0;
        for (int j = 0; j < models.size(); j++) {
            BarEntry barChart = models.get(j);
            stage = VolumeHelper.stageFromVipColor(context, barChart.color);

            if (stage != SleepStage.LIGHT) {
                if (lightCount >= 3) {
                    int middle = (endIndex - startIndex) / 2;
                    if(middle>=6) {
                        middle = 6;
                    }

                    for (int k = startIndex + 1; k < startIndex + 1 + middle; k++) {
                        // For example, deep bars at 0 to 3 and light bars 4 to 9, followed by an
                        // awake bar, give middle = (9 - 3) / 2 = 3. Bars 4 to 6 turn REM, and
                        // remCount rises by 15.
                        data.remCount += 5;
                        data.lightCount -= 5;
                        data.bars.get(k).color = volumeHelper.getVipRemColor(context);
                    }

                    lightCount = 0;
                    deepCount = 0;
                }
            }

            if (stage == SleepStage.DEEP) {
                if (pStage != SleepStage.DEEP) {
                    deepCount = 0;
                }
                deepCount++;

                startIndex = j;
            } else {
                if (deepCount >= 3) {
                    if (stage == SleepStage.LIGHT) {
                        if (pStage != SleepStage.LIGHT) {
                            lightCount = 0;
                        }
                        lightCount++;

                        Log.e("VipBarChartView", "endIndex: " + j + " -- lightCount: " + lightCount);
                        // Here j is the last bar, so the run is measured up to j before endIndex
                        // is set, and the counters are reset afterwards.
                        if (j == models.size()-1 && lightCount >= 3) {
                            //处理末尾情况
                            int middle = (j - startIndex) / 2;
                            if(middle>=6) {
                                middle = 6;
                            }

                            for (int k = startIndex + 1; k < startIndex + 1 + middle; k++) {
                                data.remCount += 5;
                                data.lightCount -= 5;
                                data.bars.get(k).color = volumeHelper.getVipRemColor(context);
                            }

                            lightCount = 0;
                            deepCount = 0;
                        }

                        endIndex = j;
                    } else {
                        lightCount = 0;
                        deepCount = 0;
                    }
                } else {
                    lightCount = 0;
                    deepCount = 0;
                }
            }
            pStage = stage;
        }
    }

    /**
     * Marks the tapped mood and stores rating i + 1 on the section and in the database. It then
     * rescores the section, saves that score, and posts a SleepScoreHolder event. Finally it
     * refreshes the score text, rating and assessment, and shows the score panel. A view outside
     * the five icons would deselect all and store 0, but the click listener forwards only the
     * icons.
     */
    private void clickMood(View v) {
        int ratings = 0;
        try {
            for (int i = 0; i < moodImages.length; i++) {
                if (v == moodImages[i]) {
                    moodImages[i].setSelected(true);
                    ratings = i + 1;
                } else {
                    moodImages[i].setSelected(false);
                }
            }
            Log.i("VipBarChartView", "NEW::clickMood, ratings = " + ratings);

            section.ratings = ratings;
            SampleDbHelper.getInstance(appContext).updateSectionRatings(section.sectionEndId, ratings);
            FirebaseUtil.logEvent(appContext, "Result_Feeling_" + ratings);

            section.score = SleepScoreCalculator.scoreSection(section);
            long versionCode = PackageUtils.getVersionCode(appContext);
            // The new score is saved together with the installed version code from PackageUtils.
            SampleDbHelper.getInstance(appContext).updateSectionScore(section.sectionEndId, -1L, section.score, versionCode);
            org.greenrobot.eventbus.EventBus.getDefault().post(new SleepScoreHolder());
            updateScore(section.score);
            showConciseAssessment(section);
            Log.i("VipBarChartView", "NEW::clickMood, newScore = " + section.score);

            setScoreVisible(true);

            FirebaseUtil.logEvent(appContext, "Result_SleepScore_Show");
        } catch (Throwable e) {
            // A failure stops the remaining steps but keeps those already done, such as the icon
            // selection or a stored rating.
            e.printStackTrace();

            Log.d("VipBarChartView", "clickMood, Throwable = " + e);
        }
    }

    /**
     * One listener for the five mood icons, the score question icon and the article link. As a
     * field initializer, it exists before the constructor body runs, so initViews can attach it.
     */
    private View.OnClickListener moodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On a details screen whose sectionEndId is -1, and when not on VipResultActivity,
            // every click here is ignored.
            if (!isVipResult) {
                if (activity instanceof VipRecordDetailsActivity && ((VipRecordDetailsActivity)activity).sectionEndId == -1) {
                    return;
                }
            }
            if (v == moodImages[0] || v == moodImages[1] || v == moodImages[2] || v == moodImages[3] || v == moodImages[4]) {
                clickMood(v);
            } else if (v.getId() == R.id.ic_question) {
                FirebaseUtil.logEvent(appContext, "Re_Dtls_Pro_score_explanation");
                DialogUtil.showDialogWithResIds(activity,  R.string.score, R.string.question_dialog_score_content, -1, R.string.sleeping_activity_low_battery_button, -1, R.color.primary_blue_color, R.color.secondary_bg, true, null, null);
            } else if (v.getId() == R.id.article_text) {
                if (activity instanceof VipResultActivity || activity instanceof VipRecordDetailsActivity) {
                    IntentUtils.startActivity(appContext, ArticleActivity.class);
                    FirebaseUtil.logEvent(appContext, "result_tips_click");
                    FirebaseUtil.logEvent(appContext, "result_tips_pgshow");
                }
            }
        }
    };

    /**
     * Picks one of six description strings from the score. Scores below 4.5 depend on the duration
     * goal; 4.5, 6, 7.5 and 9 each start a new band, and 9 to 10 inclusive is the top one. A score
     * below 0, above 10 or NaN leaves the text as it was. For example, 7.2 selects
     * detail_score_description_4.
     */
    private void showConciseAssessment(RecordFragment.RecordData mSleepRecord) {
        float score = mSleepRecord.score;
        long durationGoal = mSleepRecord.durGoal;

        Log.e("VipBarChartView", "conciseAssessment: durationGoal = " + durationGoal);
        if (score >= 0 && score < 4.5) {
            // 4 * 3600 * 1000 is 14,400,000 ms, four hours, and fits in an int. With a goal of at
            // least that, the text includes the actual span as hours and minutes.
            if (durationGoal >= 4 * 3600 * 1000) {
                // The span comes from the inherited section, not from the record passed in.
                long absDuration = Math.abs(section.endTime - section.startTime);
                String durHourMins = NotificationUtils.formatHoursMinutes(absDuration);
                Log.e("VipBarChartView", "conciseAssessment: absDuration = " + durHourMins);
                scoreContent.setText(appContext.getResources().getString(R.string.detail_score_description_1, durHourMins));
            } else {
                scoreContent.setText(appContext.getResources().getString(R.string.detail_score_description_2));
            }
        } else if (score >= 4.5 && score < 6) {
            scoreContent.setText(appContext.getResources().getString(R.string.detail_score_description_3));
        } else if (score >= 6 && score < 7.5) {
            scoreContent.setText(appContext.getResources().getString(R.string.detail_score_description_4));
        } else if (score >= 7.5 && score < 9) {
            scoreContent.setText(appContext.getResources().getString(R.string.detail_score_description_5));
        } else if (score >= 9 && score <= 10) {
            scoreContent.setText(appContext.getResources().getString(R.string.detail_score_description_6));
        }
    }

    /**
     * Valid only after initViews has inflated container.
     */
    private View findChildView(int id) {
        return container.findViewById(id);
    }

    /**
     * 初始化控件.
     */
    private void initViews() {
        // Created from appContext only when buildChart has not created it already.
        if (volumeHelper == null) {
            volumeHelper = new VolumeHelper(appContext);
        }

        // Inflated with no parent, so the root's own layout attributes are not applied here; the
        // caller attaches the view it gets from getView.
        container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_detail_activity_item_chart, null);

        moodImages = new ImageView[5];
        moodImages[0] = (ImageView) container.findViewById(R.id.mood_1_image);
        moodImages[1] = (ImageView) container.findViewById(R.id.mood_2_image);
        moodImages[2] = (ImageView) container.findViewById(R.id.mood_3_image);
        moodImages[3] = (ImageView) container.findViewById(R.id.mood_4_image);
        moodImages[4] = (ImageView) container.findViewById(R.id.mood_5_image);

        for (ImageView img : moodImages) {
            img.setOnClickListener(moodClickListener);
        }
        // The card starts with the score panel shown and the mood panel hidden; on
        // VipResultActivity, setScoreVisible(false) below swaps them so the mood icons show first.
        moodContainer = container.findViewById(R.id.mood_container);
        moodContainer.setVisibility(View.GONE);

        scoreContainer = container.findViewById(R.id.score_container);
        scoreContainer.setVisibility(View.VISIBLE);
        // The score panel takes focus in touch mode when the card is built.
        scoreContainer.setFocusableInTouchMode(true);
        scoreContainer.requestFocus();
        scoreText = container.findViewById(R.id.score_text_view);
        container.findViewById(R.id.ic_question).setOnClickListener(moodClickListener);
        scoreContent = container.findViewById(R.id.score_content);
        ratingBar = container.findViewById(R.id.rating_view);
        if (isVipResult) {
            setScoreVisible(false);
        }

        statusContainer = container.findViewById(R.id.status_container);
        statusText = container.findViewById(R.id.status_text);

        barChart = (BarChartView) container.findViewById(R.id.bar_view);
        startText = container.findViewById(R.id.start_text);
        endText = container.findViewById(R.id.end_text);

        awakeCircle = container.findViewById(R.id.circle_awake);
        deepCircle = container.findViewById(R.id.circle_deep);
        lightCircle = container.findViewById(R.id.circle_light);

        awakeDurationText = container.findViewById(R.id.tv_awake_duration);
        deepDurationText = container.findViewById(R.id.tv_deep_duration);
        lightDurationText = container.findViewById(R.id.tv_light_duration);

        recyclerView = container.findViewById(R.id.recycler_View);
        segmentedBar = container.findViewById(R.id.segbar_view);
        segmentText = container.findViewById(R.id.segbar_text);

        // Three equal bands whose colours match scoreLevels, with fixed English labels.
        List<Segment> segments = new ArrayList<>();
        segments.add(new Segment(0, 33.33F, "Poor", Color.parseColor("#FF6E62")));
        segments.add(new Segment(33.33F, 66.66F, "Good", Color.parseColor("#F9C948")));
        segments.add(new Segment(66.66F, 100f, "Excellent", Color.parseColor("#2EE5BC")));
        segmentedBar.setSegments(segments);

        // The listener is attached here; the link's visibility is decided later in
        // updateSegmentBar and updateStatus.
        articleText = (TextView) this.findChildView(R.id.article_text);
        articleText.setOnClickListener(moodClickListener);
    }

    /**
     * Per-minute counterpart of adjustEarlyStage for the legacy path. Minutes 0 to 4 turn EMPTY,
     * DEEP or LIGHT into AWAKE, and minutes 5 to 14 turn DEEP into LIGHT. For example, j = 7 with
     * DEEP returns LIGHT, and j = 20 returns the stage as given.
     */
    private static SleepStage adjustLateStage(int j, SleepStage modStage) {
        if (j < 5) {
            if (modStage == SleepStage.EMPTY) {
                modStage = SleepStage.AWAKE;
            } else if (modStage == SleepStage.DEEP) {
                modStage = SleepStage.AWAKE;
            } else if (modStage == SleepStage.LIGHT) {
                modStage = SleepStage.AWAKE;
            }
        } else if (j < 15) {
            if (modStage == SleepStage.DEEP) {
                modStage = SleepStage.LIGHT;
            }
        }
        return modStage;
    }

    /**
     * Per-sample stage change for the legacy path below appCode 49. Sample 0 becomes AWAKE when it
     * was EMPTY, DEEP or LIGHT, and samples 1 and 2 cannot be DEEP. When a deep or light sample is
     * changed, its duration moves between the matching count and duration fields of data. Every
     * other index returns modStage unchanged.
     */
    private static SleepStage modifyStage(RecordFragment.RecordData data, int j, float volume, int duration, int baseDb, SleepStage modStage) {
        Log.i("VipBarChartView", "BD::modStages, j / volume / modStages = " + j + " / " + volume + " / " + modStage);
        if (j == 0) {
            if (modStage == SleepStage.EMPTY) {
                modStage = SleepStage.AWAKE;
            } else if (modStage == SleepStage.DEEP) {
                modStage = SleepStage.AWAKE;
                data.deepCount--;
                data.deepDuration -= duration;
                data.awakeCount++;
                data.awakeDuration += duration;
            } else if (modStage == SleepStage.LIGHT) {
                modStage = SleepStage.AWAKE;
                data.lightCount--;
                data.lightDuration -= duration;
                data.awakeCount++;
                data.awakeDuration += duration;
            }
        } else if (j == 1 || j == 2) {
            // For samples 1 and 2 the stage is recomputed from baseDb and volume, so the modStage
            // passed in is dropped at these indexes.
            modStage = volumeHelper.getStage(baseDb, volume);
            if (modStage == SleepStage.DEEP) {
                modStage = SleepStage.LIGHT;
                data.deepCount--;
                data.deepDuration -= duration;
                data.lightCount++;
                data.lightDuration += duration;
            }
        }

        Log.i("VipBarChartView", "BD::modStages, return  = " + modStage);
        return modStage;
    }

    /**
     * Nothing is built without data or samples. appCode 63 and above use the grouped five-minute
     * path. It needs no view, so the record lists build their rows with it too.
     */
    public static void buildChart(Context context, RecordFragment.RecordData data) {
        if (data == null || data.samples == null) {
            return;
        }
        // Created from the application context when no card has created it yet.
        if (volumeHelper == null) {
            volumeHelper = new VolumeHelper(context.getApplicationContext());
        }
        // Bars and counters are appended to whatever data already holds. Nothing here clears
        // data.bars or the stage counts, so building the same data twice appends a second set of
        // bars.
        if (data.appCode >= 63) {
            buildBarViewsV63(context, data);
        } else {
            buildLegacyBarViews(context, data);
        }
    }

    /**
     * Builds bars for appCode below 63. From appCode 49, samples are laid onto a one-minute grid,
     * averaged in five-minute groups, optionally gap-filled, and turned into one bar per minute;
     * long light runs are then relabelled. Below 49, each sample gets a stage, same-coloured
     * neighbours merge into wider bars, and buildRemBarViews recounts and splits them.
     */
    private static void buildLegacyBarViews(Context context, RecordFragment.RecordData data) {
        List<ContentValues> readings = data.samples;
        Log.e("VipBarChartView", "buildBarView, " + data.sectionStartId + " - " + data.sectionEndId + " : " + data.startTime + " - " + data.endTime + " - " + data.appCode);

        final long startDate = data.startTime;
        final long endDate = data.endTime;
        // One cell per whole minute from start to end, both ends included: an 8-hour span of
        // 28,800,000 ms gives 481.
        int theory = (int) ((endDate - startDate) / (60 * 1000)) + 1;
        int reality = readings.size();
        Log.e("VipBarChartView", "buildBarView, " + startDate + " - " + endDate + " : " + theory + " - " + reality);

        List<Float> modList = new ArrayList<>();
        long prev = 0;
        for (int j = 0; j < reality; j++) {
            ContentValues cv = readings.get(j);
            float volume = cv.getAsFloat("max");
            int duration = cv.getAsInteger("duration");
            long date = cv.getAsLong("date");
            int baseDb = 0;
            // From appCode 37, a single base level from the record is used for all samples; older
            // rows carry their own.
            if (data.appCode >= 37) {
                baseDb = (int) data.baseDb;
            } else {
                baseDb = cv.getAsInteger("base_db");
            }

            SleepStage modStage = SleepStage.EMPTY;
            int cell = 0;
            // From appCode 49 the loop only builds modList, one volume per minute with -1 for
            // minutes that have no sample, and skips the per-sample bar code through continue.
            if (data.appCode >= 49) {
                if (j == 0) {
                    if (date >= startDate) {
                        // A first sample more than one minute after start is preceded by that many
                        // -1 entries, so one at minute 3 lands at index 3. One at minute 1 gets
                        // none and lands at index 0.
                        cell = (int) ((date - startDate) / (60 * 1000));
                        if (cell > 1) {
                            // The size check is made once before a gap is written, so a long gap
                            // is written whole and may carry the list past theory; the end padding
                            // then adds nothing.
                            if (theory > modList.size()) {
                                for (int i = 0; i < cell; i++) {
                                    modList.add(-1f);
                                }
                            }
                        }
                    }
                    modList.add(volume);
                } else {
                    // A later sample n whole minutes after the previous one adds n - 1 entries of
                    // -1, so a 3-minute gap adds 2.
                    cell = (int) ((date - prev) / (60 * 1000));
                    if (cell > 1) {
                        if (theory > modList.size()) {
                            for (int i = 1; i < cell; i++) {
                                modList.add(-1f);
                            }
                        }
                    }
                    modList.add(volume);
                }
                // After the last sample the list is padded with -1 up to theory. For example,
                // start 0, end 6 minutes, and samples at 0, 1 and 4 give v0, v1, -1, -1, v2; two
                // more entries then make 7.
                if (j == reality - 1) {
                    cell = theory - modList.size();
                    if (cell > 0) {
                        for (int i = 0; i < cell; i++) {
                            modList.add(-1f);
                        }
                    }
                }
                prev = date;
                continue;
            }
            // From appCode 47, the section's sample percentage is read for each sample. At 30 or
            // more, a -1 volume borrows the next sample's max, or the previous one's for the last
            // sample, before its stage is found.
            if (data.appCode >= 47) {
                float samplesPercent = SampleDbHelper.getInstance(context).querySectionSamplePercent(data.sectionStartId);
                Log.i("VipBarChartView", "EMPTY::buildBarView, j / samplesPercent = " + j + " / " + samplesPercent);
                if (samplesPercent >= 30) {
                    Log.i("VipBarChartView", "EMPTY::buildBarView, j / volume0 = " + j + " / " + volume);
                    // 缺失的样本用相邻样本的音量代替
                    if (MathUtil.isNearlyEqual(volume, -1)) {
                        int next = j + 1;
                        int prev2 = j - 1;
                        if (next < readings.size()) {
                            volume = readings.get(next).getAsFloat("max");
                        } else if (prev2 >= 0 && prev2 < readings.size()) {
                            volume = readings.get(prev2).getAsFloat("max");
                        }
                    }
                }

                Log.i("VipBarChartView", "BD::EMPTY::buildBarView, j / volume1 = " + j + " / " + volume);
                // The stage from volume then goes through modifyStage, which can override it for
                // the first three samples.
                modStage = volumeHelper.getStage(baseDb, volume);
                Log.i("VipBarChartView", "BD::EMPTY::buildBarView, j / modStages = " + j + " / " + modStage);
                modStage = modifyStage(data, j, volume, duration, baseDb, modStage);
                Log.i("VipBarChartView", "BD::EMPTY::buildBarView, j / modStages = " + j + " / " + modStage);
            } else if (data.appCode >= 37) {
                modStage = modifyStage(data, j, volume, duration, baseDb, volumeHelper.getStage(baseDb, volume));
            } else {
                modStage = volumeHelper.getStage(baseDb, volume);
            }
            // The stage decides the colour, and the colour alone later tells buildRemBarViews
            // which stage a bar is.
            int newColor = volumeHelper.getVipStageColor(context, modStage);

            Log.i("VipBarChartView", "buildBarView, volume / baseDb / stage / duration = " + volume + " / " + baseDb + " / " + modStage + " / " + duration);
            // A missing volume is drawn at height 10, after its stage and colour are chosen.
            if (MathUtil.isNearlyEqual(volume, -1)) {
                volume = 10;
            }

            // 相邻的同色数据合并为一个柱
            if (!App.isDebug) {
                // When App.isDebug is false, a sample whose colour equals the last bar's only
                // widens that bar by its duration, and the bar keeps the height and tag of its
                // first sample. Otherwise each sample gets its own bar.
                if (data.bars.size() == 0) {
                    data.bars.add(BarChartView.BarEntry.create(duration, (int) volume, newColor, Float.valueOf(volume)));
                } else {
                    BarEntry m = data.bars.get(data.bars.size() - 1);
                    if (m.color == newColor) {
                        m.value += duration;
                    } else {
                        data.bars.add(BarChartView.BarEntry.create(duration, (int) volume, newColor, Float.valueOf(volume)));
                    }
                }
            } else {
                data.bars.add(BarChartView.BarEntry.create(duration, (int) volume, newColor, Float.valueOf(volume)));
            }
            Log.e("VipBarChartView", "buildBarView, section " + data.sectionStartId + ", " + data.sectionEndId + " = " + volume + ", " + duration);
        }
        if (data.appCode >= 49) {
            // Averages each group of five minutes over its entries that are not -1, then writes
            // the average back to every minute of the group, so the list keeps one entry per
            // minute. For example, 40, -1, 42, 44, -1 gives 126 / 3 = 42.0 for all five. A group
            // holding only -1 stays -1, and the last group may be shorter than five.
            int modNum = 5;
            int size = modList.size();
            int modSize = (int) Math.ceil(size * 1.0f / modNum);
            for (int i = 0; i < modSize; i++) {
                int left = i * modNum;
                int right = left + modNum;
                if (right >= size) {
                    right = size;
                }

                int count = 0;
                float sum = 0f;
                for (int k = left; k < right; k++) {
                    float mod = modList.get(k);
                    if (mod != -1f) {
                        sum += mod;
                        count++;
                    }
                }

                float avg = -1;
                if (count != 0) {
                    avg = (float) ArithUtil.divideWithScale(sum, count, 1);
                }
                for (int k = left; k < right; k++) {
                    modList.set(k, avg);
                }
            }

            // A copy, so the fill below can test the averaged list while writing the filled one.
            // totalCount is the number of minutes, -1 entries included.
            List<Float> modDuration = new ArrayList<>(modList);
            data.totalCount = modDuration.size();
            int basedbV7 = (int) (data.baseDb);

            float samplesPercent = SampleDbHelper.getInstance(context).querySectionSamplePercent(data.sectionStartId);
            Log.e("VipBarChartView", "buildBarView: samplesPercent -- " + samplesPercent);
            // With at least 30 percent of samples present, -1 stretches are filled. validEnd is
            // the last real minute (0 when there is none), and minutes after it repeat the value
            // before them. Earlier -1 minutes take the value after them, walking backward. For
            // example, groups -1, 40, -1, 44, -1 become 40, 40, 44, 44, 44.
            if (samplesPercent >= 30) {
                int validEnd = 0;
                for(int k = modList.size()-1; k >= 0; k--) {
                    float dur = modList.get(k);
                    if(!MathUtil.isNearlyEqual(dur, -1)) {
                        validEnd = k;
                        break;
                    }
                }

                for(int k = validEnd + 1; k < modDuration.size(); k++) {
                    modDuration.set(k, modDuration.get(k-1));
                }

                // modList is tested for -1, but values are read from modDuration, so a run of -1
                // inherits the first real value after it.
                for(int k = validEnd; k >=0; k--) {
                    float dur = modList.get(k);
                    if(MathUtil.isNearlyEqual(dur, -1)) {
                        if(k+1 < modDuration.size()) {
                            modDuration.set(k, modDuration.get(k+1));
                        }
                    }
                }
            }

            // One bar per minute: the stage comes from the averaged volume and baseDb, then
            // adjustLateStage applies to the first 15 minutes. The colour comes from
            // countVipStageColor, which also receives data.
            for (int j = 0; j < modDuration.size(); j++) {
                float volume = modDuration.get(j);
                SleepStage modStage = volumeHelper.getStage(basedbV7, volume);
                modStage = adjustLateStage(j, modStage);
                int newColor = volumeHelper.countVipStageColor(context, data, modStage);

                if (MathUtil.isNearlyEqual(volume, -1)) {
                    volume = 10;
                }
                // Entries are created with 0 as value and tag; minutes still at -1 are drawn at
                // height 10.
                data.bars.add(BarEntry.create(0, volume, newColor, 0));
            }

            relabelLightRuns(context, data);
        } else {
            try {
                // Below appCode 49 the merged bars are recounted and split. A thrown exception is
                // printed, and the bars keep whatever state they reached.
                buildRemBarViews(context, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds five-minute bars for appCode 63 and above from loudness and three motion columns.
     * With sectionEndId above 0, minutes are laid on a one-minute grid and grouped by five. Each
     * group gets a stage from loudness or motion and a colour, and short light runs after deep
     * sleep are relabelled REM. The fall-asleep duration is also derived when unset. Otherwise
     * each row already holds its stage colour and becomes one bar.
     */
    private static void buildBarViewsV63(Context context, RecordFragment.RecordData data) {
        List<ContentValues> rows = data.samples;
        if (data.sectionEndId > 0) {
            Log.e("VipBarChartView", "buildBarView, " + data.sectionStartId + " - " + data.sectionEndId + " : " + data.startTime + " - " + data.endTime + " - "
                + data.appCode);

            int columnCount = 5;
            final long startDate = data.startTime;
            final long endDate = data.endTime;
            int theory = (int) ((endDate - startDate) / (60 * 1000)) + 1;
            int reality = rows.size();

            Log.e("VipBarChartView", "buildBarView, " + startDate + " - " + endDate + " : " + theory + " - " + reality);
            List<Float> maxList = new ArrayList<>();
            List<Float> maxList2 = new ArrayList<>();
            List<Float> maxList3 = new ArrayList<>();
            List<Float> maxList4 = new ArrayList<>();
            // Starts at the row count and loses one for each row whose max is -2, so it is 0 when
            // every row is -2 or there are no rows. At 0, the motion bands also decide bar
            // heights.
            int awake_samples = reality;
            long date = 0, date2;
            for (int j = 0; j < reality; j++) {
                ContentValues cv = rows.get(j);
                float max = cv.getAsFloat("max");
                if(max == -2) {
                    awake_samples--;
                }
                // The columns acc_max_dx, acc_max_dy and acc_max_dz go into maxList2 to maxList4
                // beside the volume in maxList, so index k in all four refers to the same minute.
                float mean = cv.getAsFloat("acc_max_dx");
                float std = cv.getAsFloat("acc_max_dy");
                float diff = cv.getAsFloat("acc_max_dz");
                int duration = cv.getAsInteger("duration");
                date2 = cv.getAsLong("date");

                int cell = 0;

                // Same grid as the legacy path: -1 in all four lists for missing minutes before,
                // between and after samples, padded to theory minutes.
                if (data.appCode >= 49) {
                    if (j == 0) {
                        if (date2 >= startDate) {
                            cell = (int) ((date2 - startDate) / (60 * 1000));
                            if (cell > 1) {
                                if (theory > maxList.size()) {
                                    for (int i = 0; i < cell; i++) {
                                        maxList.add(-1f);
                                        maxList2.add(-1f);
                                        maxList3.add(-1f);
                                        maxList4.add(-1f);
                                    }

                                }
                            }
                        }

                        maxList.add(max);
                        maxList2.add(mean);
                        maxList3.add(std);
                        maxList4.add(diff);
                    } else {
                        cell = (int) ((date2 - date) / (60 * 1000));
                        if (cell > 1) {
                            if (theory > maxList.size()) {
                                for (int i = 1; i < cell; i++) {
                                    maxList.add(-1f);
                                    maxList2.add(-1f);
                                    maxList3.add(-1f);
                                    maxList4.add(-1f);
                                }

                            }
                        }

                        maxList.add(max);
                        maxList2.add(mean);
                        maxList3.add(std);
                        maxList4.add(diff);
                    }
                    if (j == reality - 1) {
                        cell = theory - maxList.size();
                        if (cell > 0) {
                            for (int i = 0; i < cell; i++) {
                                maxList.add(-1f);
                                maxList2.add(-1f);
                                maxList3.add(-1f);
                                maxList4.add(-1f);
                            }
                        }
                    }
                    date = date2;
                }
            }

            BarEntry barChart = null;
            //分组化merge， 平均值
            SleepStage prev2 = SleepStage.EMPTY;

            int size = maxList.size();
            // Groups of five minutes: 481 minutes give 97 groups, the last of them one minute
            // wide. Each bar's value is its group width.
            int groups = (int) Math.ceil(size * 1.0f / columnCount);
            List<Float> maxList5 = new ArrayList<>();
            List<Float> maxList6 = new ArrayList<>();
            List<Float> maxList7 = new ArrayList<>();
            int basedbV7 = (int)data.baseDb;
            for (int j = 0; j < groups; j++) {
                int left = j * columnCount;
                int right = left + columnCount;
                if (right >= size) {
                    right = size;
                }

                float volume = 0;
                float means = 0;
                float stds = 0f, diffs = 0f;
                int count = 0, count2 = 0, count3 = 0, count4 = 0;
                int flag2 = 0;
                for (int k = left; k < right; k++) {
                    float volume2 = maxList.get(k);
                    float means2 = maxList2.get(k);
                    float stds2 = maxList3.get(k);
                    float diffs2 = maxList4.get(k);

                    // Only non-negative volumes enter the average; -2 is counted separately in
                    // flag2, and -1 counts nowhere.
                    if (volume2 >= 0) {
                        count++;
                        volume += volume2;
                    } else if (volume2 == -2) {
                        flag2++;
                    }

                    // Each motion column is averaged over entries that are not -1, to four
                    // decimals, and appended once per group, so index j of maxList5 to maxList7
                    // matches bar j. They are appended before the checks below, which read index
                    // j.
                    if(means2 != -1) {
                        count2++;
                        means += means2;
                    }
                    if(stds2 != -1) {
                        count3++;
                        stds += stds2;
                    }
                    if(diffs2 != -1) {
                        count4++;
                        diffs += diffs2;
                    }
                }

                if (count2 != 0) {
                    maxList5.add((float) ArithUtil.divideWithScale(means, count2, 4));
                } else {
                    maxList5.add(-1f);
                }

                if(count3!=0) {
                    maxList6.add((float) ArithUtil.divideWithScale(stds, count3, 4));
                }  else {
                    maxList6.add(-1f);
                }
                if(count4!=0) {
                    maxList7.add((float) ArithUtil.divideWithScale(diffs, count4, 4));
                } else {
                    maxList7.add(-1f);
                }

                float avg = 0;
                if (count != 0) {
                    avg = (float) ArithUtil.divideWithScale(volume, count, 1);
                } else {
                    avg = -1;
                }

                // A group with no usable volume but at least one -2 becomes a selected bar of
                // height -1, whose stage is settled later from motion.
                if (count == 0 && flag2 > 0) {
                    barChart = BarEntry.createSelected(right - left, avg, true);
                    // When every row was -2, the height is set now from the motion averages. If
                    // all three are above 1, a band is chosen by their size (up to 1.5, up to 3,
                    // above 3) and the height is random 25.1 to 30, 30 to 40 or 40 to 80 above
                    // baseDb; if the three fall in different bands, the height stays -1. All three
                    // at or below 0.05 give 0 to baseDb + 5, and anything else gives baseDb + 5 to
                    // 25.
                    if (awake_samples == 0) {
                        if (maxList5.get(j) > 1 && maxList6.get(j) > 1 && maxList7.get(j) > 1) {
                            if(maxList5.get(j) <= 1.5f && maxList6.get(j) <= 1.5f && maxList7.get(j) <= 1.5f) {
                                barChart.height = randomBetween(basedbV7+25.1f, basedbV7 + 30);
                            }
                            if(maxList5.get(j) > 1.5f && maxList6.get(j) > 1.5f && maxList7.get(j) > 1.5f && maxList5.get(j) <= 3f && maxList6.get(j)<= 3f && maxList7.get(j)<=3f) {
                                barChart.height = randomBetween(basedbV7+30, basedbV7 + 40);
                            }
                            if(maxList5.get(j) > 3f && maxList6.get(j)> 3f && maxList7.get(j) > 3f) {
                                barChart.height = randomBetween(basedbV7 + 40, basedbV7 + 80);
                            }
                        } else if (maxList5.get(j) <= 0.05f && maxList6.get(j) <= 0.05f && maxList7.get(j) <= 0.05f) {
                            barChart.height = randomBetween(0, basedbV7 + 5);
                        } else {
                            barChart.height = randomBetween(basedbV7+5, basedbV7+25);
                        }
                    }
                    data.bars.add(barChart);
                } else {
                    // A group with any usable volume, or with only -1 entries, becomes an
                    // unselected bar holding its average, or -1 when there is none.
                    data.bars.add(BarEntry.createSelected(right - left, avg, false));
                }

            }

            // totalCount counts minutes, not bars: 481 minutes in 97 bars gives 481.
            data.totalCount = size;

            float samplesPercent = SampleDbHelper.getInstance(context).querySectionSamplePercent(data.sectionStartId);
            Log.e("VipBarChartView", "buildBarView: samplesPercent -- " + samplesPercent);
            // Same fill as the legacy path, applied to bar heights: -1 heights after the last real
            // one copy the bar before, and earlier ones copy the bar after.
            if (samplesPercent >= 30) {
                int validEnd = 0;
                for(int k = data.bars.size()-1; k >= 0; k--) {
                    float dur = data.bars.get(k).height;
                    if(!MathUtil.isNearlyEqual(dur, -1)) {
                        validEnd = k;
                        break;
                    }
                }

                for(int k = validEnd + 1; k < data.bars.size(); k++) {
                    data.bars.get(k).height = data.bars.get(k-1).height;
                }

                for(int k = validEnd; k >=0; k--) {
                    float dur = data.bars.get(k).height;
                    if(MathUtil.isNearlyEqual(dur, -1)) {
                        if(k+1 < data.bars.size()) {
                            data.bars.get(k).height = data.bars.get(k+1).height;
                        }
                    }
                }
            }

            int duration = 0;
            //convert volume(dB) to sleep_stage
            Log.e("VipBarChartView", "section.bars.size(): " + data.bars.size());
            Log.e("VipBarChartView", "dataAccX.size(): " + maxList5.size());
            int fallAsleepStart = 0;
            SleepStage stage = null;
            boolean isFirstIntervalSleep = false;
            boolean isBoundariesFirstIntervalSleepHappenedFlag = false;

            // Walks bars from last to first, so prev2 holds the later neighbour and the awake run
            // ending at bar 0 can be measured when the walk reaches it.
            for (int j = data.bars.size() - 1; j >= 0; j--) {
                barChart = data.bars.get(j);
                float volume = barChart.height;
                duration = barChart.value;

                // For selected bars, when every row was -2 the stage follows the synthetic height.
                // Otherwise motion decides: all three averages above 1 mean AWAKE with a height
                // band as above. All three at or below 0.05 mean DEEP with height 0 to baseDb + 5,
                // and anything else means LIGHT with baseDb + 5 to 25.
                if(barChart.selected) {
                    if(awake_samples == 0) {
                        stage = volumeHelper.getStage(basedbV7, volume);
                    } else if (maxList5.get(j) > 1 && maxList6.get(j) > 1 && maxList7.get(j) > 1) {
                        stage = SleepStage.AWAKE;
                        if(maxList5.get(j) <= 1.5f && maxList6.get(j)<=1.5f && maxList7.get(j) <= 1.5f) {
                            barChart.height = randomBetween(basedbV7+25.1f, basedbV7 + 30);
                        }
                        if(maxList5.get(j) > 1.5f && maxList6.get(j) > 1.5f && maxList7.get(j) > 1.5f && maxList5.get(j) <= 3f && maxList6.get(j)<= 3f && maxList7.get(j)<=3f) {
                            barChart.height = randomBetween(basedbV7+30, basedbV7 + 40);
                        }
                        if(maxList5.get(j) > 3f && maxList6.get(j)> 3f && maxList7.get(j) > 3f) {
                            barChart.height = randomBetween(basedbV7 + 40, basedbV7 + 80);
                        }
                    } else if (maxList5.get(j) <= 0.05f && maxList6.get(j) <= 0.05f && maxList7.get(j) <= 0.05f) {
                        stage = SleepStage.DEEP;
                        barChart.height = randomBetween(0, basedbV7 + 5);
                    } else {
                        stage = SleepStage.LIGHT;
                        barChart.height = randomBetween(basedbV7+5, basedbV7+25);
                    }
                } else {
                    // Unselected bars take the loudness stage. A non-awake bar whose three motion
                    // averages are all above 1 is turned AWAKE and, when they share a band, given
                    // a new height.
                    stage = volumeHelper.getStage(basedbV7, volume);
                    if (stage != SleepStage.AWAKE && maxList5.get(j) != -1f && maxList5.get(j) > 1 && maxList6.get(j) > 1 && maxList7.get(j) > 1) {
                        if(maxList5.get(j) <= 1.5f && maxList6.get(j)<=1.5f && maxList7.get(j) <= 1.5f) {
                            barChart.height = randomBetween(basedbV7+25.1f, basedbV7 + 30);
                        }
                        if(maxList5.get(j) > 1.5f && maxList6.get(j) > 1.5f && maxList7.get(j) > 1.5f && maxList5.get(j) <= 3f && maxList6.get(j)<= 3f && maxList7.get(j)<=3f) {
                            barChart.height = randomBetween(basedbV7+30, basedbV7 + 40);
                        }
                        if(maxList5.get(j) > 3f && maxList6.get(j)> 3f && maxList7.get(j) > 3f) {
                            barChart.height = randomBetween(basedbV7 + 40, basedbV7 + 80);
                        }
                        stage = SleepStage.AWAKE;
                    }

                }

                // After adjustEarlyStage, the first five bars are checked from bar 4 down. Once
                // one is AWAKE or EMPTY, it and every bar before it become AWAKE, so an awake bar
                // 3 makes bars 3, 2, 1 and 0 awake. Bar 0 ends AWAKE whenever it was EMPTY, DEEP
                // or LIGHT.
                stage = adjustEarlyStage(j, stage);
                if (j < 5) {
                    if (stage == SleepStage.AWAKE || stage == SleepStage.EMPTY) {
                        isFirstIntervalSleep = true;
                    }

                    if (isFirstIntervalSleep) {
                        stage = SleepStage.AWAKE;
                    }
                }

                // fallAsleepStart records j + 1 at the first pair of consecutive awake bars. A
                // step where this bar or the later one is not awake resets it. After the walk, it
                // is the index of the last bar in the awake run reaching bar 0, or 0 when bar 0 or
                // bar 1 is not awake. For example, bars 0 to 3 awake and bar 4 light give 3.
                if(stage == SleepStage.AWAKE && prev2 == SleepStage.AWAKE) {
                    if(!isBoundariesFirstIntervalSleepHappenedFlag) {
                        fallAsleepStart = (j+1);
                    }
                    isBoundariesFirstIntervalSleepHappenedFlag = true;
                } else {
                    fallAsleepStart = 0;
                    isBoundariesFirstIntervalSleepHappenedFlag = false;
                }
                int newColor = volumeHelper.addVipStageColor(context, data, stage, duration);
                // Placeholder heights are replaced only after the colour is chosen, so a -1 volume
                // still goes through getStage and addVipStageColor.
                if (MathUtil.isNearlyEqual(volume, -1)) {
                    barChart.height = 10f;
                }
                barChart.color = newColor;
                prev2 = stage;
            }
            Log.i("VipBarChartView", "section.fallAsleepDuration: " + fallAsleepStart);
            // Set only while still -1, counting five minutes for each bar from 0 through
            // fallAsleepStart. So 3 gives 4 × 300,000 = 1,200,000 ms, and with no bars at all it
            // becomes 300,000.
            if(data.fallAsleepDuration == -1) {
                data.fallAsleepDuration = (fallAsleepStart+1) * 60000L * 5L;
                Log.i("VipBarChartView", "FAD::getDrawingDataV63, 849, fallAsleepDuration = " + NotificationUtils.formatShortDuration(data.fallAsleepDuration));
            }

            // REM relabelling runs last, on the final colours.
            relabelShortLightRuns(context, data);
        } else {
            // Without a positive sectionEndId no grid is built, and totalCount is fixed at 480.
            // Each row adds 10 to the counter of its stored colour, with any unmatched colour
            // counted as empty, and becomes a bar of width 5 with its max as height.
            data.totalCount = 480;
            for (int j = 0; j < rows.size(); j++) {
                ContentValues barVolume = rows.get(j);
                float volume = barVolume.getAsFloat("max");
                int newColor = barVolume.getAsInteger("stage_color"); //取出对应的stage颜色
                if (newColor == context.getResources().getColor(R.color.vip_status_deep)) {
                    data.deepCount += 10;
                } else if (newColor == context.getResources().getColor(R.color.vip_status_light)) {
                    data.lightCount += 10;
                } else if (newColor == context.getResources().getColor(R.color.vip_status_awake)) {
                    data.awakeCount += 10;
                } else if (newColor == context.getResources().getColor(R.color.vip_status_rem)) {
                    data.remCount += 10;
                } else {
                    data.emptyCount += 10;
                }
                data.bars.add(BarEntry.create(5, volume, newColor, Boolean.FALSE));
            }
        }
    }

    /**
     * Runs buildChart with the card's context; the constructor calls it before renderSection,
     * which needs the bars.
     */
    private void bindData(RecordFragment.RecordData data) {
        buildChart(appContext, data);

    }

    /**
     * Hides the status container after initStatusView fills it, keeping only the level it returns.
     * At level 2, the segmented bar and article link are hidden and the advice text is replaced,
     * undoing what updateSegmentBar showed.
     */
    private void updateStatus(RecordFragment.RecordData data) {
        level = RecordActivity.initStatusView(data, statusContainer, statusText);

        statusContainer.setVisibility(View.GONE);

        if (level == 2) {
            segmentedBar.setVisibility(View.GONE);
            segmentText.setText(R.string.vip_detail_activity_advice_abnormal);
            articleText.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the number and symbol, so 7.5 and /10 give 7.5/10. Through SpannableTextUtil, a size
     * 32 span and a white colour span are aimed at the number text.
     */
    public SpannableStringBuilder buildScoreText(Context context, String num, String symbol) {
        String text = num + symbol;
        int color = context.getResources().getColor(R.color.white);
        SpannableStringBuilder reStr = SpannableTextUtil.sizeTextSpans(text, 32, true, "" + num);
        SpannableTextUtil.applyColorSpans(reStr, color, "" + num);
        return reStr;
    }

    /**
     * Uniform in [min, max), since nextFloat returns a value from 0 inclusive to 1 exclusive: min
     * 40 and max 80 give at least 40 and less than 80.
     */
    public static float randomBetween(float min, float max) {
        return min + (max - min) * random.nextFloat();
    }

    /**
     * Shows exactly one of the score panel and the mood panel.
     */
    protected void setScoreVisible(boolean visible) {
        scoreContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // View.GONE is 8 and View.VISIBLE is 0, so 8 minus the score panel's visibility gives the
        // opposite value. A VISIBLE score panel leaves mood at 8, GONE, and a GONE score panel
        // gives mood 0, VISIBLE.
        moodContainer.setVisibility(View.GONE - scoreContainer.getVisibility());
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Asks the bar chart to recycle its bitmap, skipping the call when no chart was found.
     */
    @Override
    public void release() {
        if (barChart != null) barChart.recycleBitmap();
    }

    /**
     * Horizontal list of the three status rows. items is public because tagClickListener checks
     * its size, and the context argument is not stored.
     */
    class StatusAdapter extends RecyclerView.Adapter {

        public List<StatusItem> items;

        public StatusAdapter(List<StatusItem> items, Context context) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            Log.d("TAG", "onBindViewHolder: " + items.get(position).label);
            StatusViewHolder vh = (StatusViewHolder) holder;
            // The row position goes into the name's tag, which tagClickListener turns back into a
            // dialog choice.
            vh.nameText.setTag(position);
            vh.nameText.setOnClickListener(tagClickListener);
            vh.nameText.setText(items.get(position).label);
            vh.contentText.setText(items.get(position).value);
            vh.dotIcon.setImageResource(items.get(position).iconRes);
            // The idle row, the last one, has its compound drawables removed from the name; the
            // same row is also ignored by tagClickListener.
            if (position == 2) {
                vh.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the list's layout params apply and
            // the RecyclerView adds the view itself.
            return new StatusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_detail_stage_item, parent, false));
        }

        class StatusViewHolder extends RecyclerView.ViewHolder {
            private ImageView dotIcon;
            private TextView nameText;
            private TextView contentText;

            public StatusViewHolder(View v) {
                super(v);
                dotIcon = v.findViewById(R.id.dot_iv);
                nameText = v.findViewById(R.id.name_text);
                contentText = v.findViewById(R.id.content_text);
            }
        }
    }

    /**
     * Opens an explanation for a status row. A click is dropped when the activity is gone or
     * finishing, or on a details screen with sectionEndId -1 outside VipResultActivity. It is also
     * dropped on MainActivity, or when the tag is not an Integer.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activity == null || activity.isFinishing() || adapter == null || adapter.items == null) {
                return;
            }
            if (activity instanceof VipRecordDetailsActivity && !isVipResult) {
                if (((VipRecordDetailsActivity)activity).sectionEndId == -1) {
                    return;
                }
            }
            if (activity instanceof MainActivity) {
                return;
            }
            if (!(v.getTag() instanceof Integer)) {
                return;
            }
            Integer tag = (Integer) v.getTag();
            // Only tags below the last position reach the dialog, so with three rows positions 0
            // and 1 do and the idle row does not.
            if (tag != null && tag < adapter.items.size() - 1)
                showQuestionDialog(tag);
        }
    };


    /**
     * One status row: its label, the styled value built by RecordActivity, and the dot icon
     * resource.
     */
    private class StatusItem {

        public String label;
        public SpannableStringBuilder value;
        public int iconRes;

        public StatusItem(String label, SpannableStringBuilder value, int res) {
            this.label = label;
            this.value = value;
            this.iconRes = res;
        }
    }

}

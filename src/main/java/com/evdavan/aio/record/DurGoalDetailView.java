/*
 * Fills a sleep-record detail card with the record's progress toward its duration goal and
 * compares its sleep duration and time to fall asleep with the values the database helper returns
 * for this record's end time. createView inflates the layout, caches the views and writes the
 * total duration. onPostCreate then calls setModel, which relies on the views createView cached,
 * so createView must run first. Any exception inside setModel is only logged, so the views filled
 * before the failure keep their values and the rest stay as inflated.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.App;
import com.evdavan.aio.result.GoalCircularProgressView;
import com.evdavan.model.SampleDbHelper;

import app.common.NotificationUtils;
import app.log.LogUtil;
import app.math.MathUtil;

import java.text.DecimalFormat;

class DurGoalDetailView extends ResultDetailView {

    /**
     * The first pair shows the change in sleep duration and the second pair the change in time to
     * fall asleep, each as an arrow plus a percentage.
     */
    private ImageView firstCompareImage;
    private TextView firstCompareText;
    private ImageView secondCompareImage;
    private TextView secondCompareText;
    private GoalCircularProgressView progressView;
    private TextView progressText;
    private TextView goalTitleText;
    private TextView goalText;
    private TextView goalTipText;
    private TextView firstText;
    private TextView secondText;


    /**
     * The record is handed to ResultDetailView; section, appContext, activity and container used
     * below are fields inherited from it.
     */
    DurGoalDetailView(Context context, RecordFragment.RecordData itemData) {
        super(context, itemData);
    }

    private void setModel () {
        Log.i("DurGoalDetailView", "FAD::setModel");
        try {
            long durGoalProgress = section.getDurGoalPercent();
            // Only the label is clamped to 0..100; the sweep receives the raw value, so 130 shows
            // "100" while the ring is given 130.
            progressText.setText(String.valueOf(MathUtil.clampLong(durGoalProgress, 0, 100)));
            progressView.setSweepPercent(durGoalProgress);
            LogUtil.logVerbose("DurGoalDetailView", "GOAL::setModel, durGoalPercent = " + durGoalProgress);

            // Three colour bands: 75 and above, 50 up to 75, and below 50, so 80 takes the first
            // colour and 60 the second.
            if (durGoalProgress >= 75F) {
                progressView.setOverlayColor(Color.parseColor("#2EE5BC"));
            } else if (durGoalProgress >= 50F && durGoalProgress < 75F) {
                progressView.setOverlayColor(Color.parseColor("#F9C948"));
            } else {
                progressView.setOverlayColor(Color.parseColor("#FF6E62"));
            }
            // The absolute gap serves as both debt and surplus, so a goal 60 minutes above or
            // below the duration shows 60 minutes; the title set below decides which word it gets.
            long mGoalDebt = Math.abs(section.durGoal - section.getSectionDuration());
            SpannableStringBuilder goalTimeText = RecordActivity.buildMinuteText(appContext, mGoalDebt, resolveColor(R.color.white_transparent_35));
            goalText.setText(goalTimeText);
            // The tip has three bands: below 100, 100 to 129, and 130 or more.
            if (durGoalProgress < 100) {
                goalTitleText.setText(R.string.record_detail_activity_goal_debt);
                goalTipText.setText(R.string.record_detail_activity_goal_tip_below_100);
            } else if (durGoalProgress < 130) {
                goalTitleText.setText(R.string.record_detail_activity_goal_surplus);
                goalTipText.setText(R.string.record_detail_activity_goal_tip_below_130);
            } else {
                goalTitleText.setText(R.string.record_detail_activity_goal_surplus);
                goalTipText.setText(R.string.record_detail_activity_goal_tip_above_130);
            }

            final long currentSectionDuration = section.getSectionDuration();
            // The comparison baseline is looked up by this record's end time.
            long lastSectionDuration = SampleDbHelper.getInstance(appContext).queryLastSectionDuration(section.endTime);
            if(App.isDebug) {
                LogUtil.logVerbose("DurGoalDetailView", "GOAL::CMP::setModel, CUR currentSectionDuration = " + currentSectionDuration);
                LogUtil.logVerbose("DurGoalDetailView", "GOAL::CMP::setModel, lastSectionDuration, currentSectionDuration = " + RecordActivity.buildMinuteText(appContext, lastSectionDuration, Color.RED) + ", " + RecordActivity.buildMinuteText(appContext, currentSectionDuration, Color.RED));
            }

            final long delta = currentSectionDuration - lastSectionDuration;
            // A zero delta picks the down arrow, but the branch below hides the arrow in that
            // case.
            int compareResId = delta > 0 ? R.drawable.vip_record_detail_compare_up : R.drawable.vip_record_detail_compare_down;
            firstCompareImage.setVisibility(View.VISIBLE);
            firstCompareImage.setImageResource(compareResId);
            firstCompareText.setTextColor(Color.parseColor(delta > 0 ? "#2EE5BC" : "#FAD165"));

            // A positive baseline is required before dividing, and an unchanged duration shows
            // dashes rather than "0.00%".
            if (lastSectionDuration > 0 && delta != 0) {
                // The percentage is relative to the baseline: 400 then 440 minutes gives 10, shown
                // as "10.00%".
                float deltaPercent = Math.abs(delta) * 100f / lastSectionDuration;
                String deltaString;
                // Above 100 the decimals are dropped, so 150.0 prints "150" while 12.5 prints
                // "12.50".
                if (deltaPercent > 100f) {
                    deltaString = new DecimalFormat("#####0").format(deltaPercent);
                } else {
                    deltaString = new DecimalFormat("#####0.00").format(deltaPercent);
                }
                firstCompareText.setText(deltaString + "%");
                LogUtil.logVerbose("DurGoalDetailView", "setModel, deltaPercent = " + deltaPercent);
            } else {
                firstCompareText.setText("   — — ");
                firstCompareText.setTextColor(resolveColor(R.color.grey_text));
                firstCompareImage.setVisibility(View.GONE);
            }


            // Zero or negative means no fall-asleep time was recorded, so both the value and its
            // comparison become dashes.
            if (section.fallAsleepDuration <= 0L) {
                secondText.setText("- -");
                Log.i("DurGoalDetailView", "FAD::setModel, mSecondText = - -");
                secondCompareText.setText("   — — ");
                secondCompareImage.setVisibility(View.GONE);
            } else {
                // One minute (60 000, in the millisecond scale this constant implies) is
                // subtracted and floored at 0, so 90 s shows 30 s and 40 s shows 0.
                long sleepTime = MathUtil.clampLong(section.fallAsleepDuration - 60 * 1000, 0, Integer.MAX_VALUE);
                SpannableStringBuilder sza = RecordActivity.buildMinuteText(appContext, sleepTime, resolveColor(R.color.white_transparent_35));
                secondText.setText(sza);
                Log.i("DurGoalDetailView", "FAD::setModel, mSecondText = " + sza);

                long lastFallAsleepDuration = SampleDbHelper.getInstance(appContext).queryLastFallAsleepDuration(section.endTime);
                final long deltaFallAsleepDuration = section.fallAsleepDuration - lastFallAsleepDuration;
                if(App.isDebug) {
                    LogUtil.logVerbose("DurGoalDetailView", "GOAL::CMP::setModel, CUR fallAsleepDuration = " + NotificationUtils.formatHoursMinutes(section.fallAsleepDuration));
                    LogUtil.logVerbose("DurGoalDetailView", "GOAL::CMP::setModel, fallAsleepDuration / lastFallAsleepDuration = " + NotificationUtils.formatHoursMinutes(section.fallAsleepDuration) + " / " + NotificationUtils.formatHoursMinutes(lastFallAsleepDuration));
                }
                if (section.fallAsleepDuration <= 0 && lastFallAsleepDuration <= 0) {
                    secondCompareText.setText("   — — ");
                    secondCompareText.setTextColor(resolveColor(R.color.grey_text));
                    secondCompareImage.setVisibility(View.GONE);
                } else {
                    // A non-positive baseline makes this division give Infinity or NaN; the check
                    // further down replaces that text with dashes.
                    float deltaPercent = Math.abs(deltaFallAsleepDuration) * 100f / lastFallAsleepDuration;
                    String deltaString;
                    if (deltaPercent > 100f) {
                        deltaString = new DecimalFormat("#####0").format(deltaPercent);
                    } else {
                        deltaString = new DecimalFormat("#####0.00").format(deltaPercent);
                    }
                    secondCompareText.setText(deltaString + "%");
                    // A shorter fall-asleep time than the baseline gets the second colour and the
                    // down arrow; equal or longer counts as up.
                    secondCompareText.setTextColor(Color.parseColor(deltaFallAsleepDuration < 0 ? "#FAD165" : "#2EE5BC"));

                    secondCompareImage.setVisibility(View.VISIBLE);
                    secondCompareImage.setImageResource(deltaFallAsleepDuration >= 0 ? R.drawable.vip_record_detail_compare_up : R.drawable.vip_record_detail_compare_down);
                    // Runs after the percentage was written and overrides it with dashes, grey
                    // text and no arrow when there is no positive baseline or no change.
                    if(lastFallAsleepDuration <= 0 || deltaPercent == 0) {
                        secondCompareText.setText("   — — ");
                        secondCompareText.setTextColor(resolveColor(R.color.grey_text));
                        secondCompareImage.setVisibility(View.GONE);
                    }
                }
            }

        } catch (Throwable e) {
            // Database, parsing or formatting failures all end here, leaving the card partly
            // filled.
            e.printStackTrace();
            LogUtil.logVerbose("DurGoalDetailView", "FAD::setModel, Throwable = " + e);
        }
    }

    @Override
    public View createView() {
        // Inflated without a parent; the caller attaches the returned container.
        container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_dur_goal, null);
        progressView = container.findViewById(R.id.goal_progress);
        // Moves the ring's start to the angle 270.
        progressView.setStartAngle(270);
        progressText = container.findViewById(R.id.goal_progress_text);
        goalTitleText = container.findViewById(R.id.goal_text_title);
        goalText = container.findViewById(R.id.goal_text);
        goalTipText = container.findViewById(R.id.goal_tip_text);
        firstText = container.findViewById(R.id.first_text);
        secondText = container.findViewById(R.id.second_text);

        // Taking the absolute value keeps the shown length positive even if start and end are
        // swapped.
        long mDuration = Math.abs(section.endTime - section.startTime);
        SpannableStringBuilder dura = RecordActivity.buildMinuteText(appContext, mDuration, resolveColor(R.color.white_transparent_35));
        firstText.setText(dura);



        firstCompareImage = container.findViewById(R.id.first_compare_image);
        firstCompareText = container.findViewById(R.id.first_compare_text);
        secondCompareImage = container.findViewById(R.id.second_compare_image);
        secondCompareText = container.findViewById(R.id.second_compare_text);

        return container;
    }

    /**
     * All content is set once through onPostCreate, so nothing is refreshed on resume.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void detach() {
        // Drops the inflated children so the card holds no views after detaching.
        container.removeAllViews();
    }

    @Override
    public void onPostCreate() {
        super.onPostCreate();

        setModel();
    }

    /**
     * Resolves a colour resource through the app context's resources, without a theme.
     */
    protected int resolveColor(@ColorRes int colorRes) {
        return appContext.getResources().getColor(colorRes);
    }
}

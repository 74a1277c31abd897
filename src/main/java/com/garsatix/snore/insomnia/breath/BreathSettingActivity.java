/*
 * Lets the user pick one of five session lengths and one of three breathing patterns, and stores
 * each choice as a list position in default SharedPreferences under KEY_DURATION and KEY_PATTERN.
 * The static getters and setters are the shared access point, and BreathActivity also listens for
 * changes to these keys. Each option view is identified by its position in durationViews or
 * patternViews, so the order in which onCreate adds the views defines what every stored index
 * means.
 */
package com.garsatix.snore.insomnia.breath;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.binding.BreathSettingBinding;

import java.util.ArrayList;

import app.activity.base.BaseActivity;
import app.analytics.FirebaseUtil;
import util.android.view.LayoutUtils;

public class BreathSettingActivity extends BaseActivity {
    public static final String KEY_PATTERN = "key_breath_pattern_index";
    public static final String KEY_DURATION = "key_breath_dur_index";

    private BreathSettingBinding binding;
    private ArrayList<TextView> durationViews;
    private ArrayList<View> patternViews;

    /**
     * Defaults to 0, the first option, shown as one minute; callers add 1 to get minutes.
     */
    public static int getDurationIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(KEY_DURATION, 0);
    }

    /**
     * Defaults to 1, the second pattern view (deep), when nothing is stored.
     */
    public static int getPatternIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(KEY_PATTERN, 1);
    }

    private void scrollToDuration(final int index) {
        // getX and getY are relative to the view's parent, so the container scrolls to the
        // selected option's position inside it.
        int x = (int) durationViews.get(index).getX();
        int y = (int) durationViews.get(index).getY();
        Log.i("CommonActivity", "8810::setDurView, x, y = " + x + ", " + y);
        binding.durOptionsContainer.scrollTo(x, y);
    }

    public static void setDurationIndex(Context context, int index) {
        // apply updates the in-memory value immediately and writes to disk in the background, so
        // getDurationIndex sees the new value at once and registered listeners are told of the
        // change.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(KEY_DURATION, index).apply();
    }

    /**
     * The click listener is attached here on every selection, so option clicks only work after the
     * first selectDuration call. The scroll needs laid-out positions, so it is handed to
     * LayoutUtils.runAfterLayout.
     */
    private void selectDuration(int index) {
        for (View view : durationViews) {
            view.setSelected(false);
            view.setOnClickListener(optionClickListener);
        }
        durationViews.get(index).setSelected(true);
        LayoutUtils.runAfterLayout(binding.durOptionsContainer, () -> scrollToDuration(index));
    }

    public static void setPatternIndex(Context context, int index) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(KEY_PATTERN, index).apply();
    }

    /**
     * Works like selectDuration without scrolling; patternViews must be filled before the first
     * call.
     */
    private void selectPattern(int index) {
        for (View view : patternViews) {
            view.setSelected(false);
            view.setOnClickListener(optionClickListener);
        }
        patternViews.get(index).setSelected(true);
    }

    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is matched by identity against both lists, and its list position
            // becomes the stored index. Duration event names use minutes, so the third option logs
            // breath_settings_3m.
            for (View view : durationViews) {
                if (v == view) {
                    int index = durationViews.indexOf(view);
                    setDurationIndex(getAppContext(), index);
                    selectDuration(index);
                    // FB: 时间标签点击监测 (breath_settings_${i}m)
                    FirebaseUtil.logEvent(getAppContext(), "breath_settings_"+(index+1)+"m");
                }
            }
            for (View view : patternViews) {
                if (v == view) {
                    int index = patternViews.indexOf(view);
                    setPatternIndex(getAppContext(), index);
                    selectPattern(index);
                    // Positions 0, 1 and 2 are box, deep and calm, matching the order of
                    // patternViews.
                    if (index == 0) {
                        // FB: 方块呼吸点击监测 (breath_settings_box)
                        FirebaseUtil.logEvent(getAppContext(), "breath_settings_box");
                    } else if (index == 1) {
                        // FB: 深呼吸点击监测 (breath_settings_deep)
                        FirebaseUtil.logEvent(getAppContext(), "breath_settings_deep");
                    } else if (index == 2) {
                        // FB: 冷静呼吸点击监测 (breath_settings_calming)
                        FirebaseUtil.logEvent(getAppContext(), "breath_settings_calming");
                    }
                }
            }
        }
    };

    @Override
    public void setContentObject(Object content) {
        binding = BreathSettingBinding.inflate(getLayoutInflater());
        super.setContentObject(binding.getRoot());
    }

    @Override
    protected int getLayoutResId() { return R.layout.breath_setting_activity; }

    @Override
    protected String getLogTag() { return null; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FB: breath_settings_pgshow,监测breath设置界面展示
        FirebaseUtil.logEvent(getAppContext(), "breath_settings_pgshow");
        binding.titleBar.titleText.setText(R.string.breath_setting_activity_title);
        // duration
        binding.durOptions.firstText.setText(R.string.breath_setting_activity_dur_1_min);
        binding.durOptions.secondText.setText(R.string.breath_setting_activity_dur_2_min);
        binding.durOptions.thirdText.setText(R.string.breath_setting_activity_dur_3_min);
        binding.durOptions.fourthText.setText(R.string.breath_setting_activity_dur_4_min);
        binding.durOptions.fifthText.setText(R.string.breath_setting_activity_dur_5_min);
        // pattern
        binding.boxPattern.patternName.setText(R.string.breath_activity_pattern_box);
        binding.boxPattern.patternDesc.setText(R.string.breath_activity_pattern_box_desc);
        binding.deepPattern.patternName.setText(R.string.breath_activity_pattern_deep);
        binding.deepPattern.patternDesc.setText(R.string.breath_activity_pattern_deep_desc);
        binding.calmPattern.patternName.setText(R.string.breath_activity_pattern_calm);
        binding.calmPattern.patternDesc.setText(R.string.breath_activity_pattern_calm_desc);
        // duration
        durationViews = new ArrayList<>();
        // Position 0 is one minute through position 4 at five minutes, and the list must be
        // complete before selectDuration walks it.
        durationViews.add(binding.durOptions.firstText);
        durationViews.add(binding.durOptions.secondText);
        durationViews.add(binding.durOptions.thirdText);
        durationViews.add(binding.durOptions.fourthText);
        durationViews.add(binding.durOptions.fifthText);
        selectDuration(getDurationIndex(getAppContext()));
        // pattern
        patternViews = new ArrayList<>();
        // Box, deep and calm in that order; BreathActivity indexes its pattern names and
        // BreathPattern.values() by the same stored position.
        patternViews.add(binding.boxPattern.patternContainer);
        patternViews.add(binding.deepPattern.patternContainer);
        patternViews.add(binding.calmPattern.patternContainer);
        selectPattern(getPatternIndex(getAppContext()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

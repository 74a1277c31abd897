/*
 * Shows a dialog with wheels for hour, minute and, in 12-hour mode, AM/PM. It also saves and reads
 * times as epoch milliseconds in the default SharedPreferences. Subclasses supply the starting
 * values through readInitialTime and receive the choice in onTimeConfirmed. Each wheel's listener
 * keeps its selection in a field, and those fields are read when the positive button is clicked.
 * App.use24HourFormat decides the hour range in both the wheels and the static helpers.
 */
package com.evdavan.aio.timedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.AlarmSettingActivity;
import com.evdavan.aio.App;
import com.evdavan.aio.SleepFragment;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;

import util.pickerview.LoopListener;
import util.pickerview.LoopView;

/**
 * Dialog for choosing a time
 */
public abstract class TimeChooseDialog {

    /**
     * Must return {hour, minute, am}: hour is used directly as the hour wheel position, minute is
     * divided by 5 for the minute wheel, and am (0 or 1) is the AM/PM wheel index. It runs from
     * the constructor, before any subclass constructor body, so subclass fields set there are not
     * yet assigned.
     */
    protected abstract int[] readInitialTime(Context context);

    protected abstract void onDialogShown();

    protected abstract void onTimeConfirmed(Context context, int hour, int min, int am);

    protected Context getContext() {
        return mActivity.getApplicationContext();
    }

    private View mContentView;

    public AlertDialog dialog;

    private Activity mActivity;

    /**
     * Builds a non-cancelable dialog, wires one shared click listener to the close, positive and
     * negative views, and fills the wheels before positioning them from readInitialTime. The hour
     * and minute wheels wrap around; the AM/PM wheel does not.
     */
    protected void initViews() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        dialog = builder.create();
        mContentView = mActivity.getLayoutInflater().inflate(R.layout.common_time_choose_dialog, null);
        mContentView.setOnClickListener(clickListener);
        closeImage = mContentView.findViewById(R.id.close_image);
        closeImage.setOnClickListener(clickListener);
        positiveContainer = mContentView.findViewById(R.id.positive_container);
        positiveContainer.setOnClickListener(clickListener);
        negativeContainer = mContentView.findViewById(R.id.negative_container);
        negativeContainer.setOnClickListener(clickListener);
        hourLoopView = (LoopView)mContentView.findViewById(R.id.hour_loop_view);
        hourLoopView.setCanLoop(true);
        hourLoopView.setLineSpacingMultiplier(2.5f);
        hourLoopView.setLoopListener(hourLoopListener);
        hourValues = createHourValues();
        hourLoopView.setDataList(hourValues);
        minuteLoopView = (LoopView)mContentView.findViewById(R.id.min_loop_view);
        minuteLoopView.setCanLoop(true);
        minuteLoopView.setLineSpacingMultiplier(2.5f);
        minuteLoopView.setLoopListener(minuteLoopListener);
        minuteValues = createMinuteValues();
        minuteLoopView.setDataList(minuteValues);
        amLoopView = (LoopView)mContentView.findViewById(R.id.am_loop_view);
        amLoopView.setCanLoop(false);
        amLoopView.setLineSpacingMultiplier(4f);
        amLoopView.setLoopListener(amLoopListener);
        amValues = createAmValues();
        amLoopView.setDataList(amValues);
        int[] pairs = readInitialTime(getContext());
        mSelectedHour = pairs[0];
        Log.e("CommonTimeChooseDialog","mSelectedHourValue: " + mSelectedHour);
        // The selection fields take the raw initial values, so a minute of 37 stays 37 until the
        // minute wheel reports a selection, while the wheel itself shows index 37/5 = 7, the label
        // "35".
        mSelectedMinute = pairs[1];
        mSelectedAm = pairs[2];
        hourLoopView.setInitPosition(pairs[0]);
        minuteLoopView.setInitPosition(pairs[1]/5);
        amLoopView.setInitPosition(pairs[2]);

        if (App.use24HourFormat) {
            amLoopView.setVisibility(View.GONE);
        } else {
            amLoopView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses and re-shows the dialog, then puts the transparent background and the inflated
     * content on its window after show; onDialogShown runs only once that is done.
     */
    public void show() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.getWindow().setContentView(mContentView);
            onDialogShown();
        }
    }

    private View closeImage;

    private View negativeContainer;

    private LoopView hourLoopView;

    private LoopView minuteLoopView;

    private LoopView amLoopView;

    private View positiveContainer;


    private ArrayList<String> hourValues;

    private ArrayList<String> minuteValues;

    private ArrayList<String> amValues;

    private int mSelectedHour;

    private int mSelectedMinute;

    private int mSelectedAm;


    /**
     * Labels run 1 to maxHour with one-digit values zero-padded, and maxHour is inserted at index
     * 0 instead of last. In 12-hour mode the list is "12","01",...,"11", so index h holds hour h
     * for 1 to 11 and index 0 holds 12.
     */
    private ArrayList<String> createHourValues() {
        int maxHour;
        if(App.use24HourFormat) {
            maxHour = 24;
        } else {
            maxHour = 12;
        }

        ArrayList<String> values = new ArrayList<>();
        for (int i = 1; i <= maxHour; i ++) {
            if (i < 10) {
                values.add("0" + i);
            } else if (i == maxHour) {
                values.add(0, "" + i);
            } else {
                values.add("" + i);
            }
        }
        return values;
    }

    /**
     * Yields twelve labels, "00", "05" up to "55": width-2 formatting pads 5 as " 5" and the space
     * becomes '0'. The loop ends once minute reaches 60.
     */
    private ArrayList<String> createMinuteValues() {
        ArrayList<String> values = new ArrayList<>();
        int minute = 0;
        while (minute < 59) {
            values.add(String.format("%2s", String.valueOf(minute)).replace(' ', '0'));
            minute += 5;
        }
        return values;
    }

    private ArrayList<String> createAmValues() {
        ArrayList<String> values = new ArrayList<>();
        String[] idnum = getContext().getResources().getStringArray(R.array.alarm_time_choose_am);
        values.add(idnum[0]);
        values.add(idnum[1]);

        return values;
    }

    /**
     * Fills defaultValue in place and returns the same array; when nothing is stored, readTime
     * gives -1 and the array comes back untouched. In 12-hour mode Calendar.HOUR is 0 at midnight
     * and noon, shown as 12: a stored 00:30 yields {12, 30, 0} and 12:30 yields {12, 30, 1}.
     */
    public static int[] readHourMinuteAm(Context context, @NonNull String keyInput, int[] defaultValue) {
        long times = readTime(context, keyInput);
        LogUtil.logVerbose("RemindWorker", "readHourMinuteAm, time = " + SleepFragment.fullDateTimeFormat.format(times));
        if(times != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(times);
            defaultValue[0] = calendar.get(App.use24HourFormat? Calendar.HOUR_OF_DAY : Calendar.HOUR);
            if(!App.use24HourFormat && defaultValue[0] == 0) {
                defaultValue[0] = 12;
            }
            defaultValue[1] = calendar.get(Calendar.MINUTE);
            defaultValue[2] = calendar.get(Calendar.AM_PM);
            LogUtil.logVerbose("RemindWorker", "readHourMinuteAm, sIs24HourFormat / Hour / AM_PM = " + App.use24HourFormat + " / " + defaultValue[0] + " / " + defaultValue[2]);
        }
        return defaultValue;

    }

    /**
     * Also overwrites defaultValue through readHourMinuteAm. The minute is padded and the hour is
     * not: 9:05 PM in 12-hour mode gives "9:05 " plus the second am label, and in 24-hour mode
     * 21:05 gives "21:05 " with a trailing space.
     */
    public static String formatTime(Context context, @NonNull String keyInput, int[] defaultValue) {
        readHourMinuteAm(context, keyInput, defaultValue);
        String hour = String.valueOf(defaultValue[0]);
        String mins = String.format("%2s", String.valueOf(defaultValue[1])).replace(' ', '0');
        String[] idnum = context.getResources().getStringArray(R.array.alarm_time_choose_am);
        return hour + ":" + mins + " " + (App.use24HourFormat ? "" : idnum[defaultValue[2]]);
    }

    public static long readTime(Context context, @NonNull String keyInput) {
        return readTimeOrDefault(context, keyInput, -1);
    }

    public static long readTimeOrDefault(Context context, @NonNull String keyInput, long defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long time = preferences.getLong(keyInput, defaultValue);
        Log.i("RemindWorker", "ALARM::KEY::readTime time = " + time + ", " + SleepFragment.shortDateMinuteFormat.format(time));
        return time;
    }

    /**
     * In 12-hour mode 12 is first turned into 0, so hour + am * 12 maps 12 AM to 0, 12 PM to 12
     * and 7 PM to 19; in 24-hour mode am is ignored. The time is set on today's date with seconds
     * zeroed. With no repeat days, a time already past moves to tomorrow.
     */
    public static void writeHourMinuteAm(Context context, @NonNull String key, int hour, int minute, int am) {
        Log.i("CommonTimeChooseDialog", "ALARM::KEY::writeTime, hour:minute:am = " + hour + " : " + minute + " : " + am);
        Calendar currentTime = Calendar.getInstance();
        if (!App.use24HourFormat && hour == 12) {
            hour = 0;
        }
        currentTime.set(Calendar.HOUR_OF_DAY, App.use24HourFormat? hour : hour + am * 12);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, 0);

        ArrayList<Integer> repeat = AlarmSettingActivity.getRepeatDays(context);
        if (repeat.size() == 0) {
            if (currentTime.getTimeInMillis() < System.currentTimeMillis()) {
                currentTime.add(Calendar.DAY_OF_YEAR, 1);
            }
        } else {
            // calculate next alarm time from the repeat days
            AlarmSettingActivity.advanceToNextAlarm(currentTime, repeat);
        }

        long time = currentTime.getTimeInMillis();

        writeTime(context, key, time);
    }

    public static void writeTime(Context context, @NonNull String key, long time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong(key, time).apply();
        Log.i("CommonTimeChooseDialog", "ALARM::KEY::writeTime time = " + time + ", " + SleepFragment.shortDateMinuteFormat.format(time));
    }

    /**
     * A positive click calls onTimeConfirmed before notifying resultListener with BUTTON_POSITIVE,
     * while close and negative both report BUTTON_NEGATIVE. This listener does not dismiss the
     * dialog, and clicks on the content view itself match no branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == positiveContainer) {
                onTimeConfirmed(getContext(), mSelectedHour, mSelectedMinute, mSelectedAm);
                if (resultListener != null)
                    resultListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
            } else if (v == negativeContainer || v == closeImage) {
                if (resultListener != null)
                    resultListener.onKey(dialog, DialogInterface.BUTTON_NEGATIVE, null);
            }
        }
    };

    public DialogInterface.OnKeyListener resultListener;

    /**
     * Stores the parsed label rather than the index, so index 0 gives maxHour (12 or 24).
     */
    private LoopListener hourLoopListener = new LoopListener() {
        @Override
        public void onItemSelected(int index) {
            try {
                mSelectedHour = Integer.parseInt(hourValues.get(index));
                Log.i("CommonTimeChooseDialog","ALARM::KEY::mOnHourLoop, mSelectedHour = " + mSelectedHour);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
    };

    private LoopListener minuteLoopListener = new LoopListener() {
        @Override
        public void onItemSelected(int index) {
            try {
                mSelectedMinute = Integer.parseInt(minuteValues.get(index));
                Log.i("CommonTimeChooseDialog","ALARM::KEY::mOnHourLoop, mSelectedMin = " + mSelectedMinute);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    private LoopListener amLoopListener = new LoopListener() {
        @Override
        public void onItemSelected(int index) {
            mSelectedAm = index;
            Log.i("CommonTimeChooseDialog","ALARM::KEY::mOnAmLoop, mSelectedAm = " + mSelectedAm);

        }
    };


    /**
     * mActivity must be set before initViews, which uses it for the builder, the inflater and
     * getContext.
     */
    public TimeChooseDialog(Activity activity) {
        mActivity = activity;
        initViews();
    }
}

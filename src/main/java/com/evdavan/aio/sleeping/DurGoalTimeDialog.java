/*
 * Shows a dialog for picking a sleep duration goal as hours and minutes on scrolling wheels,
 * backed by a long of milliseconds under "duration_goal" in default shared preferences. The
 * constructor runs init, which builds the wheels, loads the stored goal and positions the wheels
 * on it. Wheel listeners keep the current hour, minute and am in fields, and the confirm button
 * writes them back through saveSelection. Static helpers convert between the milliseconds value
 * and hour, minute and am. Button clicks only notify dismissListener; the dialog is not dismissed
 * here on them.
 */
package com.evdavan.aio.sleeping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.SleepFragment;

import java.util.ArrayList;
import java.util.Arrays;

import app.log.LogUtil;
import util.pickerview.LoopListener;
import util.pickerview.LoopView;

public class DurGoalTimeDialog {
	private static final String TAG = "DurGoalTimeDialog";
	private static final String DEFAULT_SLEEPING_DUR_GOAL = "duration_goal";

	private final Activity activity;
	private LoopView mHourLoopView;
	private LoopView mMinuteLoopView;
	private LoopView mAmLoopView;

	private ArrayList<String> mHourArrayList;
	private ArrayList<String> mMinuteArrayList;
	private ArrayList<String> mAmArrayList;

	private int mSelectedHour;
	private int mSelectedMinute;
	private int mSelectedAm;

	public AlertDialog dialog;

	private View mContentView;

	private View mCloseImage;
	private View mPositiveContainer;
	private View mNegativeContainer;

	/**
	 * Read only while init builds the wheel labels in the constructor, so assigning these
	 * afterwards does not change the wheels. The defaults give hours 01 to 11 and minutes 00 to 50
	 * in steps of 10.
	 */
	public int minHour = 1;
	public int maxHour = 11;
	public int hourStep = 1;

	public int minMinute = 0;
	public int maxMinute = 50;
	public int minuteStep = 10;

	// Shared buffer filled with the saved hour, minute and am values
	private final int[] defaultTime = {7, 0, 0};

	/**
	 * Receives button clicks: keyCode carries DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE
	 * and the KeyEvent is null, so the listener must branch on keyCode and not read the event.
	 */
	public DialogInterface.OnKeyListener dismissListener;

	public DurGoalTimeDialog(Activity activity) {
		this.activity = activity;
		init();
	}

	public static void saveTime(Context context, String key, long time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, time).apply();
	}

	/**
	 * Uses only the first two entries of the resource array, which must hold at least two.
	 */
	private ArrayList<String> getAmOptions() {
		ArrayList<String> am = new ArrayList<>();
		String[] options = getAppContext().getResources().getStringArray(R.array.alarm_time_choose_am);
		am.add(options[0]);
		am.add(options[1]);
		return am;
	}

	private ArrayList<String> getHourOptions() {
		ArrayList<String> hour = new ArrayList<>();
		int hourTmp = minHour;
		while (hourTmp <= maxHour) {
			// Pads to two digits, e.g. 9 becomes "09" and 10 stays "10"; the hour listener parses
			// these labels back to int.
			if (hourTmp < 10) {
				hour.add("0" + hourTmp);
			} else {
				hour.add("" + hourTmp);
			}
			hourTmp += hourStep;
		}
		return hour;
	}

	private ArrayList<String> getMinuteOptions() {
		ArrayList<String> minute = new ArrayList<>();
		int minuteTmp = minMinute;
		while (minuteTmp <= maxMinute) {
			// Right-aligns to width 2, then swaps spaces for zeros: 5 becomes " 5", then "05".
			minute.add(String.format("%2s", String.valueOf(minuteTmp)).replace(' ', '0'));
			minuteTmp += minuteStep;
		}
		return minute;
	}

	/**
	 * Builds a fresh array on each call, so callers never share it; with nothing stored, the
	 * 8-hour default from readTime gives {8, 0, 0}.
	 */
	public static int[] readDefaultDuration(Context context) {
		int[] defaultValue = {7, 0, 0};
		int[] res = readHourMinuteAm(context, DEFAULT_SLEEPING_DUR_GOAL, defaultValue);
		return res;
	}

	/**
	 * Fills and returns the caller's array. Only a stored -1 leaves it as passed. Example:
	 * 27000000 ms gives hour 7, remainder 1800000 gives minute 30, and am is always 0.
	 */
	public static int[] readHourMinuteAm(Context context, String key, int[] defaultValue) {
		long time = readTime(context, key);
		LogUtil.logVerbose(TAG, "readHourMinuteAm, time = " + SleepFragment.fullDateTimeFormat.format(time));
		if (time != -1) {
			int fromHour = (int) (time / 3600000);
			time %= 3600000L;
			int fromMinute = (int) (time / 60000);
			int fromAm = 0;
			defaultValue[0] = fromHour;
			defaultValue[1] = fromMinute;
			defaultValue[2] = fromAm;
		}
		LogUtil.logVerbose(TAG, "readHourMinuteAm, res = " + Arrays.toString(defaultValue));
		return defaultValue;
	}

	public static long readDurationGoal(Context context) {
		return readTime(context, DEFAULT_SLEEPING_DUR_GOAL);
	}

	public static long readTime(Context context, String key) {
		return getLongPref(context, key, 28800000L);
	}

	/**
	 * Catches any Throwable, such as the ClassCastException SharedPreferences throws when the key
	 * holds a non-long, and then returns defaultValue.
	 */
	public static long getLongPref(Context context, String key, long defaultValue) {
		long result = defaultValue;
		try {
			result = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void writeTime(Context context, String key, int hour, int minute) {
		Log.i(TAG, "KEY::writeTime, hour:minute:am = " + hour + " : " + minute);
		// 7 h 30 m gives 25200000 + 1800000 = 27000000; both products are long, so they cannot
		// overflow int.
		long time = (3600000L * hour + minute * 60000L);
		saveTime(context, key, time);
	}

	protected Context getAppContext() {
		return activity.getApplicationContext();
	}

	/**
	 * Runs from the constructor body after all field initializers, so clickListener and the loop
	 * listeners already exist when attached here.
	 */
	protected void init() {
		LogUtil.logVerbose(TAG, "init");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		dialog = builder.create();
		mContentView = activity.getLayoutInflater().inflate(R.layout.sleeping_fragment_dur_goal_time_choose_dialog, null);
		mContentView.setOnClickListener(clickListener);

		mCloseImage = mContentView.findViewById(R.id.close_image);
		mCloseImage.setOnClickListener(clickListener);

		mPositiveContainer = mContentView.findViewById(R.id.positive_container);
		mPositiveContainer.setOnClickListener(clickListener);

		mNegativeContainer = mContentView.findViewById(R.id.negative_container);
		mNegativeContainer.setOnClickListener(clickListener);

		mHourLoopView = mContentView.findViewById(R.id.hour_loop_view);
		mHourLoopView.setCanLoop(true);
		mHourLoopView.setLineSpacingMultiplier(2.5f);
		mHourLoopView.setLoopListener(mOnHourLoop);
		mHourArrayList = getHourOptions();
		mHourLoopView.setDataList(mHourArrayList);

		mMinuteLoopView = mContentView.findViewById(R.id.min_loop_view);
		mMinuteLoopView.setCanLoop(true);
		mMinuteLoopView.setLineSpacingMultiplier(2.5f);
		mMinuteLoopView.setLoopListener(mOnMinuteLoop);
		mMinuteArrayList = getMinuteOptions();
		mMinuteLoopView.setDataList(mMinuteArrayList);

		mAmLoopView = mContentView.findViewById(R.id.am_loop_view);
		mAmLoopView.setCanLoop(false);
		mAmLoopView.setLineSpacingMultiplier(4f);
		mAmLoopView.setLoopListener(mOnAmLoop);
		mAmArrayList = getAmOptions();
		mAmLoopView.setDataList(mAmArrayList);

		int[] savedTime = loadSelectedTime(getAppContext());
		mSelectedHour = savedTime[0];
		mSelectedMinute = savedTime[1];
		mSelectedAm = savedTime[2];
		Log.i(TAG, "init, mSelectedHourValue, mSelectedMinValue = "
			+ mSelectedHour + ", " + mSelectedMinute);

		// Hour h sits at index h - 1 because hours start at 1 with step 1, and minute m sits at
		// index m / 10 because minutes start at 0 with step 10. The am wheel is hidden, so
		// mSelectedAm keeps the loaded 0.
		mHourLoopView.setInitPosition(savedTime[0] - 1);
		mMinuteLoopView.setInitPosition(savedTime[1] / 10);
		mAmLoopView.setInitPosition(savedTime[2]);
		mAmLoopView.setVisibility(View.GONE);
	}

	/**
	 * Fills and returns the shared defaultTime array, so each call overwrites the previous result.
	 * Because it runs from init during construction, an override runs before a subclass's own
	 * fields are set.
	 */
	protected int[] loadSelectedTime(Context context) {
		int[] defaultValue = defaultTime;
		readHourMinuteAm(context, DEFAULT_SLEEPING_DUR_GOAL, defaultValue);
		return defaultValue;
	}

	/**
	 * am is accepted but not stored; only hour and minute reach writeTime.
	 */
	protected void saveSelection(Context context, int hour, int min, int am) {
		writeTime(context, DEFAULT_SLEEPING_DUR_GOAL, hour, min);
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Confirm saves before notifying, so the listener can read the new goal; cancel and
			// close only notify. A click on the content view itself matches no branch.
			if (v == mPositiveContainer) {
				saveSelection(getAppContext(), mSelectedHour, mSelectedMinute, mSelectedAm);
				if (dismissListener != null) dismissListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
			} else if (v == mNegativeContainer || v == mCloseImage) {
				if (dismissListener != null) dismissListener.onKey(dialog, DialogInterface.BUTTON_NEGATIVE, null);
			}
		}
	};

	private final LoopListener mOnHourLoop = new LoopListener() {
		@Override
		public void onItemSelected(int index) {
			try {
				// "08" parses to 8; a parse failure leaves the previous hour.
				mSelectedHour = Integer.parseInt(mHourArrayList.get(index));
				Log.i(TAG, "KEY::mOnHourLoop, mSelectedHour = " + mSelectedHour);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	};

	private final LoopListener mOnMinuteLoop = new LoopListener() {
		@Override
		public void onItemSelected(int index) {
			try {
				mSelectedMinute = Integer.parseInt(mMinuteArrayList.get(index));
				Log.i(TAG, "KEY::mOnHourLoop, mSelectedMin = " + mSelectedMinute);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	};

	private final LoopListener mOnAmLoop = new LoopListener() {

		@Override
		public void onItemSelected(int index) {
			mSelectedAm = index;
			Log.i(TAG, "KEY::mOnAmLoop, mSelectedAm = " + mSelectedAm);
		}
	};

	public void show() {
		LogUtil.logVerbose(TAG, "show, mDialog = " + dialog);
		// The background and content view are set on the window after show, replacing the
		// AlertDialog's own layout; onDialogShown then runs as a subclass hook.
		if (dialog != null) {
			dialog.dismiss();
			dialog.show();
			dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
			dialog.getWindow().setContentView(mContentView);
			onDialogShown();
		}
	}

	protected void onDialogShown() {

	}

}

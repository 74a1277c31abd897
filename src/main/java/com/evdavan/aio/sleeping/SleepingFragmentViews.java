/*
 * Plain holder of package-private references to the sleeping screen's views, adapter and
 * animators. It has no logic, so every field stays null until other code assigns it.
 */
package com.evdavan.aio.sleeping;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import util.android.widget.RoundProgressLayout;

public class SleepingFragmentViews {

	RelativeLayout contentLayout;
	MyDrawerLayout drawerLayout;
	View topContainer;
	TextView timeText;
	TextView dateText;
	View sleepContainer;
	View wakeContainer;
	View alarmContainer;
	View bottomView;
	View bottomShadow;
	RecyclerView recordList;
	View emptyView;
	SleepingFragment.NoteAdapter stateCallback;
	View menuView;
	View shadowView;

	/**
	 * Only references are kept; nothing here creates, starts or cancels these animators.
	 */
	ValueAnimator slideAnimator;
	ValueAnimator fadeAnimator;
	AnimatorSet setAnimator;

	View indicatorView;

	View headerView;

	View footerView;

	TextView hintText;

	TextView statusText;
	RoundProgressLayout progressLayout;
	SleepItemHolder itemHolder;

	View overlayView;
}

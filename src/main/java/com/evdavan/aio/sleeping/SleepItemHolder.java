/*
 * Groups the views of one sleep item: root, icon, marquee title and circular progress bar.
 */
package com.evdavan.aio.sleeping;

import android.view.View;
import android.widget.ImageView;

import com.dinuscxj.progressbar.CircleProgressBarWithIndicator;

import util.android.view.MarqueeTextView;

class SleepItemHolder {
	View rootView;
	ImageView iconView;
	MarqueeTextView titleText;
	CircleProgressBarWithIndicator progressBar;
}

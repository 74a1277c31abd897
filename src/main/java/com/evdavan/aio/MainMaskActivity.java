/*
 * Shows a three-step mask overlay that the user steps through by tapping. After mMaskContainer is
 * laid out, each of three mask views gets padding from a rectangle held in SleepFragment, and only
 * the first is shown. Each tap on the container hides all masks and shows the next one, and a tap
 * while the third is shown closes the activity.
 */
package com.evdavan.aio;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garsatix.snore.insomnia.R;

import app.ui.ImmersiveBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.android.view.LayoutUtils;
import util.android.view.ScreenUtil;

public class MainMaskActivity extends Activity {

    private View mMaskContainer;
    private View[] mMaskViews;
    /**
     * Index of the visible mask, starting at 0; at 2 the next tap finishes, so the modulo below
     * never wraps in practice.
     */
    private int mMaskIndex;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mMaskContainer) {

                if (mMaskIndex == 2) {//finish
                    finish();
                } else {

                    for (View maskView : mMaskViews) {
                        maskView.setVisibility(View.GONE);
                    }
                    ++mMaskIndex;
                    mMaskIndex %= 3;
                    mMaskViews[mMaskIndex].setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private void initMaskViews() {
        mMaskViews = new View[3];
        mMaskViews[0] = findViewById(R.id.mask_alarm_container);
        mMaskViews[1] = findViewById(R.id.mask_factor_container);
        mMaskViews[2] = findViewById(R.id.mask_button_container);

        setViewPosition(mMaskViews[0], SleepFragment.timeContainerRect, 0, 360, 0, 0, true);
        setViewPosition(mMaskViews[1], SleepFragment.factorContainerRect, 0, 30, 0, 0, false);
        setViewPosition(mMaskViews[2], SleepFragment.buttonContainerRect, 0, 0, 0, 3, false);
    }

    private void setupMaskViews() {
        initMaskViews();
    }

    /**
     * Shows or hides the view and pads each side by a percentage of the matching rect value: a
     * rect top of 200 with topScale 360 gives 720 top padding. Density d and s are only logged. A
     * null view or rect leaves the view untouched.
     */
    private void setViewPosition(View view, Rect rect,
                                 int leftScale, int topScale, int rightScale, int bottomScale,
                                 boolean isVisible) {
        if (view == null || rect == null) {
            return;
        }
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        float d = ScreenUtil.getDensity(getApplicationContext());
        float s = d / 3f;
        Log.i("MainMaskActivity", "setViewPosition, d=" + d + ", s=" + s);
        view.setPadding(rect.left * leftScale / 100, rect.top * topScale / 100,
                rect.right * rightScale / 100, rect.bottom * bottomScale / 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_mask_activity);
        // Unregistered in onDestroy; the empty @Subscribe method below gives the class the
        // subscriber method that EventBus register requires.
        EventBus.getDefault().register(this);
        ImmersiveBarUtil.init(this);

        mMaskContainer = findViewById(R.id.mask_container);
        mMaskContainer.setOnClickListener(mClickListener);
        LayoutUtils.runAfterLayout(mMaskContainer, () -> {
            setupMaskViews();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(SleepFragment.EventMarker event) {
    }
}

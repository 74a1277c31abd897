/*
 * Shows a guide for letting the app keep running in the background: a pager of screenshots, page
 * dots that follow the selected page, and buttons that open a matching system settings screen,
 * toggle or save a "never show again" flag, or close the screen. onCreate reads the int extra
 * "extra_manufacturer" into manufacturerIndex before setContentView and initViews. As a result,
 * the adapter, the number of dots and the settings target all use the same row of screenshotIds.
 * Every button goes through one shared click consumer, which writes the "autorun_guide_never" flag
 * to default shared preferences and logs analytics events.
 */
package com.evdavan.aio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garsatix.snore.insomnia.R;

import app.context.PackageUtils;
import app.analytics.FirebaseUtil;
import app.ui.ImmersiveBarUtil;
import util.android.support.v4.view.WrapContentViewPager;
import util.android.view.ViewClicks;
import util.android.widget.RoundRectLayout;

public class AutorunGuideActivity extends AppCompatActivity {
    private WrapContentViewPager viewPager;
    private ViewGroup indicatorContainer;
    private RoundRectLayout[] indicators;
    private ScreenshotPagerAdapter pagerAdapter;
    // Row of screenshotIds to show, passed in by the caller
    private int manufacturerIndex = 0;

    private View tipContainer;
    private View settingContainer;
    private View neverContainer;
    private ImageView neverImage;
    private View okContainer;
    private View alreadyContainer;

    /**
     * Each row is one guide, picked by manufacturerIndex, and its length sets both the page count
     * and the dot count: row 0 has one screenshot, so its dots are hidden, while row 2 gives three
     * pages and three dots.
     */
    private static final int[][] screenshotIds = new int[][] {
            new int[] {R.drawable.autorun_guide_screenshot_dnd},
            new int[] {R.drawable.autorun_guide_screenshot_samsung_1, R.drawable.autorun_guide_screenshot_samsung_2},
            new int[] {R.drawable.autorun_guide_screenshot_huawei_1, R.drawable.autorun_guide_screenshot_huawei_2, R.drawable.autorun_guide_screenshot_huawei_3}
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // Resets every dot to inactive and then activates the selected one. The bounds check and
        // the swallowed Throwable keep a page change from crashing the screen when indicators and
        // pages disagree.
        @Override
        public void onPageSelected(int i) {
            try {
                if (i < indicators.length) {
                    for (RoundRectLayout indicator : indicators) {
                        setIndicatorActive(indicator, false);
                    }
                    setIndicatorActive(indicators[i], true);
                }
            } catch (Throwable ignored) { }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * A single consumer is subscribed to the back image and the four containers. The back image is
     * matched by id, the containers by reference to the fields set in initViews.
     */
    ViewClicks.Consumer<View> clickListener = new ViewClicks.Consumer<View>() {
        @Override
        public void accept(View view) throws Exception {
            if (view.getId() == R.id.back_image) {
                finish();
            } else if (view == settingContainer) {
                openAutorunSettings();
                FirebaseUtil.logEvent(getAppContext(), "Alarm_Permit_btnSettings");
            } else if (view == neverContainer) {
                // Each tap flips the selection and saves it at once, so the stored flag always
                // mirrors the image's current selected state.
                neverImage.setSelected(!neverImage.isSelected());
                PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean("autorun_guide_never", neverImage.isSelected()).apply();
            } else if (view == alreadyContainer) {
                // "Already allowed" always saves the never flag as set.
                neverImage.setSelected(true);
                final boolean never = neverImage.isSelected();
                PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean("autorun_guide_never", never).apply();

                // Logging after finish still works because it uses the application context, not
                // this activity.
                finish();

                FirebaseUtil.logEvent(getAppContext(), "Alarm_Permit_btnAllowed");
            } else if (view == okContainer) {
                finish();
                FirebaseUtil.logEvent(getAppContext(), "Alarm_Permit_btnNotNow");
            }
        }
    };

    /**
     * Must run after setContentView and after manufacturerIndex is read, since the indicator count
     * and the adapter both index screenshotIds with it.
     */
    private void initViews() {
        setupWindow();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        final ImageView head = (ImageView) findViewById(R.id.back_image);
        if (head != null) {
            ViewClicks.clicks(head).subscribe(clickListener);
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(getTitle());
        }

        viewPager = (WrapContentViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new ScreenshotPagerAdapter(getAppContext());
        viewPager.setAdapter(pagerAdapter);
        // Rows hold at most three screenshots, so a limit of two pages on each side keeps every
        // page of any row alive once created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);

        tipContainer = findViewById(R.id.tip_container);

        final int count = (screenshotIds[manufacturerIndex]).length;
        indicatorContainer = (ViewGroup) findViewById(R.id.indicator_container);
        // With fewer than two pages the dots are useless: row 0 gives count 1, so the container is
        // GONE.
        indicatorContainer.setVisibility(count < 2 ? View.GONE : View.VISIBLE);
        indicators = new RoundRectLayout[count];
        for (int i = 0; i < count; i++) {
            RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.autorun_guide_page_indicator_item, null);
            // The item is inflated with no parent, so it only gets layout params here;
            // setIndicatorActive reads getLayoutParams, which is why addView must come before it.
            indicatorContainer.addView(item);
            indicators[i] = (RoundRectLayout) item.findViewById(R.id.indicator_layout);

            // Every dot starts inactive and only the first is switched on, matching the pager's
            // initial page 0.
            setIndicatorActive(indicators[i], false);
            if (i == 0) {
                setIndicatorActive(indicators[i], true);
            }
        }

        settingContainer = findViewById(R.id.setting_container);
        ViewClicks.clicks(settingContainer).subscribe(clickListener);

        neverContainer = findViewById(R.id.never_container);
        ViewClicks.clicks(neverContainer).subscribe(clickListener);
        neverImage = (ImageView) findViewById(R.id.never_image);

        okContainer = findViewById(R.id.ok_container);
        ViewClicks.clicks(okContainer).subscribe(clickListener);

        alreadyContainer = findViewById(R.id.already_container);
        ViewClicks.clicks(alreadyContainer).subscribe(clickListener);
    }

    private void setupWindow() {
        ImmersiveBarUtil.init(this);
    }

    /**
     * Sizes are raw pixels set on the layout params. The radius is half the width, so an active
     * dot of 16 gets radius 8 and an inactive dot of 12 gets radius 6, both drawn round.
     */
    private void setIndicatorActive(RoundRectLayout indicator, boolean active) {
        indicator.setPaintColor(Color.parseColor(active ? "#4A4A4A" : "#D8D8D8"));
        ViewGroup.LayoutParams params = indicator.getLayoutParams();
        params.width = active ? 16 : 12;
        params.height = active ? 16 : 12;
        indicator.setLayoutParams(params);

        indicator.setRadius(params.width / 2);
    }

    /**
     * Tries the explicit startup-control component first; if starting it throws, it falls back to
     * launching that system manager package.
     */
    private void openHuaweiStartupSettings() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        } catch (Throwable e) {
            PackageUtils.launchApp(getAppContext(), "com.huawei.systemmanager");
        }
    }

    /**
     * The flag is needed because the activity is started from the application context rather than
     * an activity.
     */
    private void openNotificationPolicySettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    private void openSamsungBatterySettings() {
        Intent intent = new Intent();
        intent.setAction("com.samsung.android.sm.ACTION_BATTERY");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    /**
     * Opens the system settings screen that matches the guide being shown.
     */
    private void openAutorunSettings() {
        // Below API 17 nothing opens, and an index other than 0, 1 or 2 opens nothing. Exceptions
        // from the two helpers without their own catch are printed here instead of crashing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (manufacturerIndex == 0) {
                    openNotificationPolicySettings();
                } else
                if (manufacturerIndex == 1) {
                    openSamsungBatterySettings();
                } else
                if (manufacturerIndex == 2) {
                    openHuaweiStartupSettings();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads manufacturerIndex on each call, so it must not change after the adapter is attached.
     */
    private class ScreenshotPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public ScreenshotPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return screenshotIds[manufacturerIndex].length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated unattached and then added by hand; the view itself is returned as the page
            // key, so isViewFromObject and destroyItem compare and remove by identity.
            View pagerView = inflater.inflate(R.layout.autorun_guide_pager_item, container, false);
            ImageView imageView = (ImageView) pagerView.findViewById(R.id.imageView);
            imageView.setImageResource(screenshotIds[manufacturerIndex][position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            container.addView(pagerView);

            return pagerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Used for preferences, analytics and starting settings activities, so none of these hold this
     * activity.
     */
    public Context getAppContext() {
        return this.getApplicationContext();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FirebaseUtil.logEvent(getAppContext(), "Alarm_Permit_Guideshow");

        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to row 0 when the extra is absent.
            manufacturerIndex = intent.getIntExtra("extra_manufacturer", 0);
        }

        setContentView(R.layout.autorun_guide_activity);

        this.initViews();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while the tip container is not visible
        if (KeyEvent.KEYCODE_BACK == keyCode && tipContainer != null && tipContainer.getVisibility() != View.VISIBLE) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}

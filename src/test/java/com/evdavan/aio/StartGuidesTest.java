/*
 * Drives two guide activities under Robolectric the way their callers start them, and checks what
 * each leaves behind. For the permission guide that is the microphone request and the result it
 * returns. For the autorun guide it is the pages, the indicator dots, the settings intents it
 * starts, whether it finishes, and the "autorun_guide_never" preference. Each test builds its own
 * activity through setup(), which runs create, start and resume, so the views are laid out before
 * any click. Preferences are read from the activity's default SharedPreferences, the same store
 * the guide writes to.
 */
package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.garsatix.snore.insomnia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The microphone-permission guide and the autorun guide, started as their callers start them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGuidesTest {

    /**
     * The guide must ask for RECORD_AUDIO with request code 1001, then set RESULT_OK and finish
     * once the result arrives, even when the answer is a denial.
     */
    @Test
    public void permissionGuideAsksForTheMicrophoneAndReturnsOk() {
        // The microphone is not yet granted, as on a first start (Robolectric grants what the app declares).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).requestedPermissions = null;
        // The package-info change above has to come before this build, because setup() creates the
        // activity here and it reads the permission state from then on.
        GuidePermissionActivity guide = Robolectric.buildActivity(GuidePermissionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(guide);

        guide.findViewById(R.id.btn_text).performClick();
        // getLastRequestedPermission returns the latest requestPermissions call the shadow
        // recorded; if the click requested nothing it is null and the next assertion throws.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // Denied or granted, the guide hands back RESULT_OK and closes.
        guide.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // onRequestPermissionsResult is called directly, as the framework would after the dialog,
        // and getResultCode reads what the guide passed to setResult.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void autorunGuidePagesThroughItsScreenshotsAndItsButtonsAct() {
        // The manufacturer extra set to 2 selects the variant under test; the assertions below
        // expect three screenshot pages, one dot per page, and a settings intent addressed to a
        // specific package.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AutorunGuideActivity.class)
                .putExtra("extra_manufacturer", 2);
        AutorunGuideActivity guide = Robolectric.buildActivity(AutorunGuideActivity.class, start).setup().get();
        ViewPager pager = guide.findViewById(R.id.view_pager);
        ViewGroup dots = guide.findViewById(R.id.indicator_container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());

        // Moving to the last page (index 2) must redraw the dots. The first dot's indicator_layout
        // is expected at width 12 and the selected third dot at width 16, in the layout-params
        // units the guide sets.
        pager.setCurrentItem(2);
        assertEquals(12, dots.getChildAt(0).findViewById(R.id.indicator_layout).getLayoutParams().width);
        assertEquals(16, dots.getChildAt(2).findViewById(R.id.indicator_layout).getLayoutParams().width);

        // getNextStartedActivity takes the oldest unread started intent from the application
        // shadow, so each call sees the intent of the click just before it.
        guide.findViewById(R.id.setting_container).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.huawei.systemmanager", settings.getComponent().getPackageName());

        // The "already" row must do two things: store autorun_guide_never as true and finish the
        // guide.
        guide.findViewById(R.id.already_container).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("autorun_guide_never", false));
        assertTrue(guide.isFinishing());
    }

    /**
     * Started with no extras, the guide is expected to have one screenshot, so its dot row is
     * GONE, and its settings row opens the notification-policy access screen by action rather than
     * by package.
     */
    @Test
    public void singleScreenshotGuideHidesTheDotsAndOkLeavesThePreference() {
        ActivityController<AutorunGuideActivity> controller = Robolectric.buildActivity(AutorunGuideActivity.class).setup();
        AutorunGuideActivity guide = controller.get();
        assertEquals(View.GONE, guide.findViewById(R.id.indicator_container).getVisibility());

        guide.findViewById(R.id.setting_container).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", settings.getAction());

        // OK finishes without writing the preference at all; contains() checks that the key is
        // absent, not just false.
        guide.findViewById(R.id.ok_container).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(guide).contains("autorun_guide_never"));
    }

    /**
     * Never works as a toggle: one click selects never_image and stores true at once. A later
     * click on "already" leaves both set instead of flipping them back, and then finishes the
     * guide.
     */
    @Test
    public void autorunGuideNeverTogglesItsCheckAndAlreadyKeepsItSet() {
        AutorunGuideActivity guide = Robolectric.buildActivity(AutorunGuideActivity.class).setup().get();
        View neverImage = guide.findViewById(R.id.never_image);

        guide.findViewById(R.id.never_container).performClick();
        assertTrue(neverImage.isSelected());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("autorun_guide_never", false));

        guide.findViewById(R.id.already_container).performClick();
        assertTrue(neverImage.isSelected());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("autorun_guide_never", false));
        assertTrue(guide.isFinishing());
    }
}

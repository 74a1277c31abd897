/*
 * Gives every screen a shared setup. onCreate raises the shared live-activity count and inflates
 * the subclass's layout. It then applies the immersive bar, a transparent action bar, top padding
 * on the content frame and a portrait lock, and wires an optional back arrow and title text from
 * that layout. onDestroy lowers the count again. Subclasses supply the layout id and log tag, and
 * may override the protected flags to switch off the immersive bar, transparent bar and padding
 * steps.
 */
package app.activity.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.FirebaseUtil;
import app.ui.ImmersiveBarUtil;

import com.garsatix.snore.insomnia.R;

public abstract class BaseActivity extends AppCompatActivity
{
  protected abstract int getLayoutResId();

  protected abstract String getLogTag();

  private StatusBarHelper mStatusBarHelper = new StatusBarHelper();
  private ViewGroup mMenuContainer;
  private View mContentView;

  protected Activity getActivity()
  {
    return this;
  }

  protected Context getAppContext() {
    return getApplicationContext();
  }

  protected int getColorCompat(int colorId)
  {
    return getAppContext().getResources().getColor(colorId);
  }

  /**
   * Runs from onDestroy after super; the debug log then reports the lowered count, and it always
   * runs because isDebug returns true.
   */
  protected void decrementActivityCount() {
    ActivityCounter.count -= 1;
    if (isDebug())
      FirebaseUtil.logMessage(getLogTag(), "onDestroy " + ActivityCounter.count);
  }

  /**
   * Adds one for each onCreate, so a re-created instance adds one while the old instance's
   * onDestroy takes one away, leaving the net count unchanged.
   */
  protected void incrementActivityCount(Bundle bundle) {
    ActivityCounter.count += 1;
  }

  private void initImmersiveBar() {
      ImmersiveBarUtil.init(this);
  }

  private void setActionBarTransparent() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.transparent_drawable));
  }

  /**
   * Accepts a View or a layout resource id boxed as Integer; any other type, including null, sets
   * no content at all.
   */
  public void setContentObject(Object obj) {
    if ((obj instanceof View)) {
      setContentView((View)obj);
    } else if ((obj instanceof Integer)) {
      setContentView(((Integer)obj).intValue());
    }
  }

  @SuppressLint("SourceLockedOrientationActivity")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    incrementActivityCount(savedInstanceState);

    setContentObject(Integer.valueOf(getLayoutResId()));

    // Read after setContentView so the status-bar helper pads the frame that now holds the
    // inflated layout.
    mContentView = getWindow().getDecorView().findViewById(android.R.id.content);

    if (shouldInitImmersiveBar())
      initImmersiveBar();

    if (shouldTransparentActionBar())
      setActionBarTransparent();

    if (useStatusBarHelper()) {
      mStatusBarHelper.applyTopPadding(getActivity(), mContentView);
    }
    if (isPortraitOnly()) {
      // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; isPortraitOnly returns true, so every
      // subclass is locked to portrait.
      setRequestedOrientation(1);
    }
    if (isDebug()) {
      FirebaseUtil.logMessage(getLogTag(), "onCreate " + ActivityCounter.count);
    }
    //ActionBar
    ImageView backImageView = (ImageView) findViewById(R.id.back_image);
    // The back arrow, title and menu container are optional; layouts without these ids return null
    // and skip the wiring.
    if (backImageView != null) {
        backImageView.setOnClickListener(mBackClickListener);
    }

    TextView titleTextView = (TextView) findViewById(R.id.title_text);
    if( titleTextView != null){
        titleTextView.setText(getTitle());
    }

    mMenuContainer = (ViewGroup) findViewById(R.id.menu_container);
  }

  private android.view.View.OnClickListener mBackClickListener = new android.view.View.OnClickListener() {
      @Override
      public void onClick(View view) {
          // Only a view whose id is back_image finishes the activity; any other id does nothing.
          switch (view.getId()) {
          case R.id.back_image:
              finish();
              break;
          default:
              break;
          }
      }
  };

  protected void onDestroy()
  {
    super.onDestroy();
    decrementActivityCount();
  }

  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  private boolean isDebug() {
    return true;
  }

  private boolean isPortraitOnly() {
    return true;
  }

  protected boolean shouldInitImmersiveBar() {
    return true;
  }

  protected boolean useStatusBarHelper()
  {
      return true;
  }

  protected boolean shouldTransparentActionBar()
  {
      return true;
  }
}

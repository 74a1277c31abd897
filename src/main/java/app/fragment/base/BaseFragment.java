/*
 * Gives fragments a shared view setup and visibility callbacks. onCreateView inflates
 * getLayoutResId through the activity's inflater, lets the subclass fill it in initContentView,
 * and returns it. setUserVisibleHint posts messages to two handlers bound to the constructing
 * thread's looper, so onUserVisible and onHandleVisible run later rather than inside the hint
 * call. onFirstUserVisible fires only for the first visible hint. onDestroyView drops any pending
 * messages from both handlers.
 */
package app.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
  /**
   * Counts the visible hints handled so far; only the step up from 0 fires onFirstUserVisible.
   */
  private int mUserVisibleCount = 0;
  private ViewGroup mContentView;

  protected abstract int getLayoutResId();

  protected abstract void initContentView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState);

  /**
   * Valid only after onCreateView; before that mContentView is null and the lookup throws.
   */
  public <T extends View> T findView(
      int id) {
    return getContentView().findViewById(id);
  }

  protected ViewGroup getContentView() { return mContentView; }

  protected LayoutInflater getActivityLayoutInflater() {
    return getActivity().getLayoutInflater();
  }

  public Fragment getFragment() {
    return this;
  }

  public void onFirstUserVisible() {}

  public void onHandleVisible(boolean isVisibleToUser) {
    Log.i("CommonFragment", "onHandleVisible, isVisibleToUser = "
        +isVisibleToUser);
  }

  public void onUserVisible(boolean isVisibleToUser) {
    Log.i(
        "CommonFragment",
        "onUserVisible, mUserVisibleCount = "
            +mUserVisibleCount);

    // The post-increment compares the old value: the first true call sees 0 and fires, and later
    // calls see 1, 2 and so on; && skips the increment when the flag is false.
    if ((isVisibleToUser) && (mUserVisibleCount++ == 0)) {
      onFirstUserVisible();
    }
  }

  /**
   * Inflates with a null root, so the root's layout params from the XML are not applied; the root
   * must be a ViewGroup or the cast throws.
   */
  protected void setContentLayout(int layoutResId) {
      ViewGroup container = null;

    mContentView = (ViewGroup) getActivityLayoutInflater()
        .inflate(layoutResId, container);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The framework's inflater and container are not used to inflate; they are only passed on to
    // initContentView.
    setContentLayout(getLayoutResId());
    initContentView(inflater, container, savedInstanceState);
    return getContentView();
  }

  @Override
  public void onDestroy() { super.onDestroy(); }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears queued messages so no visibility callback runs after the fragment's view is gone.
    mUserVisibleHandler.removeCallbacksAndMessages(null);
    mHandleVisibleHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public Context getContext() {
    // Hands out the application context instead of the wrapped one; returns null while super.getContext()
    // is null.
    if (super.getContext() != null) {
      return super.getContext().getApplicationContext();
    }
    return null;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (isVisibleToUser) {
      mUserVisibleHandler.obtainMessage(0).sendToTarget();
    }

    // Sent for both true and false, with the flag boxed as a Boolean that the handler unboxes.
    Message msg = mHandleVisibleHandler.obtainMessage(0);
    msg.obj = Boolean.valueOf(isVisibleToUser);
    msg.sendToTarget();
  }

  private Handler mUserVisibleHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          onUserVisible(true);
          break;
      }
    }
  };

  private Handler mHandleVisibleHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          onHandleVisible(((Boolean)msg.obj).booleanValue());
          break;
      }
    }
  };
}

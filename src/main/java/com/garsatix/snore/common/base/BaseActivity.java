/*
 * Subclasses fill in the hooks, while this base owns the presenter's attach and detach, the status
 * bar setup and the EventBus registration. A subclass that overrides onCreate or onDestroy has to
 * call super to keep those steps. BasePresenterFragment uses the same hasSubscribers check.
 */
package com.garsatix.snore.common.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

import app.bus.EventBusUtils;
import app.ui.ImmersiveBarUtil;
import util.android.widget.ToastUtils2;

/**
 * Base of the presenter screens. onCreate lays the screen out under a transparent status bar,
 * creates the presenter (attached when the screen is an ActivityCallback), then runs
 * restoreState, handleIntent, initViews, bindListeners and loadData in that order. A screen with
 * {@link Subscribe} methods is registered with EventBus until onDestroy.
 */
public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    protected Context context = this;
    protected P presenter;

    protected abstract int getLayoutId();

    protected abstract P createPresenter();

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected void handleIntent(Intent intent) {
    }

    protected void handleNewIntent(Intent intent) {
    }

    protected void initViews() {
    }

    protected void bindListeners() {
    }

    protected void loadData() {
    }

    protected Activity getActivity() {
        return this;
    }

    protected void showToast(int resId) {
        ToastUtils2.showResToast(this, resId, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before the layout is inflated.
        ImmersiveBarUtil.init(this);
        setContentView(getLayoutId());
        presenter = createPresenter();
        // createPresenter may return null, and the view is attached only when this screen
        // implements ActivityCallback.
        if (presenter != null && this instanceof ActivityCallback) {
            presenter.attachView((ActivityCallback) this);
        }
        // restoreState runs only when the activity is recreated, and before initViews, so views
        // can be built from the restored values.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        handleIntent(getIntent());
        initViews();
        bindListeners();
        loadData();
        // Registration comes last, so events posted while the hooks above run are not delivered to
        // this screen.
        if (hasSubscribers(this)) {
            EventBusUtils.register(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes before detachView, so no event handler runs against a presenter
        // whose subscriptions have been cleared.
        EventBusUtils.unregister(this);
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    static boolean hasSubscribers(Object subscriber) {
        // getMethods lists only public methods, inherited ones included, so a non-public
        // @Subscribe method does not count and the object is not registered.
        for (Method method : subscriber.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }
}

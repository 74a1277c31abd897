package com.garsatix.snore.common.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.bus.EventBusUtils;

/**
 * Fragment base of the presenter pages. onCreateView inflates getLayoutId(), creates the presenter
 * (attached when the page is an ActivityCallback) and runs initViews and bindListeners. Once the
 * view exists and the page is shown to the user, onTrueFirstVisible runs the first time and
 * postCurrentPage every time. Pages with @Subscribe methods are registered with EventBus while
 * their view lives.
 */
public abstract class BasePresenterFragment<P extends BasePresenter> extends Fragment {
    protected String TAG = getClass().getSimpleName();
    protected Context context;
    protected Bundle arguments;
    protected P presenter;
    private View rootView;
    private boolean firstVisibleDone;

    protected abstract int getLayoutId();

    protected abstract P createPresenter();

    protected void initViews(View view) {
    }

    protected void bindListeners() {
    }

    protected void onTrueFirstVisible() {
    }

    protected void postCurrentPage() {
    }

    public void markResumed() {
    }

    public <T extends View> T findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        arguments = getArguments();
        rootView = inflater.inflate(getLayoutId(), container, false);
        presenter = createPresenter();
        if (presenter != null && this instanceof ActivityCallback) {
            presenter.attachView((ActivityCallback) this);
        }
        initViews(rootView);
        bindListeners();
        if (BaseActivity.hasSubscribers(this)) {
            EventBusUtils.register(this);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getUserVisibleHint()) {
            onVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {
            onVisible();
        }
    }

    private void onVisible() {
        if (!firstVisibleDone) {
            firstVisibleDone = true;
            onTrueFirstVisible();
        }
        postCurrentPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        markResumed();
    }

    @Override
    public void onDestroyView() {
        EventBusUtils.unregister(this);
        if (presenter != null) {
            presenter.detachView();
        }
        rootView = null;
        super.onDestroyView();
    }
}

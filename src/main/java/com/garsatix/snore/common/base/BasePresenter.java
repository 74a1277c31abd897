package com.garsatix.snore.common.base;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Presenter base: keeps the subscriptions it starts and drops them when its screen goes away.
 */
public class BasePresenter {
    protected String TAG = getClass().getSimpleName();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public <T extends ActivityCallback> void attachView(T view) {
    }

    public void detachView() {
        disposables.clear();
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }
}

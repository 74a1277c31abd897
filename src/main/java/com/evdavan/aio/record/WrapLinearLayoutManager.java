/*
 * Wraps LinearLayoutManager so that any Throwable thrown during a RecyclerView layout pass is
 * caught, logged and sent to Crashlytics instead of ending the app. The constructors only pass
 * their arguments on.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WrapLinearLayoutManager  extends LinearLayoutManager {
    public WrapLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Catches Throwable, errors included, so whatever failed inside the layout pass does not
        // reach RecyclerView; the layout from that pass may be left unfinished.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Throwable e) {
            Log.e("WrapLinearLayoutManager", "onLayoutChildren, Throwable = " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public WrapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

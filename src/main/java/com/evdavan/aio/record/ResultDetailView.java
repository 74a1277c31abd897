/*
 * Sets out the base for the cards stacked on the result screen. Each card keeps the hosting
 * activity, its application context and the section it shows. It builds its view in createView,
 * and the activity passes its lifecycle, permission and result callbacks on to it through the
 * no-op hooks.
 */
package com.evdavan.aio.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

public abstract class ResultDetailView {
    Context appContext;
    Activity activity;
    ViewGroup container;
    RecordFragment.RecordData section;

    ResultDetailView(Context context, RecordFragment.RecordData section) {
        appContext = context.getApplicationContext();
        // The context must be an Activity; any other context fails this cast.
        activity = (Activity) context;

        this.section = section;
    }

    /**
     * Called from the activity's onDestroy so the card no longer holds the destroyed activity.
     */
    public void detach() {
        activity = null;
    }

    public abstract View createView();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onResume() {

    }

    public void onPostCreate() {

    }
}

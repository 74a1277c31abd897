/*
 * Supplies the last card of the result screen: a button that logs an analytics event and finishes
 * the host activity with RESULT_OK. It relies on the activity and application context that
 * ResultDetailView stores.
 */
package com.evdavan.aio.record;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garsatix.snore.insomnia.R;

import app.analytics.FirebaseUtil;

class ExploreButtonView extends ResultDetailView {
    private View exploreButton;

    ExploreButtonView(Context context, RecordFragment.RecordData section) {
        super(context, section);
    }

    @Override
    public View createView() {
        container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_result_activity_btn_explore, null);

        exploreButton = container.findViewById(R.id.button_container);

        exploreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtil.logEvent(appContext, "Result_btn_Explore");
                // RESULT_OK tells the activity that started this screen that the user chose to
                // explore.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });

        return container;
    }
}

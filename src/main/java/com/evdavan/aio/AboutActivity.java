/*
 * Shows the about screen with three tappable rows and the app version. onCreate finds each row and
 * subscribes the one shared click listener to it. The listener tells the rows apart by comparing
 * the clicked view with the stored fields. It then opens the contributors screen, opens the
 * privacy URL, or shares text through shareText, and logs an analytics event for each.
 */
package com.evdavan.aio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.log.LogUtil;
import app.activity.base.BaseActivity;
import app.context.IntentUtils;
import app.context.PackageUtils;
import app.analytics.FirebaseUtil;

import com.garsatix.snore.insomnia.R;

import util.android.view.ViewClicks;

public class AboutActivity extends BaseActivity {
    private View contriContainer;
    private View privacyContainer;
    private View shareContainer;

    /**
     * Matching is by reference, so a row's click does something only after onCreate has assigned
     * that row's field; any other view falls through every branch and does nothing.
     */
    private ViewClicks.Consumer<View> clickListener = new ViewClicks.Consumer<View>() {
        @Override
        public void accept(View view) throws Exception {
            if (view == contriContainer) {
                IntentUtils.startActivity(getAppContext(), AboutContriActivity.class);
                FirebaseUtil.logEvent(getAppContext(), "About_Contributors");
            } else if (view == privacyContainer) {
                IntentUtils.openUrl(getAppContext(), getResString(R.string.more_privacy_url));
                FirebaseUtil.logEvent(getAppContext(), "More_PrivacyPolicy");
            } else if (view == shareContainer) {
                shareText(getAppContext(), getResString(R.string.more_share_title), getResString(R.string.more_share_content));
                FirebaseUtil.logEvent(getAppContext(), "More_Share");
            }
        }
    };

    /**
     * Looks strings up through the application context's resources rather than the activity's own.
     */
    private String getResString(int id) {
        return getAppContext().getResources().getString(id);
    }

    /**
     * Any exception thrown while building or starting the intents is logged here instead of
     * reaching the caller.
     */
    public static void shareText(Context context, CharSequence head, CharSequence content) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, head);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            // FLAG_ACTIVITY_NEW_TASK is set on both intents because callers here pass the
            // application context, and Android needs that flag to start an activity from a
            // non-activity context.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooserIntent = Intent.createChooser(shareIntent, head);
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (Exception e) {
            LogUtil.logError("CommonActivity", "sendText", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.more_fragment_about_title);
        super.onCreate(savedInstanceState);

        contriContainer = findViewById(R.id.contri_container);
        ViewClicks.clicks(contriContainer).subscribe(clickListener);
        privacyContainer = findViewById(R.id.privacy_container);
        ViewClicks.clicks(privacyContainer).subscribe(clickListener);
        shareContainer = findViewById(R.id.share_container);
        ViewClicks.clicks(shareContainer).subscribe(clickListener);

        ((TextView)findViewById(R.id.version_text)).setText(PackageUtils.getVersionName(this) + "(" + PackageUtils.getVersionCode(this) + ")");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.about_activity;
    }

    @Override
    protected String getLogTag() {
        return "AboutActivity";
    }

}

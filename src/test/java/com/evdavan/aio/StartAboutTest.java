/*
 * Builds AboutActivity directly and checks its version and title text. It then clicks the
 * contributors, privacy and share rows in turn, and after each click takes the intent it started
 * from the application's shadow.
 */
package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.garsatix.snore.insomnia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The About page as the More tab opens it: version, contributors page, privacy link and share.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAboutTest {

    /** The manifest's "versionName(versionCode)". */
    static String version() throws PackageManager.NameNotFoundException {
        // Reads the running package's info with no flags. versionName "2.1" with versionCode 21
        // gives "2.1(21)".
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        return info.versionName + "(" + info.versionCode + ")";
    }

    @Test
    public void aboutShowsVersionAndOpensContributorsPrivacyAndShare() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(version(), ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        assertEquals("About", ((TextView) about.findViewById(R.id.title_text)).getText().toString());

        about.findViewById(R.id.contri_container).performClick();
        // getNextStartedActivity hands back started intents in order and removes each one, so each
        // click's intent is read right after that click.
        Intent contri = app.getNextStartedActivity();
        assertEquals(AboutContriActivity.class.getName(), contri.getComponent().getClassName());
        // The contributors page is built from the captured intent, so its title is the one that
        // the intent opens.
        AboutContriActivity page = Robolectric.buildActivity(AboutContriActivity.class, contri).setup().get();
        assertEquals("Contributors", ((TextView) page.findViewById(R.id.title_text)).getText().toString());

        about.findViewById(R.id.privacy_container).performClick();
        Intent privacy = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy row opens the URL string resource with ACTION_VIEW.
        assertEquals(about.getString(R.string.more_privacy_url), privacy.getDataString());

        about.findViewById(R.id.share_container).performClick();
        // Share goes through a chooser; the SEND intent carrying the share text is nested in the
        // chooser's EXTRA_INTENT.
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(about.getString(R.string.more_share_content), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

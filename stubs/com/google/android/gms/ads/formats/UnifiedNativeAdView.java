// Stand-in for AdMob 19.x's UnifiedNativeAdView (not served; see AdRequest): the frame a native
// ad is shown in. No native ad ever loads, so it stays a plain frame.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view of a native ad's layout.
 */
public class UnifiedNativeAdView extends FrameLayout {
    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for AdMob 19.x's LoadAdError (not served; see AdRequest).
package com.google.android.gms.ads;

/**
 * Why an ad failed to load.
 */
public class LoadAdError extends AdError {
}

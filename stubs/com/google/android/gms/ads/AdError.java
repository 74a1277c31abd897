// Stand-in for AdMob 19.x's AdError (not served; see AdRequest).
package com.google.android.gms.ads;

/**
 * Why an ad failed.
 */
public class AdError {
}

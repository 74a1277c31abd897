/*
 * Thin wrappers over a context's resources. sp2px scales by the font-scaled density and rounds to
 * the nearest pixel: 14 sp at 1.75 gives 24.5 + 0.5 = 25.
 */
package com.garsatix.snore.common.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Resource values and unit conversion.
 */
public class ResUtils {

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getDimensionPixelOffset(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelOffset(dimenRes);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}

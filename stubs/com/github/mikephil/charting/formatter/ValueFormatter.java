// Stand-in for MPAndroidChart 3.1.0's ValueFormatter (not served here): turns an axis value into
// its label.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    /** By default the value with at most one decimal. */
    public String getFormattedValue(float value) {
        return new DecimalFormat("0.#").format(value);
    }
}

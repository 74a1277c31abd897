// Stand-in for MPAndroidChart 3.1.0's IndexAxisValueFormatter (not served here).
package com.github.mikephil.charting.formatter;

import java.util.Collection;
import java.util.ArrayList;
import java.util.List;

/**
 * Labels value i with the i-th string, rounding the value; values outside the list get "".
 */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final List<String> mValues;

    public IndexAxisValueFormatter(Collection<String> values) {
        mValues = new ArrayList<>(values);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < mValues.size() ? mValues.get(index) : "";
    }
}

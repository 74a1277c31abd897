// Stand-in for MPAndroidChart 3.1.0's ChartData (not served here).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data sets of one chart. Their ranges are read afresh whenever the chart is laid out.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected final List<T> mDataSets;

    @SafeVarargs
    public ChartData(T... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    public T getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /** Called after a data set's values changed; nothing is cached here, so nothing to redo. */
    public void notifyDataChanged() {
    }

    /** The smallest and largest x and y of all sets: {xMin, xMax, yMin, yMax}. */
    public float[] getMinMax() {
        float[] r = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (T set : mDataSets) {
            float[] s = set.getMinMax();
            r[0] = Math.min(r[0], s[0]);
            r[1] = Math.max(r[1], s[1]);
            r[2] = Math.min(r[2], s[2]);
            r[3] = Math.max(r[3], s[3]);
        }
        return r;
    }
}

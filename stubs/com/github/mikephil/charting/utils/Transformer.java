// Stand-in for MPAndroidChart 3.1.0's Transformer (not served here): maps chart values to pixels
// of the content rectangle.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Turns values (x, y) into pixels: the axis ranges are stretched over the content rectangle, y
 * growing upwards.
 */
public class Transformer {
    private final Matrix matrix = new Matrix();

    /** Maps xMin..xMax and yMin..yMax onto the content rectangle. */
    public void prepare(float xMin, float xMax, float yMin, float yMax, RectF content) {
        float xRange = xMax - xMin == 0 ? 1 : xMax - xMin;
        float yRange = yMax - yMin == 0 ? 1 : yMax - yMin;
        matrix.reset();
        matrix.postTranslate(-xMin, -yMin);
        matrix.postScale(content.width() / xRange, -content.height() / yRange);
        matrix.postTranslate(content.left, content.bottom);
    }

    /** Maps pairs of x, y values in place. */
    public void pointValuesToPixel(float[] pts) {
        matrix.mapPoints(pts);
    }

    public void pathValueToPixel(Path path) {
        path.transform(matrix);
    }
}

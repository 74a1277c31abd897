// Stand-in for MPAndroidChart 3.1.0's Highlight (not served here): the touched value handed to
// OnChartValueSelectedListener. The stand-in's charts take no touches, so none is made.
package com.github.mikephil.charting.highlight;

public class Highlight {
}

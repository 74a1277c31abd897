// Stand-in for MPAndroidChart 3.1.0's Description (not served here). The callers only switch it
// off; the stand-in draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

// Stand-in for MPAndroidChart 3.1.0's Legend (not served here). The callers only switch it off;
// the stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

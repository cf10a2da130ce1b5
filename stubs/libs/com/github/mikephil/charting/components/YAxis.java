// Stand-in for MPAndroidChart's y axis (see AxisBase).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}

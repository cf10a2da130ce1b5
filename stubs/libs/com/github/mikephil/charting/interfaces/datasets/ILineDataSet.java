// Stand-in for MPAndroidChart's line data set interface: what LineChart reads to draw one line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public interface ILineDataSet {
    String getLabel();
    List<Entry> getEntries();
    LineDataSet.Mode getMode();
    int getColor();
    float getLineWidth();
    boolean isDrawCirclesEnabled();
    boolean isDrawCircleHoleEnabled();
    int getCircleColor();
    int getCircleHoleColor();
    float getCircleHoleRadius();
    boolean isDrawValuesEnabled();
    float getValueTextSize();
    int getValueTextColor();
}

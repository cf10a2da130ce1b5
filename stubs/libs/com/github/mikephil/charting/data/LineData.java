// Stand-in for MPAndroidChart's chart data: the data sets that LineChart draws, and their x and y
// range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** {xMin, xMax, yMin, yMax} over every entry, or null when there is none. */
    public float[] getRange() {
        float[] range = null;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getEntries()) {
                if (range == null) range = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                range[0] = Math.min(range[0], e.getX());
                range[1] = Math.max(range[1], e.getX());
                range[2] = Math.min(range[2], e.getY());
                range[3] = Math.max(range[3], e.getY());
            }
        }
        return range;
    }
}

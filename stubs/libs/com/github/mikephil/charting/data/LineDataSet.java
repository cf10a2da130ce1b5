// Stand-in for MPAndroidChart's line data set: the entries of one line with its drawing style.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private final List<Entry> entries;
    private final String label;
    private Mode mode = Mode.LINEAR;
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private int circleColor = Color.BLUE;
    private int circleHoleColor = Color.WHITE;
    private float circleHoleRadius = 2f;
    private boolean drawValues = true;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    @Override public String getLabel() { return label; }
    @Override public List<Entry> getEntries() { return entries; }
    @Override public Mode getMode() { return mode; }
    @Override public int getColor() { return color; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }
    @Override public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    @Override public int getCircleColor() { return circleColor; }
    @Override public int getCircleHoleColor() { return circleHoleColor; }
    @Override public float getCircleHoleRadius() { return circleHoleRadius; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    @Override public float getValueTextSize() { return valueTextSize; }
    @Override public int getValueTextColor() { return valueTextColor; }

    public void setMode(Mode mode) { this.mode = mode; }
    public void setColor(int color) { this.color = color; }
    /**
     * Keeps the width exactly as given, unlike MPAndroidChart, which clamps it to the range 0 to
     * 10 and converts it from dp to pixels.
     */
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public void setDrawCircles(boolean drawCircles) { this.drawCircles = drawCircles; }
    public void setDrawCircleHole(boolean drawCircleHole) { this.drawCircleHole = drawCircleHole; }
    public void setCircleColor(int circleColor) { this.circleColor = circleColor; }
    public void setCircleHoleColor(int circleHoleColor) { this.circleHoleColor = circleHoleColor; }
    public void setCircleHoleRadius(float circleHoleRadius) { this.circleHoleRadius = circleHoleRadius; }
    public void setDrawValues(boolean drawValues) { this.drawValues = drawValues; }
    /**
     * Keeps the size exactly as given, unlike MPAndroidChart, which converts it from dp to pixels.
     */
    public void setValueTextSize(float valueTextSize) { this.valueTextSize = valueTextSize; }
    public void setValueTextColor(int valueTextColor) { this.valueTextColor = valueTextColor; }
}

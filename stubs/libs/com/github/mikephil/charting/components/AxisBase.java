// Stand-in for MPAndroidChart's axis settings (see ComponentBase): LineChart draws an axis line
// where the axis is enabled and asks for it; grid lines and labels are not drawn by this stand-in.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    private boolean drawAxisLine = true;

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    /**
     * Also false when disabled, unlike MPAndroidChart.
     */
    public boolean isDrawAxisLineEnabled() {
        return isEnabled() && drawAxisLine;
    }

    public void setDrawGridLines(boolean drawGridLines) {
    }

    public void setDrawLabels(boolean drawLabels) {
    }
}

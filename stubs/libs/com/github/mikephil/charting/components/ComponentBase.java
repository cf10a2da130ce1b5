// Stand-in for MPAndroidChart, which no registry reached here serves: a chart part that can be
// switched off. Written from this app's calls only.
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

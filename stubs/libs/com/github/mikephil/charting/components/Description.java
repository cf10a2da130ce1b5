// Stand-in for MPAndroidChart's chart description (see ComponentBase): this chart draws no
// description text, so only the enabled flag is kept.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

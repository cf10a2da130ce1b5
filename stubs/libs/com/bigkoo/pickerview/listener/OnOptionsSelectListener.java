// Stand-in for Android-PickerView, which no registry reached here serves: told which rows of the
// option lists were chosen, and from which view.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}

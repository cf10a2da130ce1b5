// Stand-in for Android-PickerView's options picker, which no registry reached here serves. Written
// from this app's calls only: show() opens a dialog that lists the first option list, with the
// selected row marked; choosing a row dismisses it and reports (row, 0, 0, view). The caller's list
// instance is kept, so rows added after setNPicker are shown.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title;
    private List<?> options = java.util.Collections.emptyList();
    private int selected;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    /** Only the first list is shown: this app passes no second or third list. */
    public void setNPicker(List<?> options1, List<?> options2, List<?> options3) {
        options = options1;
    }

    public void setSelectOptions(int option1) {
        selected = option1;
    }

    /**
     * A tap reports at once here, unlike Android-PickerView, which reports on its confirm button.
     */
    public void show() {
        CharSequence[] items = new CharSequence[options.size()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(options.get(i));
        AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, selected, (d, which) -> {
                    selected = which;
                    d.dismiss();
                    listener.onOptionsSelect(which, 0, 0, dialog[0].getListView());
                })
                .show();
    }
}

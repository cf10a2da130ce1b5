// Stand-in for Android-PickerView's builder (see OptionsPickerView). The picker is a plain
// platform list dialog, so the appearance settings are accepted and not applied.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setItemVisibleCount(int count) { return this; }
    public OptionsPickerBuilder setContentTextSize(int size) { return this; }
    public OptionsPickerBuilder setDividerColor(int color) { return this; }
    public OptionsPickerBuilder setBgColor(int color) { return this; }
    public OptionsPickerBuilder setTitleBgColor(int color) { return this; }
    public OptionsPickerBuilder setTitleColor(int color) { return this; }
    public OptionsPickerBuilder setCancelColor(int color) { return this; }
    public OptionsPickerBuilder setSubmitColor(int color) { return this; }
    public OptionsPickerBuilder setTextColorCenter(int color) { return this; }
    public OptionsPickerBuilder isCenterLabel(boolean centerLabel) { return this; }
    public OptionsPickerBuilder setOutSideColor(int color) { return this; }

    /**
     * The library's build() hands the picker an options object holding every setting; here only
     * the context and listener are passed.
     */
    public OptionsPickerView build() {
        return new OptionsPickerView(context, listener);
    }
}

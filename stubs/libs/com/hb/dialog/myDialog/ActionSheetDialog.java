// Stand-in for the action sheet of the myDialog library, which no registry reached here serves.
// Written from this app's calls only, on the platform's AlertDialog: a titled list of items and a
// cancel button; tapping an item dismisses the sheet and calls its listener with the item's
// position. An item colour, where given, colours the item's text; null keeps the default.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {
    public interface OnSheetItemClickListener {
        void onClick(int position);
    }

    private final Context context;
    private String title;
    private final List<CharSequence> items = new ArrayList<>();
    private final List<OnSheetItemClickListener> listeners = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, Integer color, OnSheetItemClickListener listener) {
        SpannableString item = new SpannableString(text);
        if (color != null) {
            item.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        items.add(item);
        listeners.add(listener);
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> listeners.get(which).onClick(which))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

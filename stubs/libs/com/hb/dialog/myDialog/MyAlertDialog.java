// Stand-in for the alert dialog of the myDialog library, which no registry reached here serves.
// Written from this app's calls only, on the platform's AlertDialog: a title, a message and up to
// two buttons; each button dismisses the dialog and calls its listener with the button's view.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MyAlertDialog {
    private final AlertDialog.Builder builder;

    public MyAlertDialog(Context context) {
        builder = new AlertDialog.Builder(context).setCancelable(false);
    }

    public MyAlertDialog builder() {
        return this;
    }

    public MyAlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public MyAlertDialog setMsg(String message) {
        builder.setMessage(message);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, forward(listener));
        return this;
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, forward(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    private static DialogInterface.OnClickListener forward(View.OnClickListener listener) {
        return (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which));
    }
}

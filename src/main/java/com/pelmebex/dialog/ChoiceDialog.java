/*
 * Shows one list dialog at a time from a shared singleton. Callers store a sorted label-to-value
 * map and a callback, then call show. show dismisses any earlier dialog and lists the keys in key
 * order, and a tap passes the callback the tapped key's value.
 */
package com.pelmebex.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

class ChoiceDialog {
    private static ChoiceDialog instance;
    /**
     * Held weakly so the singleton does not keep a dialog alive; once collected, there is nothing
     * to dismiss.
     */
    private WeakReference<AlertDialog> dialogRef;
    private TreeMap<String, String> items;
    private SelectionCallback callback;

    static ChoiceDialog getInstance() {
        if (instance == null) {
            synchronized (ChoiceDialog.class) {
                if (instance == null) {
                    instance = new ChoiceDialog();
                }
            }
        }
        return instance;
    }

    void setItems(TreeMap<String, String> items) {
        this.items = items;
    }

    void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    void show(Context context) {
        AlertDialog previous = dialogRef != null ? dialogRef.get() : null;
        if (previous != null)
            previous.dismiss();
        // A null context only dismisses the previous dialog; otherwise items must already be set,
        // since keySet is read unchecked.
        if (context != null) {
            List<String> keys = new ArrayList<>();
            keys.addAll(items.keySet());
            String[] array = new String[keys.size()];
            keys.toArray(array);
            AlertDialog shown = new AlertDialog.Builder(context)
                    .setItems(array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Callback and items are read at tap time, while which indexes the
                            // keys snapshot taken in show.
                            if (callback != null)
                                callback.onSelected(items.get(keys.get(which)));
                        }
                    }).show();
            dialogRef = new WeakReference<>(shown);
        }
    }
}

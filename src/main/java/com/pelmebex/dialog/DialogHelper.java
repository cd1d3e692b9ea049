/*
 * Public static entry point forwarding to the shared ChoiceDialog, so every caller configures the
 * same items and callback.
 */
package com.pelmebex.dialog;

import android.content.Context;

import java.util.TreeMap;

public class DialogHelper {

    public static void setItems(TreeMap<String, String> items) {
        ChoiceDialog.getInstance().setItems(items);
    }

    public static void setCallback(SelectionCallback callback) {
        ChoiceDialog.getInstance().setCallback(callback);
    }

    public static void show(Context context) {
        ChoiceDialog.getInstance().show(context);
    }

    /**
     * Clears both, so a later show with a context needs setItems first.
     */
    public static void reset() {
        ChoiceDialog.getInstance().setCallback(null);
        ChoiceDialog.getInstance().setItems(null);
    }
}

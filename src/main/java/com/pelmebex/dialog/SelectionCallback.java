/*
 * Receives the value mapped to the label the user tapped.
 */
package com.pelmebex.dialog;

public interface SelectionCallback {
    void onSelected(String item);
}

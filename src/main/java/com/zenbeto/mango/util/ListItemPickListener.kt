/*
 * List click listener that passes the tapped item's string to a callback and then closes the
 * dialog held in a reference.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

internal class ListItemPickListener(
    private val items: ArrayList<*>,
    private val onPick: (String) -> Unit,
    private val dialogRef: Ref.ObjectRef<*>
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes items directly, so items must follow the adapter's order and hold only
        // strings.
        onPick(items[position] as String)
        (dialogRef.element as AlertDialog).dismiss()
    }
}

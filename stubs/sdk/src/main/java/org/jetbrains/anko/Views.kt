// Stand-in for Anko (not served by any registry): view properties that only set (reading one throws, as in
// Anko) and a typed findViewById.
package org.jetbrains.anko

import android.app.Activity
import android.view.View
import android.widget.TextView

private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

var View.backgroundResource: Int
    get() = noGetter()
    set(value) = setBackgroundResource(value)

var TextView.textColorResource: Int
    get() = noGetter()
    @Suppress("DEPRECATION")
    set(value) = setTextColor(context.resources.getColor(value))

var TextView.textColor: Int
    get() = noGetter()
    set(value) = setTextColor(value)

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

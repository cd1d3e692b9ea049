/*
 * Singleton click listener whose onClick does nothing.
 */
package com.zenbeto.mango.activity.account

import android.view.View

internal object NoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}

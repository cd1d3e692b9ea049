/*
 * An object-wide click listener whose onClick does nothing with the view.
 */
package com.zenbeto.mango.activity.rent

import android.view.View

object NoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {}

}

/*
 * Restores a four-option payment picker to its default state: option one marked chosen, the other
 * three unmarked, the shared selection index set to 0, new ShapeView gradient colours applied and
 * the amount field hidden.
 */
package com.zenbeto.mango.util

import android.graphics.Color
import android.widget.EditText
import android.widget.ImageView
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import kotlin.jvm.internal.Ref

internal class ResetPayOptionsAction(
    private val checkOne: ImageView,
    private val checkTwo: ImageView,
    private val checkThree: ImageView,
    private val checkFour: ImageView,
    private val selectedOption: Ref.IntRef,
    private val shapeView: ShapeView,
    private val amountEdit: EditText
) : () -> Unit {
    override fun invoke() {
        resetPayOptions()
    }

    fun resetPayOptions() {
        // check_1_pre marks the first option as chosen, while the other three get check_1_nor.
        checkOne.setImageResource(R.drawable.check_1_pre)
        checkTwo.setImageResource(R.drawable.check_1_nor)
        checkThree.setImageResource(R.drawable.check_1_nor)
        checkFour.setImageResource(R.drawable.check_1_nor)
        // Written through the IntRef, so any holder of the same reference sees index 0, matching
        // the first option marked above.
        selectedOption.element = 0
        // The current config is edited with apply and passed back through setConfig, so the view
        // applies the new start and end colours.
        shapeView.setConfig(
            shapeView.getConfig().apply {
                setStartColor(Color.parseColor("#ffffeb0d"))
                setEndColor(Color.parseColor("#ffffd301"))
            }
        )
        amountEdit.setViewVisible(false)
    }
}

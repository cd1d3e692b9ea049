/*
 * Selects the second payment option: the middle icon shows the selected drawable, the outer two
 * the unselected one, and the shared index is set to 1 for later reporting.
 */
package com.zenbeto.mango.util

import android.graphics.Color
import android.widget.ImageView
import com.zenbeto.mango.R
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import kotlin.jvm.internal.Ref

internal class SelectSecondPaymentOption(
    private val firstIcon: ImageView,
    private val secondIcon: ImageView,
    private val thirdIcon: ImageView,
    private val selection: Ref.IntRef,
    private val shapeView: ShapeView
) : () -> Unit {
    override fun invoke() {
        applySelection()
    }

    private fun applySelection() {
        firstIcon.setImageResource(R.drawable.check_1_nor)
        secondIcon.setImageResource(R.drawable.check_1_pre)
        thirdIcon.setImageResource(R.drawable.check_1_nor)
        selection.element = 1

        // Config is fetched, given new gradient start and end colors, then reapplied via setConfig
        // so the view receives the change.
        shapeView.apply {
            val shapeConfig = config
            shapeConfig.setStartColor(Color.parseColor("#ffffeb0d"))
            shapeConfig.setEndColor(Color.parseColor("#ffffd301"))
            setConfig(shapeConfig)
        }
    }

}

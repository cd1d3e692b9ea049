/*
 * Selects the second choice. Only image3 gets the checked drawable, and the shared selection
 * becomes 2. The shape view's colours are updated and its config assigned back, and the text field
 * is hidden.
 */
package com.zenbeto.mango.util

import android.graphics.Color
import android.widget.EditText
import android.widget.ImageView
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import kotlin.jvm.internal.Ref

internal class OptionTwoSelector(
    private val image1: ImageView,
    private val image2: ImageView,
    private val image3: ImageView,
    private val image4: ImageView,
    private val selected: Ref.IntRef,
    private val shapeView: ShapeView,
    private val input: EditText
) : () -> Unit {
    override fun invoke() {
        image1.setImageResource(com.zenbeto.mango.R.drawable.check_1_nor); image2.setImageResource(
            com.zenbeto.mango.R.drawable.check_1_nor
        )
        image3.setImageResource(com.zenbeto.mango.R.drawable.check_1_pre); image4.setImageResource(
            com.zenbeto.mango.R.drawable.check_1_nor
        )
        // Value 2 pairs with image3, matching the pattern in which value n checks image n+1.
        selected.element = 2
        val config = shapeView.config
        config.setStartColor(Color.parseColor("")); config.setEndColor(
            Color.parseColor("")
        ); shapeView.config = config
        // The field is hidden since ConfirmInputListener accepts value 2 even with empty text.
        setViewVisible(input, false)
    }
}

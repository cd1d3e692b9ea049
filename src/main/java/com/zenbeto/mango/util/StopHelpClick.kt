/*
 * Function object that forwards each invocation to the wrapped click lambda unchanged.
 */
package com.zenbeto.mango.util

internal class StopHelpClick(private val click: () -> Unit) : () -> Unit {
    override fun invoke() {
        click()
    }
}

/*
 * No-op function object used as setStopHelpClickListener's default callback when none is given.
 */
package com.zenbeto.mango.util

internal class DefaultStopHelpClick : () -> Unit {
    override fun invoke() {

    }
}

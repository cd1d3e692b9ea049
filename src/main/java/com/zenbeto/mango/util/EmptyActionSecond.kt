/*
 * Holds a single shared callback whose invocation has no effect.
 */
package com.zenbeto.mango.util

internal object EmptyActionSecond : () -> Unit {
    override fun invoke() {}
}

/*
 * Stateless singleton whose invocation has no effect, usable wherever a callback is required.
 */
package com.zenbeto.mango.util

internal object NoOpActionOne : () -> Unit {
    override fun invoke() = doNothing()

    private fun doNothing() {
    }

}

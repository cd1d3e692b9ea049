package com.zenbeto.mango.util

/**
 * Shared stateless callback for places that must accept an action but do nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}

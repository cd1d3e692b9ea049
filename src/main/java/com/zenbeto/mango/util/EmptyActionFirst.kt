/*
 * Holds a callback that does nothing, for callers that require some action.
 */
package com.zenbeto.mango.util

internal object EmptyActionFirst : () -> Unit {
    override fun invoke() {}
}

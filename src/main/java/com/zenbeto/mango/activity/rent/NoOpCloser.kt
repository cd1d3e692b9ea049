/*
 * A do-nothing () -> Unit, usable as a close action that has no effect.
 */
package com.zenbeto.mango.activity.rent

object NoOpCloser : () -> Unit {
    override fun invoke() { }
}

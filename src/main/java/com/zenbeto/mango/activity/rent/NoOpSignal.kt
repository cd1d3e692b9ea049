/*
 * A signal function that does nothing, shared as one object instance.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpSignal : () -> Unit {
    override fun invoke() {

    }
}

/*
 * An empty () -> Unit callback, passed where a callback is required.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空回调
 */
object NoOpCallback : () -> Unit {
    override fun invoke() { }
}

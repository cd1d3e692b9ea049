/*
 * A step function whose invoke has an empty body and returns Unit.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpStep : () -> Unit {
    override fun invoke() { }
}

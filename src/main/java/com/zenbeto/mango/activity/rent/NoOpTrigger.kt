/*
 * A trigger that fires nothing when invoked, for () -> Unit slots.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpTrigger : () -> Unit {
    override fun invoke() { }
}

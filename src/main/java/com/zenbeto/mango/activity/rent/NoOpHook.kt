/*
 * A hook that does nothing when invoked, usable as a default () -> Unit.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpHook : () -> Unit {
    override fun invoke() { }
}

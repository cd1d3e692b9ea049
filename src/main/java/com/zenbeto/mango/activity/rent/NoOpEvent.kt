/*
 * A singleton () -> Unit whose invoke returns immediately and changes nothing.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpEvent : () -> Unit {
    override fun invoke() { }
}

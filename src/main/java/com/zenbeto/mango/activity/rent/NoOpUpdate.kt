/*
 * An update function with an empty body, invoked as () -> Unit.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpUpdate : () -> Unit {
    override fun invoke() {

    }
}

/*
 * A shared object for any () -> Unit parameter, whose invoke does nothing.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作函数
 */
object NoOpAction : () -> Unit {
    override fun invoke() { }
}

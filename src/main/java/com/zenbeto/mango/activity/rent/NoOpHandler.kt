/*
 * A response function that does nothing, shared wherever () -> Unit is expected.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作响应函数
 */
object NoOpHandler : () -> Unit {
    override fun invoke() { }
}

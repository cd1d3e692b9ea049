/*
 * A stateless function object; calling it has no effect and returns Unit.
 */
package com.zenbeto.mango.activity.rent

/**
 * 无操作方法
 */
object NoOpFunction : () -> Unit {
    override fun invoke() { }
}

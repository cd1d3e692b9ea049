/*
 * Wraps a lambda so that invoking this object runs it and returns its result.
 */
package com.zenbeto.mango.activity.rent

/**
 * 简单前向函数
 */
class ForwardingAction(val action: () -> Unit?) : () -> Unit? {
    override fun invoke() = action()
}

/*
 * A refresh action with an empty body, so invoking it refreshes nothing.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpRefresh : () -> Unit {
    override fun invoke() {

    }
}

/*
 * An empty task object; invoking it performs no work and returns Unit.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空任务
 */
object NoOpJob : () -> Unit {
    override fun invoke() { }
}

/*
 * An empty task singleton; every invocation returns Unit with no side effects.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空任务
 */
object NoOpTask : () -> Unit {
    override fun invoke() { }
}

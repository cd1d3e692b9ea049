/*
 * Runs queued functions one at a time, each on the caller's thread. enqueue holds a function while
 * another one is current, and proceed marks the current one finished and starts the next, if there
 * is one.
 */
package com.zenbeto.mango.util

import java.util.LinkedList

/**
 * 函数运行队列
 */
object FunctionQueue {

    /**
     * 函数任务队列
     */
    private val queue = LinkedList<Function>()

    /**
     * 当前函数
     */
    private var currentFunction: (() -> Any?)? = null

    /**
     * 函数包装器
     */
    data class Function(
            var function: () -> Any? = {}
    )

    /**
     * call:添加需要执行的函数
     */
    fun enqueue(function: () -> Any?) {
        enqueue(Function(function))
    }

    /**
     * call:继续队列数据,执行下一个
     */
    fun proceed() {
        enqueue(null)
    }

    /**
     * call：入队函数
     */
    private fun enqueue(functionWrapper: Function?) {
        if (functionWrapper != null) {
            queue.offer(functionWrapper)
        } else {
            currentFunction = null
        }
        if (currentFunction == null && queue.size != 0) {
            // 取出函数移除对立
            currentFunction = queue.poll().function
            // Returning from invoke does not free the queue: currentFunction stays set until
            // proceed() is called, so later functions keep waiting.
            currentFunction?.invoke()
        }
    }
}

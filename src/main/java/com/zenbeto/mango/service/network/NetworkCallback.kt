/*
 * Turns SessionErrorHandler's two hooks into two abstract exits: onFinish calls onSuccess, and
 * handleError passes the reason and code to onFailure.
 */
package com.zenbeto.mango.service.network

/**
 * 注销页面使用的回调：成功与失败两个出口，401 的清理同 SessionErrorHandler
 */
abstract class NetworkCallback : SessionErrorHandler() {

    abstract fun onSuccess()

    abstract fun onFailure(reason: String, code: Int)

    override fun onFinish() = onSuccess()

    override fun handleError(reason: String, code: Int) = onFailure(reason, code)
}

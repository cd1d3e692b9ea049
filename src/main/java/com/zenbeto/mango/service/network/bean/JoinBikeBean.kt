/*
 * Mutable join-bike record; its numbers default to 0 and its strings to empty.
 */
package com.zenbeto.mango.service.network.bean

class JoinBikeBean {

    var amount: Number = 0
    var stockNumber: Number = 0
    var state: Int = 0
    var createdAt = ""
    var rcJoinBikeId = "" // 加入车队任务id
}

package com.zenbeto.mango.service.network.body

//评价
class BodyEvaluate {
    //订单id
    var orderId: String? = null

    //评分
    var point: Int? = null

    //评论标签
    var commentLabel: MutableList<String>? = null
}

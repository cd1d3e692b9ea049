/*
 * Pairs an order id with a free-text reason; both start null.
 */
package com.zenbeto.mango.service.network.body

/*订单停车信息反馈*/
class BodyOrderParkFeedback {
    var orderId: String? = null
    var reason: String? = null
}

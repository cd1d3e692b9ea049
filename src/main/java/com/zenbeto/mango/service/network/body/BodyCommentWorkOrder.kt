/*
 * Holds one nullable integer result for rating a work order.
 */
package com.zenbeto.mango.service.network.body

class BodyCommentWorkOrder {
    /**
     * 评价结果：0未解决 1已解决
     */
    var result: Int? = null
}

/*
 * Gathers the data for filing a work order in one mutable object. Every field starts null, so
 * callers set only the fields that apply. The nested Location groups city, area and address text
 * with a numeric lngLat list.
 */
package com.zenbeto.mango.service.network.body

//创建工单参数
class BodyCreateWorkOrderNew {
    /**
     * 工单类型：
     * 1 故障问题
     * 2 优惠券
     * 3 乱停车
     * 4 其他
     * 5 信用分申述
     * 6 骑行问题
     */
    var type: Int? = null

    /**
     * 问题类型Id
     */
    var summarize: Number? = null

    /**
     * 关联使用订单号
     * 使用订单出现的相关问题才能传递
     */
    var order: String? = null

    /**
     * 车架号
     */
    var stock: String? = null

    /**
     * 工单描述
     */
    var description: String? = null

    //图片地址
    var photos: MutableList<String>? = null

    //故障部位id
    var damagePart: MutableList<Int>? = null

    var location: Location? = null

    //随意停车类型
    var randomStopType: Number? = null

    /**
     * 是否影响骑行
     */
    var isAffectRide: Boolean? = null

    class Location {
        var city: String? = null
        var area: String? = null
        var address: String? = null
        /**
         * Holds numbers only; nothing here checks the list's length or order.
         */
        var lngLat: MutableList<Number>? = null
    }
}

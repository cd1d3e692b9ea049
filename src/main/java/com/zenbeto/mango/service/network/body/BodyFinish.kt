package com.zenbeto.mango.service.network.body

/*
*停车还车
* type: string
* 还车方式： shutdown 关机还车 outofservice 暂停服务关锁还车
* */
class BodyFinish {
    /**
     * 停车场编码  还车方式为 shutdown 是必传
     */
    var parkingLot: String? = null
    /**
     * The default is an empty string, not null. The class comment requires parkingLot when type is
     * shutdown.
     */
    var type: String? = ""
}

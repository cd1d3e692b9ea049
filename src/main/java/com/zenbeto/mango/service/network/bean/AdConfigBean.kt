package com.zenbeto.mango.service.network.bean

import java.io.Serializable

/**

 * 功能描述 ：广告配置信息

 */
class AdConfigBean : Serializable {
    /**
     * 时间戳
     */
    var ts: Long = 0L

    /**
     * 广告图片链接
     */
    var image: String = ""

    /**
     * 广告图片关联链接
     */
    var link: String = ""

    /**
     * 广告链接类型
     */
    var linkType: Number = 5

    /**
     * 广告配置ID
     */
    var _id: String = ""

    /**
     * 广告名称
     */
    var name: String = ""

    /**
     * 广告描述
     */
    var description: String = ""

    /**
     * 查看时长
     */
    var showTime: Long = 0L

    /**
     * 广告回报开关
     */
    var rebateEnable: Boolean = false

    /**
     * 广告类型
     */
    var adType: Number = 0
}

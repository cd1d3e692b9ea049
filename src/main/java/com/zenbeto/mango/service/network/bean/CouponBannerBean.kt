/*
 * Banner settings with a carousel time and a content list; the banner's enable defaults to true,
 * but each content's enable defaults to false.
 */
package com.zenbeto.mango.service.network.bean

class CouponBannerBean {

    var enable: Boolean = true

    // 轮播
    var carouselTime: Int = 0

    class Content {

        var src: String = ""

        var linkType: Int = 0

        var title: String = ""

        var link: String = ""

        var enable: Boolean = false

        var _id: String = ""

    }

    var contents: List<Content>? = null

}

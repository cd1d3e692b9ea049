/*
 * Item with title, image, update time, and a link with its link type.
 */
package com.zenbeto.mango.service.network.bean

class BorrowBean {

    var updatedAt: String = ""

    var title: String = ""

    var image: String = ""

    var linkType: Number = 0

    var link: String = ""

}

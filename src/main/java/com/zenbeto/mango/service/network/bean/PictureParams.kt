/*
 * Holds a width and a height, both 0 until set.
 */
package com.zenbeto.mango.service.network.bean

/**
 * 图片显示尺寸（像素）
 */
class PictureParams {
    var width: Int = 0
    var height: Int = 0
}

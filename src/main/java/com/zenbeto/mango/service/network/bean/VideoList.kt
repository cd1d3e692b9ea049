/*
 * Describes one video entry by id, image, name, size and src, plus an @Skip-annotated isWatched
 * flag starting false.
 */
package com.zenbeto.mango.service.network.bean

import com.zenbeto.mango.core.service.network.annotation.Skip

/**
 * 教程
 */
class VideoList {
    var _id:String=""
    var image:String=""
    var name:String=""
    var size:String=""
    var src:String=""//视频地址
    @Skip
    var isWatched: Boolean = false//是否观看
}

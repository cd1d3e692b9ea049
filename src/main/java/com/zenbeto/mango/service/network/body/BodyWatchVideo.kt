package com.zenbeto.mango.service.network.body

/*观看了视频*/
class BodyWatchVideo{
    /*视频id*/
    var video:String?=null
}

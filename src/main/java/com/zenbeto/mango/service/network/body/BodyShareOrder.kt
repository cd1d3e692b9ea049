/*
 * Same shape as the app share body: one nullable integer channel.
 */
package com.zenbeto.mango.service.network.body

//分享订单
class BodyShareOrder{
    var channel:Int?=null
}

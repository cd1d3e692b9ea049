/*
 * Pairs an order id with a list of photo strings; both start null.
 */
package com.zenbeto.mango.service.network.body

/*上传图片*/
class BodyUploadPhoto{
    var orderId:String?=null
    var photos:List<String>?=null
}

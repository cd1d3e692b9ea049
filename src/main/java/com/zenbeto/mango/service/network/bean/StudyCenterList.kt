/*
 * Holds one entry: id, name, address, an optional lngLat number list, and an image.
 */
package com.zenbeto.mango.service.network.bean

class StudyCenterList {
    var _id:String=""
    var name:String=""
    var address:String=""
    var lngLat:List<Double>?=null
    var image:String=""
}

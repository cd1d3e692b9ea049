/*
 * Carries one nullable integer channel, left null unless the caller assigns it.
 */
package com.zenbeto.mango.service.network.body

//分享App
class BodyShareApp{
    var channel:Int?=null
}

/*
 * Holds one nullable numeric expires value, accepting any Number subtype.
 */
package com.zenbeto.mango.service.network.body

/*关锁*/
class BodyTempLock {
    var expires:Number?=null
}

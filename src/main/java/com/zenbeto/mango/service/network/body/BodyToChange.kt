/*
 * Holds one nullable integer amount, null until the caller sets it.
 */
package com.zenbeto.mango.service.network.body

/*兑换钱包*/
class BodyToChange{
    var amount:Int?=null
}

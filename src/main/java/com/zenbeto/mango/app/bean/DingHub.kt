/*
 * Groups a registrant name with its keyed messages; the list starts null.
 */
package com.zenbeto.mango.app.bean

class DingHub {
    class Msg{
        var msg:DingMsg? = null
        var key = ""
    }

    var who = ""
    var msgs:MutableList<Msg>? = null
}

/*
 * One list item, with text content and two flags that both start false.
 */
package com.zenbeto.mango.service.network.bean

class ExtraPayListItem {
    var content = ""
    var isExtra = false
    var check = false
}

/*
 * Plain holder of three strings, content, src and title, each empty until set.
 */
package com.zenbeto.mango.core.service.bean

class Notify {
    var content: String = ""
    var src: String = ""
    var title: String = ""
}

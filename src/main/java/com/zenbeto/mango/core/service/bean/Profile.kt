/*
 * Plain holder of gender, avator and nickname strings, each empty by default.
 */
package com.zenbeto.mango.core.service.bean

class Profile {
    var gender: String = ""
    var avator: String = ""
    var nickname: String = ""
}

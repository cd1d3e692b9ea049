/*
 * Holds one mutable cdnUrl string, which starts empty until assigned.
 */
package com.zenbeto.mango.service.network.bean

class ImgUpLoad {
    var cdnUrl = ""
}

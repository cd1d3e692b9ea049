/*
 * Serializable tip holding title, subtitle and image strings, all empty by default.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class MainTipBean : Serializable {
    var title = ""
    var subTitle = ""
    var image = ""
   
}

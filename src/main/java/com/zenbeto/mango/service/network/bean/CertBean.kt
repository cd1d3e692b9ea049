/*
 * Carries one flag, isShowPopup, which defaults to false.
 */
package com.zenbeto.mango.service.network.bean

class CertBean {

    var isShowPopup: Boolean = false

}

package com.zenbeto.mango.core.service.bean

/**
 * 保证金运营广告
 */
class DepositOperationAd {

    /**
     * 广告地址
     */
    var adUrl: String = ""
}

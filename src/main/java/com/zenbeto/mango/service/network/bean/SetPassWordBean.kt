/*
 * Single state field that stays -1 when it is never set.
 */
package com.zenbeto.mango.service.network.bean

/**
 * 是否有支付密码
 */
class SetPassWordBean {
    var state: Number = -1
}

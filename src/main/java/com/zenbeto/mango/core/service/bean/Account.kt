/*
 * Account record of a user, grouping credit, state and the nested profile, location, auth and cert
 * objects, each null until set.
 */
package com.zenbeto.mango.core.service.bean

class Account {

    /**
     * 用户标识符
     */
    var _id: String = ""
    /**
     * 额度
     */
    var credit: Number = 0
    /**
     * 用户基础信息
     */
    var profile: Profile? = null
    /**
     * 用户定位信息
     */
    var location: Location? = null
    /**
     * 用户认证信息
     */
    var auth: Auth? = null
    /**
     * 用户证书
     */
    var cert: Cert? = null
    /**
     * 用户状态
     */
    var state: Number = -1
}

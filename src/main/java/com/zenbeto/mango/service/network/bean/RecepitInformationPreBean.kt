package com.zenbeto.mango.service.network.bean

/**
 * Unlike the request bean, titleType is Int here and orders replaces orderIds.
 */
class RecepitInformationPreBean {

    //订单id
    var orders: List<String>? = null
    //开票状态
    var state: Int = 0
    //抬头类型
    var titleType: Int = 0
    //订单用户
    var user: String = ""
    //开票金额
    var amount: Number = 0
    //公司名称
    var title: String = ""
    //纳税人识别号
    var taxNumber: String = ""
    //发票内容
    var invoiceContent: String = ""
    //注册邮箱
    var email: String = ""


}

/*
 * Invoice request details: nullable order ids, title type, company name, tax number, invoice
 * content and email.
 */
package com.zenbeto.mango.service.network.bean

class RecepitInformationBean {

    //订单id
    var orderIds: List<String>? = null
    //抬头类型
    var titleType: Number = 0
    //公司名称
    var title: String = ""
    //纳税人识别号
    var taxNumber: String = ""
    //发票内容
    var invoiceContent: String = ""
    //注册邮箱
    var email: String = ""
}

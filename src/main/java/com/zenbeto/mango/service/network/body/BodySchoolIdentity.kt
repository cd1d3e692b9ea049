package com.zenbeto.mango.service.network.body

/*学生认证*/
class BodySchoolIdentity {
    /*证件号码*/
    var certNo:String?=null
    /*照片地址*/
    var certPic:List<String>?=null
    /*毕业时间*/
    var graduationDate:String?=null
    /**
     * Defaults to -1 rather than null, unlike the other fields.
     */
    var type: Int = -1
    /*学校信息*/
    var school:String?=null
    /*姓名*/
    var name:String?=null
}

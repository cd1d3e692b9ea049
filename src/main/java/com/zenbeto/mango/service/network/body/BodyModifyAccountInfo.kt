package com.zenbeto.mango.service.network.body

/*编辑个人信息*/
class BodyModifyAccountInfo {
    /*头像地址*/
    var avator:String?=null
    /*昵称*/
    var nickname:String?=null
    /*性别*/
    var gender:String?=null
}

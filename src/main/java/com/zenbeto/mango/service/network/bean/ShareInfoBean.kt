/*
 * Collects invite-sharing data: invite counters, each friend's award list, and the share page's
 * text, images, link, QR code and rules.
 */
package com.zenbeto.mango.service.network.bean

class ShareInfoBean {
    // 累计邀请人数
    var shareUsers = 0
    // 邀请奖励总数
    var couponCount = 0
    // 邀请优惠预估
    var couponAmount = 0
    //预计获取奖励
    var couponPredictAmount = 0
    // 好朋友列表
    var friendList: List<FriendList>? = null
    // 分享信息
    var title: String = ""// 标题
    var content: String = ""// 内容
    var image: String = ""// 图片
    var link: String = ""
    var shareQRCode: String = "" // 分享二维码

    /**
     * Plain strings that stay empty when never set.
     */
    var src: String = ""
    var bgSrc: String = ""
    var activityRule: String = ""

    class FriendList {
        var avator: String = ""  //头像
        var nickname: String = ""  // 用户名
        /**
         * Null when never set; otherwise it holds one entry per award, each flagged as granted or
         * not.
         */
        var userAward: List<UserAward>? = null //奖励列表
        class UserAward {
            var granted: Boolean = false //是否已经获奖
            var discountType: Int = 0
            var couponAmount: Int = 0 //  发的优惠卷的额度
        }
    }
}

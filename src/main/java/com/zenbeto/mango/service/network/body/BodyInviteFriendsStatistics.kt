/*
 * Holds a version, default 0, and a fromPage that starts at -1.
 */
package com.zenbeto.mango.service.network.body

/*获取邀请统计*/
class BodyInviteFriendsStatistics{
    var version: Int = 0
    var fromPage: Int = -1
}

/*
 * Holds invitation ranking data in nested mutable objects. rankList holds UserList entries whose
 * user, profile and auth can each be null, so reading a nickname or phone number needs a null
 * check at every level. latestRecords holds Marquee phone-and-amount pairs.
 */
package com.zenbeto.mango.service.network.bean

class InvestShareBean {

    /**
     * Defaults to -1, while every other counter here defaults to 0.
     */
    var ranking: Number = -1
    var invitedCount: Number = 0
    var invitedRebate: Number = 0
    var rankList: List<UserList>? = null// 排行榜
    var residueTime: Number = 0
    var latestRecords: List<Marquee>? = null


    class Marquee {
        var tel: String = ""
        var amount: Number = 0
    }

    class UserList {

        var user: User? = null
        var rebateAmount: Number = 0
        var invitedCount: Number = 0

        class User {

            var profile: Profile? = null
            var auth: Auth? = null

            class Profile {

                var nickname = ""

            }

            class Auth {

                var tel = ""

            }
        }
    }
}

/*
 * Holds one user's state in mutable properties: wallet balances and deposit state, account profile
 * and certification, card and membership flags, coupon count, and optional popups. Related values
 * are grouped in nested classes. Every property has a default, so an instance starts empty and is
 * filled one field at a time. The nested objects stay null until they are assigned.
 */
package com.zenbeto.mango.core.service.bean

class UserInfo {
    var wallet: Wallet? = null
    var user: Account? = null
    var unPaidOrder = false
    /**
     * This is the only flag in the class whose default is true.
     */
    var isJoinBikeH5 = true
    /**
     * Declared as Number, so it can hold an integer or a fractional value, with 0 as the default.
     */
    var mileage: Number = 0
    var isFreeRideCard = false
    var vipGrade: Number = 0
    var vipDiscountRate = ""
    var isCommutingCard = false
    var isNewUserFree = false
    var couponCount = 0
    var couponDialog: CouponDialog? = null
    var freeDeposit: FreeDeposit? = null
    var depositUpgrade: DepositUpgrade? = null

    class Wallet {
        var balance: Number = 0
        var redPacketBalance: Number = 0
        var mangoBalance: Number = 0
        var deposit: Deposit? = null

        class Deposit {
            var state = 0
        }
    }

    class Account {
        var _id = ""
        var profile: Profile? = null
        var cert: Cert? = null

        class Profile {
            var nickname = ""
            var avator = ""
        }

        class Cert {
            /**
             * These two are strings, not booleans, and start empty.
             */
            var isTeacherOrStudent = ""
            var isTeacherOrStudentPassed = ""
            var hasVerified = false
        }
    }

    class CouponDialog {
        var imageUrl = ""
        var link = ""
        var linkType = 0
    }

    class FreeDeposit {
        var isFreeDepositWarning = false
        var remainDays = 0
    }

    class DepositUpgrade {
        var enablePopup = false
        var popupCountDown = ""
    }
}

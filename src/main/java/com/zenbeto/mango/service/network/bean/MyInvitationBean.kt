/*
 * One invitation entry. The invitee's phone number sits at invitedUser.auth.tel, where both links
 * are nullable, and income is a string rather than a number.
 */
package com.zenbeto.mango.service.network.bean

class MyInvitationBean {

    var invitedUser: InvitedUser? = null
    var income = ""
    var createdAt = ""

    class InvitedUser {

        var auth: Au? = null

        class Au {

            var tel = ""
        }
    }
}

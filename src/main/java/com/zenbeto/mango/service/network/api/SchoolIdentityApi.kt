/*
 * Declares school identity checks: check info, failure reason and a status string return directly,
 * while fetch, domain check, submit, update and cancel report through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.SchoolCheckFailReason
import com.zenbeto.mango.service.network.bean.SchoolCheckInfo
import com.zenbeto.mango.service.network.body.BodySchoolIdentity
import com.zenbeto.mango.core.service.network.callback.Callback

interface SchoolIdentityApi
{
    fun getSchoolCheckInfo(): SchoolCheckInfo
    fun getSchoolCheckFailReason(): SchoolCheckFailReason
    fun getSchoolIdentityStatus(): String
    fun fetchSchoolIdentity(callback: Callback)
    fun requestSchoolCheck(callback: Callback, schoolDomain: String)
    // Submitting and updating share the BodySchoolIdentity type.
    fun submitSchoolIdentity(callback: Callback, body: BodySchoolIdentity)
    fun updateSchoolIdentity(callback: Callback, body: BodySchoolIdentity)
    // Takes no identity or body, only the Callback.
    fun cancelSchoolIdentity(callback: Callback)
}

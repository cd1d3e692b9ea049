/*
 * Groups config values: unlock instruction and tip notices, an Android update entry, credit
 * limits, customer support and park feedback strings; each field stays null until it is set.
 */
package com.zenbeto.mango.service.network.bean

import com.zenbeto.mango.core.service.bean.CreditLimits
import com.zenbeto.mango.core.service.bean.CustomerSupport
import com.zenbeto.mango.core.service.bean.Notify
import com.zenbeto.mango.core.service.bean.Update

class ConfigObject {

    var unlock_instructions: List<Notify>? = null

    var unlock_tips: List<Notify>? = null

    var st_android_cl_version: Update? = null

    var creditLimits: CreditLimits? = null

    var customerSupport: CustomerSupport? = null

    var parkFeedback: List<String>? = null

}

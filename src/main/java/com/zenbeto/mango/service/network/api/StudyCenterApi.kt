/*
 * Declares study center access: the list and its count return directly, and fetchStudyCenter loads
 * through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.StudyCenterList
import com.zenbeto.mango.core.service.network.callback.Callback

interface StudyCenterApi
{
    fun getStudyCenterList(): List<StudyCenterList>
    fun getStudyCenterCount(): Int
    fun fetchStudyCenter(callback: Callback)
}

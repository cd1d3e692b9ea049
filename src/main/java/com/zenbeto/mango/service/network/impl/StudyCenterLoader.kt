/*
 * Loads the study center list for the user's city and keeps it in memory for the getters. Until
 * fetchStudyCenter succeeds, getStudyCenterList returns only an empty list. Each successful fetch
 * replaces the stored list.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.StudyCenterApi
import com.zenbeto.mango.service.network.bean.StudyCenterList
import retrofit2.Call
import retrofit2.Response

class StudyCenterLoader : StudyCenterApi {
    private var studyCenterCall: Call<MutableList<StudyCenterList>>? = null

    private var studyCenterListValue: MutableList<StudyCenterList>? = null

    override fun fetchStudyCenter(callback: Callback) {
        val api = ServiceHolder.service

        // The query filters by the city cached in UserSession, and the sort asks for descending
        // _id.
        val query = JsonObject()
        query.addProperty("city", UserSession.instance.cityName)
        val sort = JsonObject()
        sort.addProperty("_id", -1)

        studyCenterCall = api.getTrainingBase(query, 0, sort, 0, NetworkUtils.buildFieldString(
            StudyCenterList::class.java))
        studyCenterCall!!.enqueue(object : ApiCallback<MutableList<StudyCenterList>>() {
            override fun onSuccess(response: Response<MutableList<StudyCenterList>>) {
                // A null body becomes an empty list, copied into a new mutable list.
                studyCenterListValue = response.body().orEmptyList().toMutableList()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun getStudyCenterList(): List<StudyCenterList> {
            // Before any successful fetch this creates and keeps an empty list, so
            // getStudyCenterCount returns 0.
            if (studyCenterListValue == null) {
                studyCenterListValue = ArrayList()
            }
            return studyCenterListValue!!
        }

    override fun getStudyCenterCount(): Int = getStudyCenterList().size

}

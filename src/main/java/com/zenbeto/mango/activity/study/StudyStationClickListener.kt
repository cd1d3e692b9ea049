/*
 * Click handler for a station item. It turns the activity's whole loaded station list into JSON
 * with Gson and opens the station page with that JSON as the stations query value.
 */
package com.zenbeto.mango.activity.study

import android.view.View

import com.google.gson.Gson
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.service.network.bean.StudyCenterList

class StudyStationClickListener(private val list:StudyCenterList, private val activity:StudyCenterActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val json = Gson().toJson(activity.getStationService().getStudyCenterList())
        openPage(activity,"StudyStationActivity?stations=$json")
    }
}

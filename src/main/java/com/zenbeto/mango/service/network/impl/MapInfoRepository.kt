/*
 * Loads map data from the server (nearby regions, stock and parking data, and main tips) and
 * caches each for synchronous reads. Each load method enqueues a Retrofit call; on success it
 * stores the body, or an empty instance when the body is null, then calls the Callback's onFinish,
 * and failures go to onError. loadNearRegions also saves the nearest region into UserSession.
 * getSelectedRegion and isNearRegionsLoaded read the cached regions, so they reflect server data
 * only after that load succeeds. loadStockAndPark fills mainTips from getPolygonIntro, while stock
 * and parking data come from loadNearRegionsByPosition.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.NearbyApi
import com.zenbeto.mango.service.network.bean.MainTipBean
import com.zenbeto.mango.service.network.bean.StockAndPark
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Response

/**
 * @描述: 地图数据源
 */
class MapInfoRepository : NearbyApi {

    private var pendingRegionsCall: Call<NearRegions>? = null
    private var pendingStockCall: Call<StockAndPark>? = null
    private var nearRegions: NearRegions? = null

    private var stockAndPark: StockAndPark? = null

    /**
     * Kept as one list instance that each successful tips load clears and refills, so getMainTips
     * returns the same list object every time.
     */
    private var mainTips: ArrayList<MainTipBean> = arrayListOf()

    override fun loadNearRegions(mvCb: Callback) {
        pendingRegionsCall = ServiceHolder.service.getRegionData(UserSession.instance.cityName)
        if (DebugLog.instance.isDebuggable()) {
            // In debuggable builds the call is rebuilt from selectedCity, and ifBlank substitutes
            // a fixed city name when that value is blank.
            pendingRegionsCall = ServiceHolder.service.getRegionData(UserSession.instance.selectedCity.ifBlank("北京市"))
        }
        pendingRegionsCall!!.enqueue(object : ApiCallback<NearRegions>() {
            override fun onSuccess(response: Response<NearRegions>) {
                nearRegions = response.body()
                if (nearRegions == null) {
                    nearRegions = NearRegions::class.java.newInstance()
                }

                // Persists the nearest region, or an empty Region when the response has none, so
                // the session is overwritten on every successful load.
                UserSession.instance.saveRegion(nearRegions?.nearestRegion ?: NearRegions.Region::class.java.newInstance())

                mvCb.onFinish()
            }

            override fun showError(reason: String, i: Int) {
                mvCb.onError(reason, i)
            }
        })
    }

    override fun getNearRegions(): NearRegions {
        if (nearRegions == null) {
            nearRegions = NearRegions()
        }
        return nearRegions!!
    }

    override fun getMainTips(): ArrayList<MainTipBean> {
        if (mainTips == null) {
            mainTips = arrayListOf()
        }
        return mainTips
    }

    override fun loadStockAndPark(mvCb: Callback) {
        ServiceHolder.service.getPolygonIntro().enqueue(object : ApiCallback<MutableList<MainTipBean>>() {
            override fun onSuccess(response: Response<MutableList<MainTipBean>>) {
                // Clearing first makes each load replace the tips instead of appending; a null
                // body becomes an empty list via orEmptyList, leaving no tips.
                mainTips.clear()
                mainTips.addAll(response.body().orEmptyList())
                mvCb.onFinish()
            }

            override fun showError(reason: String, i: Int) {
                mvCb.onError(reason, i)
            }
        })
    }

    /**
     * True only when the nearest region's _id is non-empty; before a successful load this checks a
     * freshly constructed Region, so the result depends on that object's default _id.
     */
    override fun isNearRegionsLoaded(): Boolean {
        return getSelectedRegion()._id.isNotEmpty()
    }

    override fun getSelectedRegion(): NearRegions.Region {
        return getNearRegions().nearestRegion ?: NearRegions.Region::class.java.newInstance()
    }

    override fun loadNearRegionsByPosition(mvCb: Callback, stockSearchRadius: Number,
                                           parkingPattern: Number, zoom: Number,
                                           regionIds: List<String>, center: List<Number>) {

        // Both lists are copied in order into JSONArrays for the request, e.g. center [116.4,
        // 39.9] becomes [116.4,39.9]; empty lists give empty arrays.
        val regionIdArray = JSONArray().apply {
            for (item in regionIds) {
                put(item)
            }
        }
        val centerArray = JSONArray().apply {
            for (item in center) {
                put(item)
            }
        }
        pendingStockCall = ServiceHolder.service.getStockData(stockSearchRadius, parkingPattern, zoom, regionIdArray, centerArray)
        pendingStockCall!!.enqueue(object : ApiCallback<StockAndPark>() {
            override fun onSuccess(response: Response<StockAndPark>) {
                stockAndPark = response.body()
                stockAndPark = stockAndPark ?: StockAndPark::class.java.newInstance()
                mvCb.onFinish()
            }

            override fun showError(reason: String, i: Int) {
                mvCb.onError(reason, i)

            }
        })
    }

    /**
     * Returns an empty StockAndPark until loadNearRegionsByPosition succeeds.
     */
    override fun getStockAndPark(): StockAndPark {
        if (stockAndPark == null) {
            stockAndPark = StockAndPark()
        }
        return stockAndPark!!
    }

}

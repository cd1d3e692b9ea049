/*
 * Declares nearby data access. Region lists load either by default or by a position with bounding
 * values, and the selected region and a loaded flag are read synchronously. Vehicle stock and
 * parking occupancy load separately.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.MainTipBean
import com.zenbeto.mango.service.network.bean.StockAndPark
import java.util.ArrayList

/**
 * loadNearRegionsByPosition takes neLat as a single Number, swLat as a list of strings and swLng
 * as a list of numbers, so callers must match these types exactly. getMainTips has no matching
 * load call in this interface.
 */
interface NearbyApi {

    /**
     * 获取[NearRegions]
     */
    fun getNearRegions(): NearRegions

    /**
     * 加载[NearRegions]
     */
    fun loadNearRegions(callback: Callback)

    /**
     * 更新[NearRegions]
     */
    fun loadNearRegionsByPosition(callback: Callback, latitude: Number, longitude: Number, neLat: Number, swLat: List<String>, swLng: List<Number>)

    /**
     * 获取当前选中区域
     */
    fun getSelectedRegion(): NearRegions.Region

    /**
     * [NearRegions]是否加载过
     */
    fun isNearRegionsLoaded(): Boolean

    /**
     * 获取附近车辆及占位情况
     */
    fun loadStockAndPark(callback: Callback)

    /**
     * 获取附近车辆和车位占住情况
     */
    fun getStockAndPark(): StockAndPark

    /**
     * 获取提示
     */
    fun getMainTips(): ArrayList<MainTipBean>

}

/*
 * Declares coupon access: list, count and banner return directly; fetch and refresh take only a
 * Callback, while requestCoupons also takes a status string.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.Coupon
import com.zenbeto.mango.service.network.bean.CouponBannerBean
import com.zenbeto.mango.core.service.network.callback.Callback

interface CouponApi
{
    fun getCoupons(): List<Coupon>
    fun getCouponCount(): Int
    fun getCouponBanner(): CouponBannerBean
    fun fetchCoupons(callback: Callback)
    fun requestCoupons(callback: Callback, status: String)
    fun refreshCoupons(callback: Callback)
}

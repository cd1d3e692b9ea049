/*
 * Keeps a cached list of recharge coupons that fetchCoupons refreshes for a given recharge amount
 * and reports through a Callback. Callers read the result with getCoupons or requireCoupons once
 * onFinish has been called.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.bean.CouponBean
import retrofit2.Response

class RechargeCouponRepository {

    private var coupons: ArrayList<CouponBean>? = null

    fun getCoupons(): ArrayList<CouponBean>? {
        return coupons
    }

    fun setCoupons(coupons: ArrayList<CouponBean>?) {
        this.coupons = coupons
    }

    fun fetchCoupons(wqCb: Callback, rechargeAmount: Number) {
        ServiceHolder.client.getAvailableRechargeCoupons(rechargeAmount).enqueue(object : ApiCallback<ArrayList<CouponBean>>(){
            override fun onSuccess(response: Response<ArrayList<CouponBean>>) {
                // Refills the same list in place through requireCoupons, so references already
                // handed out see the new items; a null body leaves the list empty.
                requireCoupons().clear()
                requireCoupons().addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    fun requireCoupons(): ArrayList<CouponBean> {
        if(coupons == null)
            coupons = ArrayList()
        return coupons!!
    }

}

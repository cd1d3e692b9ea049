/*
 * Holds five pieces of wallet-related server data, each filled by its own asynchronous fetch and
 * exposed through a getter or a property with a private setter. Every fetch follows the same
 * pattern: enqueue the call; on success, replace the stored value with the response body, or with
 * a fresh default when the body is null, then call onFinish. On failure only onError is called and
 * the stored value stays as it was. The wallet and myWallet results are also saved to UserSession,
 * while the other three live only in this object.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.bean.DepositOperationAd
import com.zenbeto.mango.core.service.bean.MyWalletBean
import com.zenbeto.mango.core.service.bean.WalletNew
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.WalletApi
import com.zenbeto.mango.service.network.bean.FreePageBean
import com.zenbeto.mango.service.network.bean.GBRechargeBean
import retrofit2.Call
import retrofit2.Response

class WalletLoader : WalletApi {

    /**
     * Each Call field holds the most recently enqueued request of its kind and is replaced on
     * every new fetch.
     */
    private var walletCall: Call<WalletNew>? = null
    private var depositAdCall: Call<DepositOperationAd>? = null
    private var myWalletCall: Call<MyWalletBean>? = null
    private var rechargeCall: Call<GBRechargeBean>? = null
    /**
     * Each value starts as a default-constructed instance, so readers get an empty object rather
     * than null before the first successful fetch.
     */
    private var wallet: WalletNew = WalletNew()
    override fun getWallet(): WalletNew = wallet
    override var depositAd: DepositOperationAd = DepositOperationAd()
        private set
    override var freePage: FreePageBean = FreePageBean()
        private set
    override var myWallet: MyWalletBean = MyWalletBean()
        private set
    override var gbRecharge: GBRechargeBean = GBRechargeBean()
        private set

    override fun fetchWallet(callback: Callback) {
        walletCall = ServiceHolder.serverApi.getWalletV5().apply {
            enqueue(object : ApiCallback<WalletNew>() {
                override fun onSuccess(response: Response<WalletNew>) {
                    // Saving to UserSession comes before the field update and onFinish, so both
                    // hold the new wallet by the time the caller is notified.
                    UserSession.saveWallet(response.body() ?: WalletNew())
                    wallet = response.body() ?: WalletNew()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }

    /**
     * Requests the deposit operation ad for the given type and stores it in depositAd; it changes
     * no other state.
     */
    override fun rechargeWallet(callback: Callback, type: Number) {
        depositAdCall = ServiceHolder.serverApi.getDepositOperationAd(type).apply {
            enqueue(object : ApiCallback<DepositOperationAd>() {
                override fun onSuccess(response: Response<DepositOperationAd>) {
                    depositAd = response.body() ?: DepositOperationAd()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }

    override fun fetchMyWallet(callback: Callback) {
        myWalletCall = ServiceHolder.serverApi.getWallet().apply {
            enqueue(object : ApiCallback<MyWalletBean>() {
                override fun onSuccess(response: Response<MyWalletBean>) {
                    UserSession.saveMyWallet(response.body() ?: MyWalletBean())
                    myWallet = response.body() ?: MyWalletBean()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }

    override fun fetchGbRecharge(callback: Callback) {
        rechargeCall = ServiceHolder.serverApi.getMangoBalanceRecharge().apply {
            enqueue(object : ApiCallback<GBRechargeBean>() {
                override fun onSuccess(response: Response<GBRechargeBean>) {
                    gbRecharge = response.body() ?: GBRechargeBean()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }

    /**
     * Fetches the deposit page into freePage, not depositAd. Unlike the other fetches, this Call
     * is not kept in a field.
     */
    override fun fetchDepositAd(callback: Callback) {
        ServiceHolder.serverApi.getDepositPage().enqueue(object : ApiCallback<FreePageBean>() {
            override fun onSuccess(response: Response<FreePageBean>) {
                freePage = response.body() ?: FreePageBean()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }
}

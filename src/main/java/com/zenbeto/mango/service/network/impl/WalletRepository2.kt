/*
 * Caches wallet data fetched or created through ServiceHolder.client: card lists, free-ride and
 * commuting cards, margin info, coupon lists, dispatched coupons and charge results. Each fetch or
 * charge method enqueues one request. On success it stores the body in a field and then calls
 * onFinish. On failure it passes the reason and code to onError and leaves the fields as they
 * were. Callers should read a getter only after its onFinish, because before that the getters
 * return an empty default or an empty list.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.bean.CardBean
import com.zenbeto.mango.service.network.bean.CardCommutesBean
import com.zenbeto.mango.service.network.bean.CardListBean
import com.zenbeto.mango.service.network.bean.CouponCardListBean
import com.zenbeto.mango.service.network.bean.Coupon
import com.zenbeto.mango.service.network.bean.DispatchBean
import com.zenbeto.mango.service.network.bean.MarginListBean
import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodyBondRecharge
import retrofit2.Response

class WalletRepository2 {

    /**
     * Stays null until the matching fetch succeeds; the getters below return defaults instead of
     * exposing null.
     */
    private var cardList: CardListBean? = null
    private var card: CardBean? = null
    private var cardCommutes: CardCommutesBean? = null

    fun fetchCardList(cb: Callback) {
        ServiceHolder.client.getCouponCards().enqueue(object : ApiCallback<CardListBean>(){
            override fun onSuccess(response: Response<CardListBean>) {
                // Unlike the other fetches, a null body is stored here as null, so getCardList
                // then falls back to its default.
                cardList = response.body()
                cb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                cb.onError(reason, errorCode)
            }
        })
    }

    fun rechargeBond(wqCb: Callback, body: BodyBondRecharge) {
        ServiceHolder.client.createEnsurePriceCharge(NetworkUtils.toRequestBody(body)).enqueue(object : ApiCallback<TicketCharge>(){
            override fun onSuccess(response: Response<TicketCharge>) {
                // The result goes into bondCharge, not ticketCharge, so only getBondCharge sees
                // it; a null body becomes a default TicketCharge.
                bondCharge = response.body() ?: TicketCharge::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    fun getCardList(): CardListBean {
        // While cardList is null this builds a new default through the no-arg constructor on every
        // call and does not cache it, so two calls return distinct objects; getCard and
        // getCardCommutes behave the same way.
        return cardList ?: CardListBean::class.java.newInstance()
    }

    fun getCard(): CardBean {
        return card ?: CardBean::class.java.newInstance()
    }

    fun getCardCommutes(): CardCommutesBean {
        return cardCommutes ?: CardCommutesBean::class.java.newInstance()
    }

    fun redeemCode(wqCb: Callback, code: String) {
        // An empty code is rejected locally with error code -1 and no request is sent; a code of
        // only spaces is not empty and still goes to the server.
        if (code.isEmpty()) {
            wqCb.onError("兑换码为空", -1)
        } else {
            ServiceHolder.client.exchangeCoupon(code).enqueue(object : ApiCallback<Coupon>(){
                override fun onSuccess(response: Response<Coupon>) {
                    // The returned Coupon is discarded and only success is signalled, so no getter
                    // here reflects the redeemed coupon.
                    wqCb.onFinish()
                }

                override fun showError(reason: String, errorCode: Int) {
                    wqCb.onError(reason, errorCode)
                }
            })
        }
    }

    fun fetchCard(wqCb: Callback) {
        ServiceHolder.client.getFreeRideCard().enqueue(object : ApiCallback<CardBean>(){
            override fun onSuccess(response: Response<CardBean>) {
                card = response.body() ?: CardBean::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    fun fetchCardCommutes(wqCb: Callback) {
        ServiceHolder.client.getRegionCommutingCard().enqueue(object : ApiCallback<CardCommutesBean>() {
            override fun onSuccess(response: Response<CardCommutesBean>) {
                cardCommutes = response.body() ?: CardCommutesBean::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }


    private var bondCharge: TicketCharge? = null

    /**
     * Lazily creates a TicketCharge and keeps it, so this returns the same object until a
     * successful rechargeBond replaces it.
     */
    fun getBondCharge(): TicketCharge {
        if(bondCharge == null)
            bondCharge = TicketCharge()
        return bondCharge!!
    }

    /**
     * rechargeByCard, recharge and rechargeDeposit all write this field, so getTicketCharge
     * returns the result of whichever of them succeeded last.
     */
    private var ticketCharge: TicketCharge? = null

    fun rechargeByCard(wqCb: Callback, card_id: String, channel: String) {
        // Builds the body by hand as {"id": card_id, "channel": channel} and serialises it to a
        // string before it is wrapped into a request body.
        val json = JsonObject()
        json.addProperty("id", card_id)
        json.addProperty("channel", channel)

        ServiceHolder.client.createFreeRideCardCharge(NetworkUtils.toRequestBody(json.toString())).enqueue(object : ApiCallback<TicketCharge>(){
            override fun onSuccess(response: Response<TicketCharge>) {
                ticketCharge = response.body() ?: TicketCharge::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    fun recharge(wqCb: Callback, amount: Number, channel: String) {
        val json = JsonObject()
        // Number is added as a JSON number, so amount 30 with channel "x" gives
        // {"amount":30,"channel":"x"}.
        json.addProperty("amount", amount)
        json.addProperty("channel", channel)

        ServiceHolder.client.createCommutingCardCharge(NetworkUtils.toRequestBody(json.toString())).enqueue(object : ApiCallback<TicketCharge>(){
            override fun onSuccess(response: Response<TicketCharge>) {
                ticketCharge = response.body() ?: TicketCharge::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    /**
     * Sends the same body shape as recharge to a different endpoint, and its result also lands in
     * the shared ticketCharge.
     */
    fun rechargeDeposit(wqCb: Callback, amount: Number, channel: String) {
        val json = JsonObject()
        json.addProperty("amount", amount)
        json.addProperty("channel", channel)

        ServiceHolder.client.createSeasonCardCharge(NetworkUtils.toRequestBody(json.toString())).enqueue(object : ApiCallback<TicketCharge>(){
            override fun onSuccess(response: Response<TicketCharge>) {
                ticketCharge = response.body() ?: TicketCharge::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    fun getTicketCharge(): TicketCharge {
        if(ticketCharge == null)
            ticketCharge = TicketCharge()
        return ticketCharge!!
    }

    /**
     * Created once and never reassigned; fetchMargins clears and refills it, so a reference taken
     * from getMargins stays valid across refreshes.
     */
    private var margins = ArrayList<MarginListBean>()

    fun fetchMargins(wqCb: Callback) {
        ServiceHolder.client.getEnsurePriceInfo().enqueue(object : ApiCallback<ArrayList<MarginListBean>>(){
            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }

            override fun onSuccess(response: Response<ArrayList<MarginListBean>>) {
                margins.clear()
                margins.addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }
        })
    }

    fun getMargins(): ArrayList<MarginListBean> {
        return margins
    }

    private var couponCardList: CouponCardListBean? = null

    /**
     * fetchCouponList only refills these four lists in place, so their getters hand out live
     * references that change on each successful fetch.
     */
    private var coupons = ArrayList<CouponCardListBean.CouponBean>()
    private var freeRideCards = ArrayList<CouponCardListBean.FreeRideCardBean>()
    private var freeDeposits = ArrayList<CouponCardListBean.FreeDeposit>()
    private var commutingCards = ArrayList<CouponCardListBean.CommutingCardsBean>()

    // type selects the list to refresh: 0 free ride cards, 1 free deposits, 2 commuting cards, 3 coupons
    fun fetchCouponList(wqCb: Callback, page: Int, type: Int) {
        // Uses a fixed page size of 20. Each success replaces the chosen list with that page's
        // items instead of appending, so fetching page 2 after page 1 leaves only page 2's items.
        ServiceHolder.client.getCouponInfo(20, page).enqueue(object : ApiCallback<CouponCardListBean>(){
            override fun onSuccess(response: Response<CouponCardListBean>) {
                // A type outside 0 to 3 matches no branch, so no list changes, but couponCardList
                // is still updated below.
                when(type) {
                    0 -> {
                        freeRideCards.clear()
                        // A null body is replaced by a default bean and a null sub-list by an
                        // empty one, so the list ends up empty instead of throwing.
                        freeRideCards.addAll((response.body()
                            ?: CouponCardListBean::class.java.newInstance()).freeRideCard.orEmptyList())
                    }
                    1 -> {
                        freeDeposits.clear()
                        freeDeposits.addAll((response.body()
                            ?: CouponCardListBean::class.java.newInstance()).freeDeposit.orEmptyList())
                    }
                    2 -> {
                        commutingCards.clear()
                        commutingCards.addAll((response.body()
                            ?: CouponCardListBean::class.java.newInstance()).commutingCards.orEmptyList())
                    }
                    3 -> {
                        coupons.clear()
                        coupons.addAll((response.body()
                            ?: CouponCardListBean::class.java.newInstance()).coupon.orEmptyList())
                    }
                }
                couponCardList = response.body() ?: CouponCardListBean::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    private var dispatches: ArrayList<DispatchBean>? = null

    fun fetchDispatches(wqCb: Callback, page: Int) {
        // Uses the same page size of 20 and, like fetchCouponList, replaces the list rather than
        // appending to it.
        ServiceHolder.client.getDispatchCoupons(20, page).enqueue(object : ApiCallback<MutableList<DispatchBean>>(){
            override fun onSuccess(response: Response<MutableList<DispatchBean>>) {
                getDispatches().clear()
                getDispatches().addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    /**
     * Lazily creates the list, so fetchDispatches can clear and refill it and callers get an empty
     * list instead of null before any fetch.
     */
    fun getDispatches(): MutableList<DispatchBean> {
        if( dispatches == null) {
            dispatches = ArrayList()
        }
        return dispatches!!
    }

    fun getCoupons(): ArrayList<CouponCardListBean.CouponBean> {
        return coupons
    }

    fun getFreeRideCards(): ArrayList<CouponCardListBean.FreeRideCardBean> {
        return freeRideCards
    }

    fun getFreeDeposits(): ArrayList<CouponCardListBean.FreeDeposit> {
        return freeDeposits
    }

    fun getCommutingCards2(): ArrayList<CouponCardListBean.CommutingCardsBean> {
        return commutingCards
    }

    fun redeemTicket(wqCb: Callback, ticket: String) {
        val json = JsonObject()
        json.addProperty("ticket", ticket)

        // Sends {"ticket": ticket}; the reply has no body, so success only triggers onFinish and
        // no cached field changes.
        ServiceHolder.client.refundEnsurePrice(NetworkUtils.toRequestBody(json.toString())).enqueue(object : ApiCallback<NoBody>(){
            override fun onSuccess(response: Response<NoBody>) {
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })

    }
}

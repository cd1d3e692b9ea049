/*
 * Declares BillGift list access: list, count and more-available flag return directly, while fetch
 * and refresh report through a Callback; unlike BillApi it has no load-more or clear.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.BillGift
import com.zenbeto.mango.core.service.network.callback.Callback

interface BillGiftApi
{
    fun getBillGifts(): List<BillGift>
    fun getBillGiftCount(): Int
    fun fetchBillGifts(callback: Callback)
    fun refreshBillGifts(callback: Callback)
    fun hasMoreBillGifts(): Boolean
}

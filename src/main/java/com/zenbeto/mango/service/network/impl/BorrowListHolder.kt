/*
 * Loads the activity-center response into one BorrowBean list, replacing its contents on each
 * success, and reports to the caller through Callback.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.bean.BorrowBean

class BorrowListHolder {
    /**
     * Public and nullable; it stays null until loadBorrows succeeds or getOrCreateBorrows is
     * called.
     */
    var borrows: MutableList<BorrowBean>? = null

    fun loadBorrows(wqCb: Callback) {
        // There is no paging here: the whole list comes from one request with no arguments. On
        // error, the old contents are kept.
        ServiceHolder.getService().getActivityCenter()
            .enqueue(object : ApiCallback<MutableList<BorrowBean>>() {
                override fun onSuccess(response: retrofit2.Response<MutableList<BorrowBean>>) {
                    getOrCreateBorrows().clear()
                    getOrCreateBorrows().addAll(response.body().orEmptyList())
                    wqCb.onFinish()
                }

                override fun showError(
                    reason: String,
                    code: Int
                ) {
                    wqCb.onError(reason, code)
                }
            })
    }

    fun getOrCreateBorrows(): MutableList<BorrowBean> {
        if (borrows == null) {
            borrows = ArrayList()
        }
        return borrows!!
    }
}

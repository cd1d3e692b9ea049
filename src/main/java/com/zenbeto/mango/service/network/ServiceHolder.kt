package com.zenbeto.mango.service.network

import com.zenbeto.mango.core.service.network.RetrofitClient

/**
 * Holds the one MangoApi built by RetrofitClient; it stays null until mangoApi is first read.
 */
object ServiceHolder {
    private var service: MangoApi? = null

    // Created on first access and reused afterwards
    val mangoApi: MangoApi
        get() {
            if (service == null)
                service = RetrofitClient.create(MangoApi::class.java)
            // The branch above assigns service whenever it was null, so the !! follows that
            // assignment.
            return service!!
        }
}

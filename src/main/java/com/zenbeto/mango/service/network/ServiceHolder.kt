package com.zenbeto.mango.service.network

import com.zenbeto.mango.core.service.network.RetrofitClient

/**
 * Holds the one MangoApi built by RetrofitClient; it stays null until mangoApi is first read.
 */
object ServiceHolder {
    private var cached: MangoApi? = null

    // Created on first access and reused afterwards
    val mangoApi: MangoApi
        get() {
            if (cached == null)
                cached = RetrofitClient.create(MangoApi::class.java)
            // The branch above assigns service whenever it was null, so the !! follows that
            // assignment.
            return cached!!
        }

    // The same MangoApi under the names its callers use
    val service: MangoApi
        @JvmName("serviceValue") get() = mangoApi
    val client: MangoApi get() = mangoApi
    val serverApi: MangoApi get() = mangoApi
    @JvmStatic
    fun getService(): MangoApi = mangoApi
}

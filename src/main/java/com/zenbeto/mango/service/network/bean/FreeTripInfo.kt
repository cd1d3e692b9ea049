/*
 * Serializable holder of one integer reason, zero by default.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class FreeTripInfo : Serializable {
    var reason: Int = 0
}

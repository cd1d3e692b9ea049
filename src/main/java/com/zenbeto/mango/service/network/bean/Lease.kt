/*
 * Serializable lease timing with start and end strings and two duration totals.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class Lease : Serializable {

    var totalDuration: Number = 0
    var startTime = ""
    var endTime = ""
    var totalDurationByLock: Number = 0
}

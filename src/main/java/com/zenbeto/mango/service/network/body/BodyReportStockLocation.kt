/*
 * Holds a single nullable integer opType, null until the caller sets it.
 */
package com.zenbeto.mango.service.network.body

class BodyReportStockLocation{
    var opType:Int?=null
}

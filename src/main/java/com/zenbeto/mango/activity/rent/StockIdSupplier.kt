/*
 * Supplies the stockId entry from the first marker's extraMsg map.
 */
package com.zenbeto.mango.activity.rent

import com.zenbeto.mango.app.bean.WqMarker

/**
 * 取第一个标记附加信息中的 stockId
 */
class StockIdSupplier(val markers: List<*>) : () -> String? {
    /**
     * Throws on an empty list or a non-WqMarker first element; returns null when extraMsg or the
     * key is missing.
     */
    override fun invoke() = (markers[0] as WqMarker).extraMsg?.get("stockId")
}

/*
 * Generic wrapper holding a list of items; items is null until set.
 */
package com.zenbeto.mango.core.service.bean

class BaseGetMany<T> {

    /**
     * 实体集
     */
    var items: List<T>? = null

}

/*
 * Data class, so equality and hashing depend only on uniqueId.
 */
package com.zenbeto.mango.service.network.bean

data class NoticeBean(var uniqueId:String="")

package com.zenbeto.mango.service.network.bean

/**
 * All fields default to empty, so a no-argument constructor exists.
 */
data class IllegalParkBean(val id: String = "", val startTime: String = "", val endTime: String = "")

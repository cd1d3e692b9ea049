/*
 * Holds two lists of strings, positive and negative, each null until assigned.
 */
package com.zenbeto.mango.service.network.bean

class FinishOrderEvaluate {
    var positive: List<String>? = null
    var negative: List<String>? = null
}

/*
 * Holds a single integer joinBikeIncome value, which is zero until assigned.
 */
package com.zenbeto.mango.service.network.bean

class WithDrawPageBean {
    var joinBikeIncome: Int =0
}

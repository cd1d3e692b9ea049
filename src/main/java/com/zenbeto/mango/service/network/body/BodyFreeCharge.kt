/*
 * Carries an amount, defaulting to 29.9, and an optional channel string.
 */
package com.zenbeto.mango.service.network.body

class BodyFreeCharge {
    var amount: Number = 29.9
    var channel: String? = null
}

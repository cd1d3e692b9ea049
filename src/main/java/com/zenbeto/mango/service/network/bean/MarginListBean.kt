/*
 * Margin ticket entry whose numbers default to 0, except state, which defaults to 4.
 */
package com.zenbeto.mango.service.network.bean

class MarginListBean {
    var ticket = ""
    var ensurePrice: Number = 0
    var validDuration: Number = 0
    var deadline: Number = 0
    var state: Number = 4
}

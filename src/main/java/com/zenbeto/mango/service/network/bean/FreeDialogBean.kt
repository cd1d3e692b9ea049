/*
 * Holds one mutable flag, isFreeDeposit, which defaults to false.
 */
package com.zenbeto.mango.service.network.bean

class FreeDialogBean {
    var isFreeDeposit = false
}

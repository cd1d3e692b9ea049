/*
 * A () -> Unit with an empty body, usable as a dismiss action.
 */
package com.zenbeto.mango.activity.rent

object NoOpDismiss : () -> Unit {

    override fun invoke() { }
}

/*
 * A () -> Unit singleton that runs nothing, unlike a java.lang.Runnable.
 */
package com.zenbeto.mango.activity.rent

/**
 * 空操作
 */
object NoOpRunnable : () -> Unit {

    override fun invoke() { }

}

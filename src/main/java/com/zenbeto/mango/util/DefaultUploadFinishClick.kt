/*
 * No-op function object serving as setUploadFinishClickListener's default callback argument.
 */
package com.zenbeto.mango.util

internal class DefaultUploadFinishClick : () -> Unit {
    override fun invoke() {

    }
}

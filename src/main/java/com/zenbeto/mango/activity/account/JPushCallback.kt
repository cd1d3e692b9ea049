/*
 * A Callback that does nothing on finish or error, discarding the outcome.
 */
package com.zenbeto.mango.activity.account

import com.zenbeto.mango.core.service.network.callback.Callback

class JPushCallback: Callback{
    override fun onFinish() {

    }

    override fun onError(reason: String, type: Int) {

    }
}

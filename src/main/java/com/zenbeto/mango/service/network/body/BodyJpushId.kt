/*
 * Serializable holder for a single nullable registration id, null until set.
 */
package com.zenbeto.mango.service.network.body

import java.io.Serializable

class BodyJpushId : Serializable {
    var jPushRegistrationId: String? = null
}

/*
 * Wraps an Android Bundle payload with an unread flag that starts true.
 */
package com.zenbeto.mango.app.bean

import android.os.Bundle

class DingMsg {
    var notReadYet = true
    var msg : Bundle? = null
}

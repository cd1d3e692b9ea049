package com.pelmebex.log

import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.time.reformatDate

/**
 * 后台时间（UTC）转换为本地时间文本
 */
object DateUtils {

    /**
     * "2019-06-01T08:30:00.000Z" gives "2019-06-01 16:30" in UTC+8; text in any other form comes
     * back as it is.
     */
    fun formatDate(time: String): String {
        return try {
            time.reformatDate(Constants.时间解析格式.年月日时分)
        } catch (e: Exception) {
            time
        }
    }
}

/*
 * Holds a log upload: a source that defaults to Android, a path, and an optional FrontData whose
 * params, query and body are untyped.
 */
package com.zenbeto.mango.service.network.body

/**
 * 上传日志
 */
class BodyFeedBack {
    var source = "Android"
    var path: String = ""

    class FrontData {
        var method: String = ""
        var params: Any? = null
        var query: Any? = null
        var body: Any? = null
    }

    var frontData: FrontData? = null
}

/*
 * Defines the shape Gson fills from a custom push message: flags and text fields, an optional
 * Payload holding an Item, and an optional Link target.
 */
package com.zenbeto.mango.jpush

/**
 * 自定义推送消息，由 Gson 从消息内容解析
 */
class PushConfig {

    var isEnabled: Boolean = false
    var vibrate: Boolean = false
    var alias: String = ""
    /**
     * When the JSON leaves them out, nested objects stay null and strings keep their empty
     * defaults.
     */
    var content: Payload? = null
    var region: String = ""
    var title: String = ""
    var target: Link? = null

    class Link {

        var text: String = ""
        var url: String = ""
    }

    class Payload {

        var item: Item? = null
        var label: String = ""

        class Item {

            var key: String = ""
            var type: String = ""
            var value: String = ""
        }
    }
}

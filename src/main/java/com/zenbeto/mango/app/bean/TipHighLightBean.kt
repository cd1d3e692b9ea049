/*
 * Holds one highlighted tip line's index, highlight length and start position; all three start at
 * zero.
 */
package com.zenbeto.mango.app.bean

/**
 * 提示文字中高亮的一行：行号，高亮长度，及拼接后的起始位置
 */
class TipHighLightBean {
    var highLightLineIndex = 0
    var length = 0
    var startIndex = 0
}

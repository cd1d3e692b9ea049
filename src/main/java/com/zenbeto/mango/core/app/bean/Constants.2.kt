package com.zenbeto.mango.core.app.bean

import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.service.network.annotation.Alias
import com.zenbeto.mango.core.service.network.annotation.Default

/**
 * 查找值等于 value 的字段，返回其 Alias 注解名称，没有时返回字段名
 */
inline fun Any.getENUMStr(value: Any): String {
    var result = "未知类型或状态"
    javaClass.getAnnotation(Default::class.java)?.value?.let { tip ->
        result = ifBlank(tip, "未知类型或状态")
    }
    // Every declared field is compared without stopping at a match, so when several hold the
    // value, the last one iterated wins.
    javaClass.declaredFields.forEach { field ->
        field.isAccessible = true
        if (field.get(this) == value) {
            val text = field.getAnnotation(Alias::class.java)?.value
            result = if (text != null) ifBlank(text, "---") ?: field.name else field.name
        }
    }
    return result
}

/**
 * getENUMStr called with the enum object first
 */
@JvmName("getENUMStrOf")
fun getENUMStr(enum: Any, value: Any): String = enum.getENUMStr(value)

/*
 * Reflects over declared fields to build space-separated field lists and a flat JSON "fields"
 * parameter, turns objects into JSON request bodies, and cancels Call fields. buildFieldString and
 * toJsonObject both follow fields marked Append into their element class via unwrapType, extending
 * a dotted prefix at each level, while Populate on that class decides whether its path or its own
 * fields are emitted. The NetworkUtils object forwards to these top-level functions.
 */
package com.zenbeto.mango.core.service.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.service.network.annotation.Append
import com.zenbeto.mango.core.service.network.annotation.Populate
import com.zenbeto.mango.core.service.network.annotation.Skip
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call

/**
 * 对字段进行解包，获取实际类型
 */
fun unwrapType(type: Type): Type {
    // Only the first type argument or upper bound is followed, so List<? extends Foo> resolves to
    // Foo and Map<K, V> resolves to K.
    return when (type) {
        is ParameterizedType -> unwrapType(type.actualTypeArguments[0])
        is WildcardType -> unwrapType(type.upperBounds[0])
        else -> type // 已经是实际类型
    }
}

/**
 * 递归生成字段字符串
 */
fun buildFieldString(clz: Class<*>, prefix: String? = ""): String {
    val sb = StringBuilder()
    val fields = clz.declaredFields

    fields.forEach { field ->
        if (field.getAnnotation(Skip::class.java) == null) {
            val appendAnnotation = field.getAnnotation(Append::class.java)
            if (appendAnnotation != null) {
                val fieldType = unwrapType(field.genericType) as Class<*>
                // A Populate element class is emitted as just the field path unless the current
                // class is itself Populate; otherwise its own fields are listed under the path,
                // e.g. @Append b: B with fields x, y gives "b.x b.y".
                if (fieldType.getAnnotation(Populate::class.java) != null && clz.getAnnotation(Populate::class.java) == null) {
                    sb.append(if (prefix.isNullOrEmpty()) field.name else "$prefix.${field.name}").append(" ")
                } else {
                    sb.append(buildFieldString(fieldType, if (prefix.isNullOrEmpty()) field.name else "$prefix.${field.name}")).append(" ")
                }
            } else {
                sb.append(if (prefix.isNullOrEmpty()) field.name else "$prefix.${field.name}").append(" ")
            }
        }
    }
    // Trimming drops the trailing separator; a class whose fields are all skipped yields an empty
    // string.
    return sb.toString().trim()
}

/**
 * 递归生成 fields 参数
 */
fun toJsonObject(clz: Class<*>, prefix: String? = ""): JsonObject {
    val json = JsonObject()
    val fields = clz.declaredFields

    fields.forEach { field ->
        val kv = StringBuilder(if (prefix.isNullOrEmpty()) field.name else "$prefix.${field.name}")
        val v = StringBuilder()
        val appendAnnotation = field.getAnnotation(Append::class.java)
        if (appendAnnotation != null) {
            val fieldType = unwrapType(field.genericType) as Class<*>
            // Skip is not checked here and only Append fields contribute; a Populate element class
            // becomes one entry keyed by the path, e.g. @Append c: List<C> with C fields id, name
            // gives "c" -> "id name".
            if (fieldType.getAnnotation(Populate::class.java) != null) {
                v.append(buildFieldString(fieldType) + " ")
            } else {
                // Nested results are merged into this same object, so the output stays flat with
                // dotted keys.
                toJsonObject(fieldType, if (prefix.isNullOrEmpty()) field.name else "$prefix.${field.name}").entrySet().forEach {
                    json.add(it.key, it.value)
                }
            }
        }
        // kv always holds a field name, so only the Populate branch, which fills v, adds a
        // property.
        if (kv.isNotEmpty() && v.isNotEmpty())
            json.addProperty(kv.toString().trim(), v.toString().trim())
    }
    return json
}

/**
 * 对象转换成数据
 */
fun Any.toRequestBody(): RequestBody {
    // 转换为JSON字符串
    var json: String? = Gson().toJson(this)
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
}

fun toRequestBody(str: String): RequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str)

/**
 * 字符串原样发送，其它对象转换成 JSON
 */
fun Any.requestBody(): RequestBody = if (this is String) toRequestBody(this) else toRequestBody()

/**
 * 关闭所有 Call 类型的字段
 */
fun Any.closeFields() {
    // declaredFields covers only the runtime class, not its superclasses.
    val fields = javaClass.declaredFields
    fields.forEach { field ->
        tryOrNull {
            if (!field.isAccessible) field.isAccessible = true
            val fieldValue = field.get(this)
            // Only non-null Call values that are not already canceled get cancel().
            if (fieldValue != null && fieldValue is Call<*>) {
                if (!fieldValue.isCanceled)
                    fieldValue.cancel()
            }
        }
    }
}

/**
 * 以 NetworkUtils.x(...) 形式调用的入口
 */
object NetworkUtils {
    fun closeFields(any: Any) = any.closeFields()
    fun release(any: Any) = any.closeFields()
    fun toRequestBody(any: Any): RequestBody = any.toRequestBody()
    /**
     * Fully qualified names are needed because inside this object the plain name would resolve to
     * the member itself and recurse.
     */
    fun toRequestBody(str: String): RequestBody = com.zenbeto.mango.core.service.network.toRequestBody(str)
    fun buildFieldString(clz: Class<*>, prefix: String? = ""): String = com.zenbeto.mango.core.service.network.buildFieldString(clz, prefix)
    fun toJsonObject(clz: Class<*>, prefix: String? = ""): JsonObject = com.zenbeto.mango.core.service.network.toJsonObject(clz, prefix)
}

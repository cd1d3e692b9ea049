package com.zenbeto.mango.core.service.network.convert

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * 响应交给 MangoResponseBodyConverter 按 MangoConvert 解析，请求体转换为 JSON
 */
class JsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        @Suppress("UNCHECKED_CAST")
        return MangoResponseBodyConverter(gson, gson.getAdapter(TypeToken.get(type)),
            annotations as Array<java.lang.annotation.Annotation>)
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>,
                                      methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody> {
        return Converter<Any, RequestBody> { value ->
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(value))
        }
    }

    companion object {
        fun create(): JsonConverterFactory = JsonConverterFactory(Gson())
    }
}

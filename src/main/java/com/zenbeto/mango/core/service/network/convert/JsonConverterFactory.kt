package com.zenbeto.mango.core.service.network.convert

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * 响应交给 MangoResponseBodyConverter 按 MangoConvert 解析
 */
class JsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        @Suppress("UNCHECKED_CAST")
        return MangoResponseBodyConverter(gson, gson.getAdapter(TypeToken.get(type)),
            annotations as Array<java.lang.annotation.Annotation>)
    }

    companion object {
        fun create(): JsonConverterFactory = JsonConverterFactory(Gson())
    }
}

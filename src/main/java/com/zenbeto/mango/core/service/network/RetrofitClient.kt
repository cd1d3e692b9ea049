/*
 * Lazily builds and caches one Retrofit instance whose OkHttp client carries RequestSigner's
 * interceptors and AppConfig timeouts. init must run before the first getRetrofit or create,
 * because the base URL is read only at build time and later init calls do not alter the cached
 * instance.
 */
package com.zenbeto.mango.core.service.network

import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.service.network.convert.JsonConverterFactory
import com.zenbeto.mango.core.service.network.header.RequestSigner
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.HttpUrl
import retrofit2.Retrofit

/**
 * 网络请求构造器
 */

object RetrofitClient {
    private var defaultUrl = ""
    private var retrofit: Retrofit? = null

    /**
     * * 初始化
     * @param _defaultUrl   //  默认URL
     * @param domains       //  配置域
     * @param sings         //  传给 RequestSigner 的配置
     */
    fun init(_defaultUrl: String, domains: HashMap<String, HttpUrl?>, sings: HashMap<String, String>) {
        // 注册域
        RequestSigner.initialize(domains, sings)
        // Read only when getRetrofit builds the instance.
        this.defaultUrl = _defaultUrl
    }

    /**
     * 构造
     */
    fun <T> create(cls: Class<T>): T? = getRetrofit().create(cls)

    /**
     * 获取 Retrofit 实例，首次调用时创建
     */
    fun getRetrofit(): Retrofit {
        // Connect, read and write timeouts all take AppConfig.timeout in seconds, and retry on
        // connection failure is off.
        return retrofit ?: Retrofit.Builder()
            // 基准URL
            .baseUrl(defaultUrl)
            // 客户端
            .client(
                RequestSigner.applyInterceptors(OkHttpClient.Builder())
                    .retryOnConnectionFailure(false)
                    .connectTimeout(AppConfig.timeout.toLong(), TimeUnit.SECONDS)
                    .readTimeout(AppConfig.timeout.toLong(), TimeUnit.SECONDS)
                    .writeTimeout(AppConfig.timeout.toLong(), TimeUnit.SECONDS)
                    .build()
            )
            // 转换工程
            .addConverterFactory(JsonConverterFactory.create())
            .build()
            .apply { retrofit = this }
    }
}

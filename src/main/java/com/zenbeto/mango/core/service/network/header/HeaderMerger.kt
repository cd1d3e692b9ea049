package com.zenbeto.mango.core.service.network.header

import okhttp3.HttpUrl

/**
 * 把请求地址换到所选环境的域名上
 */
interface HeaderMerger {
    fun merge(domain: HttpUrl, url: HttpUrl): HttpUrl
}

/**
 * 取域名的协议、主机、端口和路径前缀，保留原请求的路径与参数
 */
class DefaultHeaderMerger : HeaderMerger {
    override fun merge(domain: HttpUrl, url: HttpUrl): HttpUrl {
        val builder = url.newBuilder()
            .scheme(domain.scheme())
            .host(domain.host())
            .port(domain.port())
        // Paths are relative to the Retrofit base URL, whose path is "/"; a domain with a path
        // prefix puts it in front of the request path.
        val prefix = domain.pathSegments().filter { it.isNotEmpty() }
        if (prefix.isNotEmpty()) {
            builder.encodedPath("/")
            prefix.forEach { builder.addPathSegment(it) }
            url.encodedPathSegments().forEach { builder.addEncodedPathSegment(it) }
        }
        return builder.build()
    }
}

package com.zenbeto.mango.core.service.network.header

import okhttp3.HttpUrl

/**
 * 把请求地址换到所选环境的域名上
 */
interface HeaderMerger {
    fun merge(domain: HttpUrl, url: HttpUrl): HttpUrl
}

/**
 * 取域名的协议、主机和端口，保留原请求的路径与参数
 */
class DefaultHeaderMerger : HeaderMerger {
    override fun merge(domain: HttpUrl, url: HttpUrl): HttpUrl {
        return url.newBuilder()
            .scheme(domain.scheme())
            .host(domain.host())
            .port(domain.port())
            .build()
    }
}

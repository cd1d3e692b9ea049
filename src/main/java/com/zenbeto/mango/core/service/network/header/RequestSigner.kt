/*
 * Rewrites each outgoing OkHttp request before it is sent. Marker headers on the request choose a
 * base URL and a signing secret from maps that initialize fills, and the request URL is merged
 * onto that base. A signature over the timestamp, method, path and the non-empty query and JSON
 * body values is then added, along with device, session and authorization headers. initialize must
 * run before applyInterceptors and before any request, because the interceptor and rewriter stay
 * null until then.
 */
package com.zenbeto.mango.core.service.network.header

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.iBStr
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.bean.HeaderRecode
import com.zenbeto.mango.core.util.CryptoUtils
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.util.WqUtil
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import java.net.URLEncoder

object RequestSigner {

    /**
     * Base URLs keyed by the MangoDomain header value; "domain_old" is the key used when that
     * header is absent.
     */
    private val domains: HashMap<String, HttpUrl?> = HashMap()
    /**
     * Signing secrets keyed by the MangoSign header value; a key with no entry yields null, which
     * skips signing.
     */
    private val signs: HashMap<String, String> = HashMap()

    private var rewriter: HeaderMerger? = null
    private var interceptor: Interceptor? = null

    /**
     * putAll adds to existing entries, so a repeated call overrides matching keys and keeps the
     * rest.
     */
    fun initialize(domains: HashMap<String, HttpUrl?>, signs: HashMap<String, String>) {
        this.domains.putAll(domains)
        this.signs.putAll(signs)
        this.rewriter = DefaultHeaderMerger()
        this.interceptor = SignInterceptor
    }

    fun applyInterceptors(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // The body-level logger is added only in debuggable builds and ahead of the signer, so it
        // logs each request before it is rewritten.
        if (DebugLog.instance.isDebuggable() ) {
            builder.addInterceptor(createLoggingInterceptor())
        }
        return builder.addInterceptor(interceptor)
    }

    private fun createLoggingInterceptor(): Interceptor {
        return HttpLoggingInterceptor().apply {
                setLevel(HttpLoggingInterceptor.Level.BODY)
        }
    }

    private object SignInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            return chain.proceed(buildSignedRequest(request))
        }
    }

    private fun buildSignedRequest(request: Request): Request {
        val builder = request.newBuilder()
        val domainKey = getSingleHeader(request, "MangoDomain")
        val signKey = getSingleHeader(request, "MangoSign")
        val convertKey = getSingleHeader(request, "MangoConvert")
        // Without a MangoDomain header the "domain_old" base is used. In both cases a key missing
        // from domains gives null, and the URL is then left unchanged.
        val baseUrl = if (domainKey.isNullOrEmpty()) {
             getDomain("domain_old")
        } else {
            builder.removeHeader("MangoDomain")
             getDomain(domainKey)
        }
        // Each marker header is removed only when present so it does not reach the server;
        // MangoConvert is stripped here but not otherwise used.
        val secretKey = if (signKey.isNullOrEmpty()) {
            ""
        } else {
            builder.removeHeader("MangoSign")
            getSign(signKey)
        }
        if (!convertKey.isNullOrEmpty()){
            builder.removeHeader("MangoConvert")
        }

        if (baseUrl != null) {
            builder.url(rewriter!!.merge(baseUrl, request.url()))
        }
        // Signing needs both a MangoSign header and a non-empty secret for it.
        if (!signKey.isNullOrEmpty()) {
            if (!secretKey.isNullOrEmpty()) {
                // The local clock is shifted by the session's expireTime offset, and the same
                // value is sent as X-Timestamp so the server can rebuild the signed string.
                val timestamp = (System.currentTimeMillis() + UserSession.instance.expireTime).toString()
                var queryParams = ""
                val method = request.method()
                val url = request.url()
                // The path comes from the original request URL, not the rewritten one.
                val path = request.url().uri().path
                var query = ""
                //带queryParams参数进行sign加密
                for (queryName in url.queryParameterNames()) {
                    // Parameters with empty or missing values are left out of both lists. For
                    // repeated names, queryParameter gives only the first value.
                    if (!url.queryParameter(queryName).isNullOrEmpty()) {
                        queryParams += "query:$queryName,"
                        query += (urlEncode(url.queryParameter(queryName)) + ",")
                    }
                }
                //带body参数进行sign加密
                val oldBody = readBody(request.body())
                var body: JsonObject? = null
                if (oldBody.isNotEmpty()) {
                    val parser = JsonParser()
                    body = tryOrNull { parser.parse(oldBody).asJsonObject }
                }
                tryOrNull {
                    if (body != null) {
                        for (key in body.keySet()) {
                            if (body[key] != null
                                && body[key].toString().isNotEmpty()
                            ) {
                                queryParams += "body:$key,"
                                // Primitives are signed by their raw string, so the JSON string
                                // "a" signs as a, without quotes; objects and arrays use their
                                // JSON text.
                                val bodyString = if (body[key].isJsonPrimitive) {
                                    urlEncode(body[key].asString) + ","
                                } else {
                                    urlEncode(body[key].toString()) + ","
                                }
                                query += bodyString
                            }
                        }
                    }
                }
                // The trailing commas are trimmed. For ?a=1&b= with body {"c":"x y"}, the lists
                // become "query:a,body:c" and "1,x%20y".
                if (queryParams.isNotEmpty()) {
                    queryParams = queryParams.substring(0, queryParams.length - 1)
                }
                if (query.isNotEmpty()) {
                    query = query.substring(0, query.length - 1)
                }

                // The signed string joins timestamp, method, path and values with no separator
                // between these four parts.
                builder.addHeader("X-Signature",
                    CryptoUtils.sign(timestamp + "" + method + "" + path + "" + query,
                        secretKey))
                    .addHeader("X-Timestamp", timestamp)
                    .addHeader("X-Signed-Fields", queryParams)
            }
        }
        // Device and location details are gathered for every request, but they are encrypted into
        // X-Device only for sign_old and sign_v4, each with its own pair of keys from AppConfig.
        val headerRecode = HeaderRecode()
        headerRecode.plat = ("Android")
        headerRecode.ver = (Build.VERSION.RELEASE)
        headerRecode.mdl = (Build.MODEL)
        headerRecode.udid = (WqUtil.getDeviceID(BaseApp.appCt()))
        headerRecode.name = (WqUtil.getPhoneName())
        headerRecode.appv = (WqUtil.getVersionName(BaseApp.appCt()))
        headerRecode.ip = (WqUtil.getHostIP())
        headerRecode.city = (UserSession.instance.getCityName())
        headerRecode.lng = (UserSession.instance.getLongitude())
        headerRecode.lat = (UserSession.instance.getLatitude())
        headerRecode.accuracy = (UserSession.instance.getZoomLevel())
        headerRecode.regionId = (UserSession.instance.getRegionId())
        if ("sign_old" == signKey) {
            builder.addHeader(
                "X-Device", CryptoUtils.encrypt(
                    AppConfig.instance.getCryptoKey3(),
                    Gson().toJson(headerRecode),
                    AppConfig.instance.getCryptoKey4()
                )
            )
        } else if ("sign_v4" == signKey) {
            builder.addHeader(
                "X-Device", CryptoUtils.encrypt(
                    AppConfig.instance.getCryptoKey8(),
                    Gson().toJson(headerRecode),
                    AppConfig.instance.getCryptoKey9()
                )
            )
        }

        // addHeader appends, so a request that already carries any of these headers ends up
        // sending two values.
        return builder
            .addHeader("Connection", "close")
            .addHeader("endpoint", "client")
            .addHeader("Authorization", "Bearer ${UserSession.instance.jwt}")
            .build()
    }

    private fun getDomain(domain: String): HttpUrl?{
      return  domains[domain]
    }

    private fun getSign(sign: String): String?{
        return  signs[sign]
    }

    /**
     * Returns null when the header is absent and throws when it appears more than once, which
     * fails the call from inside the interceptor.
     */
    private fun getSingleHeader(request: Request, key: String): String?{
        val origins = request.headers(key)
        return if (!origins.isNullOrEmpty()){
            if (origins.size > 1){
                throw IllegalArgumentException("There must be only one DomainKey in headers")
            }
            request.header(key)
        } else{
            null
        }
    }

    /**
     * Copies the body's bytes into an okio Buffer and decodes them as UTF-8; a null body gives an
     * empty string.
     */
    private fun readBody(body: RequestBody?): String {
        return  tryOrNull {
            if (body != null) {
                val buffer = Buffer()
                body.writeTo(buffer)
                return@tryOrNull buffer.readUtf8()
            }
            return@tryOrNull ""
        }.iBStr()
    }


    /**
     * URLEncoder turns spaces into +, so these are replaced with %20. A literal plus is already
     * encoded as %2B at this point and is not affected.
     */
    private fun urlEncode(inString: String?): String {
        return URLEncoder.encode(inString.iBStr(), "UTF-8").replace("+", "%20")
    }
}

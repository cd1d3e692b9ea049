/*
 * Turns a Retrofit response body into the requested type, choosing how by a "MangoConvert:..."
 * entry in the calling method's @Headers annotation. The convert method finds that entry, then
 * branches on its key. Joker keys read the body as text and, when the stored environment is
 * release or pre-release, unwrap a Joker envelope and decrypt it if flagged. A string key returns
 * text and a json key parses with the target adapter. Every branch closes the body, and any parse
 * or decrypt failure yields null.
 */
package com.zenbeto.mango.core.service.network.convert

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.tryCatchFinally
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.bean.Joker
import com.zenbeto.mango.core.time.logWithTag
import com.zenbeto.mango.core.util.CryptoUtils
import java.io.IOException
import java.lang.annotation.Annotation
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.http.Headers

/**
 * The annotations are those of the Retrofit service method, and the adapter is Gson's for the
 * declared return type T; both are fixed per converter instance.
 */
class MangoResponseBodyConverter<T> constructor(
    gson: Gson,
    private val adapter: TypeAdapter<T>,
    private val annotations: Array<Annotation>?
) : Converter<ResponseBody, T> {
    /**
     * Reads the outer Joker envelope for the joker keys, separately from the adapter for T, so the
     * payload inside the envelope can be parsed on its own.
     */
    private val jokerAdapter: TypeAdapter<Joker> = gson.getAdapter(TypeToken.get(Joker::class.java))
    /**
     * The fully qualified name identifies the @Headers annotation among the method's annotations.
     */
    private val headersName = Headers::class.java.name

    /**
     * A null result comes from a missing or unknown key, the nobody key, an unparseable envelope
     * or a failed decrypt. Callers cannot tell these cases apart.
     */
    @Throws(IOException::class)
    override fun convert(responseBody: ResponseBody): T? {
        // Convert type is read from the "MangoConvert:..." entry of the @Headers annotation
        var convertType: String? = null
        // Any failure while reading the annotation leaves convertType null, which falls
        // through to the else branch.
        tryOrNull {
            // The @Headers annotation's values (Headers.value) are searched, and the first item
            // containing "MangoConvert" is kept.
            convertType = annotations?.firstOrNull { am ->
                am.annotationType().name == headersName
            }?.let { am ->
                (am as Headers).value.firstOrNull { h ->
                        h.contains("MangoConvert")
                    }?.extractCode()?.trim()
            }
        }
        // The extractCode result is matched against fixed keys. A null convertType, such as when
        // annotations is null or no header entry holds "MangoConvert", ends in the else branch.
        return when (convertType.extractCode()) {
            "MangoConvert:joker_string_v4" -> {
                // The whole body is read into memory before any close, so the close in a finally
                // block below cannot affect the later steps that use resultString.
                val resultString = responseBody.string().trim()
                // Unwrapping happens only when the environment stored in the runtime preferences
                // equals the release or pre-release key. In any other environment the trimmed text
                // is returned as is.
                if (UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentReleaseKey
                    &&
                    UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentPreReleaseKey
                ) {
                    // On this path the catch lambda turns any failure into null, and the finally
                    // lambda closes the body.
                    tryCatchFinally({
                        resultString as? T
                    }, {
                        null
                    }, {
                        responseBody.close()
                    })
                } else {
                    // The body is closed here, right after the envelope parse. Everything after
                    // this point uses the already read string or the parsed Joker.
                    val resultJoker =
                        tryCatchFinally({ jokerAdapter.fromJson(resultString) }, {
                            //异常就为 null
                            null
                        }, {
                            responseBody.close()
                        })
                    // If the envelope could not be parsed, resultJoker is null and the let block
                    // is skipped, so convert returns null.
                    resultJoker?.let { joker ->
                        if (joker.isJoker) {
                            tryOrNull {
                                // The v4 keys use cryptoKey6 and cryptoKey7, while the old keys
                                // use cryptoKey1 and cryptoKey2. If decryption throws, tryOrNull
                                // turns the result into null.
                                CryptoUtils.decrypt(
                                    AppConfig.instance.cryptoKey6, joker.body, AppConfig.instance.cryptoKey7
                                ).let { rest ->
                                    logWithTag(this, rest)
                                    // For string keys the decrypted text itself is the result; it
                                    // is logged first through logWithTag.
                                    rest as? T
                                }
                            }
                        } else {
                            // For an envelope that is not marked as Joker, the body field is
                            // returned when present. Otherwise the whole response text is
                            // returned.
                            if (joker.body == null) {
                                resultString as? T
                            } else {
                                joker.body as? T
                            }
                        }
                    }
                }
            }
            "MangoConvert:joker_json_v4" -> {
                val resultString = responseBody.string().trim()
                // This is the same environment gate as the string branch. Outside release and
                // pre-release, the raw text is parsed straight into T.
                if (UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentReleaseKey
                    &&
                    UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentPreReleaseKey
                ) {
                    tryCatchFinally({
                        adapter.fromJson(resultString)
                    }, {
                        null
                    }, {
                        responseBody.close()
                    })
                } else {
                    val resultJoker =
                        tryCatchFinally({ jokerAdapter.fromJson(resultString) }, {
                            //异常就为 null
                            null
                        }, {
                            responseBody.close()
                        })
                    resultJoker?.let { joker ->
                        if (joker.isJoker) {
                            tryOrNull {
                                CryptoUtils.decrypt(
                                    AppConfig.instance.cryptoKey6, joker.body, AppConfig.instance.cryptoKey7
                                ).let { rest ->
                                    logWithTag(this, rest)
                                    // Example: release environment, isJoker true. The body is
                                    // decrypted with cryptoKey6 and cryptoKey7, and the decrypted
                                    // text is parsed into T. Malformed JSON is caught by tryOrNull
                                    // and gives null.
                                    adapter.fromJson(rest)
                                }
                            }
                        } else {
                            if (joker.body == null) {
                                // The body field is null, so the full response string is parsed
                                // into T.
                                adapter.fromJson(resultString)
                            } else {
                                // The body field is present, so only that inner text is parsed
                                // into T, and the outer envelope fields are dropped.
                                adapter.fromJson(joker.body)
                            }
                        }
                    }
                }
            }
            "MangoConvert:joker_string_old" -> {
                // This follows the joker_string_v4 branch except for the key pair used to decrypt.
                val resultString = responseBody.string().trim()
                if (UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentReleaseKey
                    &&
                    UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentPreReleaseKey
                ) {
                    tryCatchFinally({
                        resultString as? T
                    }, {
                        null
                    }, {
                        responseBody.close()
                    })
                } else {
                    val resultJoker =
                        tryCatchFinally({ jokerAdapter.fromJson(resultString) }, {
                            //异常就为 null
                            null
                        }, {
                            responseBody.close()
                        })
                    resultJoker?.let { joker ->
                        if (joker.isJoker) {
                            tryOrNull {
                                // Old keys decrypt with cryptoKey1 and cryptoKey2 instead of the
                                // v4 pair.
                                CryptoUtils.decrypt(
                                    AppConfig.instance.cryptoKey1, joker.body, AppConfig.instance.cryptoKey2
                                ).let { rest ->
                                    logWithTag(this, rest)
                                    rest as? T
                                }
                            }
                        } else {
                            if (joker.body == null) {
                                resultString as? T
                            } else {
                                joker.body as? T
                            }
                        }
                    }
                }
            }
            "MangoConvert:joker_json_old" -> {
                // This follows joker_json_v4 except for the key pair. Results are parsed with the
                // adapter for T.
                val resultString = responseBody.string().trim()
                if (UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentReleaseKey
                    &&
                    UserSession.instance.getPrefString(
                        AppConfig.instance.runtimeSpFile,
                        AppConfig.instance.nowEnvironmentKey
                    ) != AppConfig.instance.environmentPreReleaseKey
                ) {
                    tryCatchFinally({
                        adapter.fromJson(resultString)
                    }, {
                        null
                    }, {
                        responseBody.close()
                    })
                } else {
                    val resultJoker =
                        tryCatchFinally({ jokerAdapter.fromJson(resultString) }, {
                            //异常就为 null
                            null
                        }, {
                            responseBody.close()
                        })
                    resultJoker?.let { joker ->
                        if (joker.isJoker) {
                            tryOrNull {
                                CryptoUtils.decrypt(
                                    AppConfig.instance.cryptoKey1, joker.body, AppConfig.instance.cryptoKey2
                                ).let { rest ->
                                    logWithTag(this, rest)
                                    adapter.fromJson(rest)
                                }
                            }
                        } else {
                            if (joker.body == null) {
                                adapter.fromJson(resultString)
                            } else {
                                adapter.fromJson(joker.body)
                            }
                        }
                    }
                }
            }
            "MangoConvert:open_json" -> {
                // open_json ignores the environment and envelope entirely and parses the trimmed
                // body directly into T. Failures become null, and the body is always closed.
                tryCatchFinally({
                    adapter.fromJson(responseBody.string().trim())
                }, {
                    null
                }, {
                    responseBody.close()
                })
            }
            "MangoConvert:nobody" -> {
                // The body is closed without being read, and null is returned, for endpoints whose
                // content is not needed.
                responseBody.close()
                null
            }
            else -> {
                // An unknown or missing key still closes the body so the connection is released,
                // then returns null.
                responseBody.close()
                null
            }
        }
    }
}

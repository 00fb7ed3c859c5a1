/*
 * Builds one shared Ktor client over OkHttp with lenient JSON content negotiation, logging routed
 * to AppLogger, and a plugin that adds a bearer token header. The request helpers then check the
 * HTTP status, read the body as text, decode it into a BaseRespon envelope and return its data
 * when the envelope code is 200. A non-200 HTTP status, an empty or undecodable body, or a non-200
 * envelope code each becomes an HttpBzError, which is passed to globalHttpBzErrorCall before it is
 * thrown. debugAble is read only when httpClient is first built, so it must be set before that
 * first access.
 */
package com.caldevo.watchdog.net

import com.caldevo.droidutil.AppLogger
import com.caldevo.droidutil.JsonUtils
import com.caldevo.watchdog.UserManager
import com.caldevo.watchdog.entity.BaseRespon
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.api.ClientPluginBuilder
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.serializer

object Http {

    /**
     * Read only once, when httpClient is first created; changing it later does not change the log
     * level.
     */
    var debugAble = false

    /**
     * Read on every fetchAppKey call, so a change applies to the next request.
     */
    var BASE_URL: String = "http://192.168.0.102:8080"

    // Called with every HttpBzError before it is thrown
    var globalHttpBzErrorCall: (e: Throwable) -> Unit = { }

    /**
     * Lenient parsing and ignored unknown keys let replies with extra fields decode without
     * failing.
     */
    private fun JsonBuilder.configureJson() {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
    }

    private fun HttpClientConfig<*>.configureClient() {
        install(ContentNegotiation) {
            json(Json {
                configureJson()
            })
        }

        install(Logging) {
            configureLogging()
        }

        // The hook runs for each request, so a token set or cleared after the client exists still
        // applies to later calls.
        install(createClientPlugin("CustomHeaderPlugin") {
            configureCustomHeaderPlugin()
        })
    }

    private fun LoggingConfig.configureLogging() {
        logger = object : Logger {
            override fun log(message: String) {
                AppLogger.log("http", "HTTP Client  $message")
            }
        }
        if (debugAble) {
            level = LogLevel.ALL
        } else {
            level = LogLevel.INFO
        }
    }

    private fun ClientPluginBuilder<Unit>.configureCustomHeaderPlugin() {
        onRequest { request, _ ->
            if (UserManager.token.isNotEmpty()) {
                request.headers.append(HttpHeaders.Authorization, "Bearer ${UserManager.token}")
            }
        }
    }

    /**
     * Created on first access and shared by all callers afterward.
     */
    val httpClient by lazy {
        HttpClient(OkHttp) {
            configureClient()
        }
    }

    suspend fun fetchAppKey(): String {
        val response: HttpResponse = HttpStatement(HttpRequestBuilder().apply {
            url("$BASE_URL/app/key")
            method = HttpMethod.Get
        }, httpClient).execute()

        val code = response.status.value
        // Only exactly 200 counts as success, so 201 or 204 also throw. The raw body text becomes
        // the message, or an empty string if it cannot be read.
        if (code != 200) {
            val errorMsg = try {
                response.body<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            throw HttpBzError(code, errorMsg).also(globalHttpBzErrorCall)
        }

        // A failure to read or decode the body is printed and turned into null, so it reaches the
        // else branch below with code 0.
        val respon = try {
            val s: String = response.body<String>()
            AppLogger.log("http", "HTTP Client  $s")
            if (s.isNotEmpty()) {
                try {
                    JsonUtils.json.decodeFromString(
                        BaseRespon.serializer(String.serializer().nullable).nullable,
                        s
                    )
                } catch (e: Exception) {
                    e.printStackTrace(); null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace();null
        }

        // Example: body {"code":401,"msg":"x"} throws HttpBzError(401, "x"), and an empty body
        // throws code 0 with the fixed fallback message.
        if (respon != null && respon.code == 200) {
            return respon.data!!
        } else {
            throw HttpBzError(
                respon?.code ?: 0,
                respon?.msg ?: "未知错误"
            ).also(globalHttpBzErrorCall)
        }
    }

    /**
     * Follows the same steps as fetchAppKey but decodes data with a serializer for T taken from
     * JsonUtils.json's module, which needs T to be reified.
     */
    suspend inline fun <reified T> parseData(response: HttpResponse): T {
        val code = response.status.value
        if (code != 200) {
            val errorMsg = try {
                response.body<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            throw HttpBzError(code, errorMsg).also(globalHttpBzErrorCall)
        }

        val respon = try {
            val s: String = response.body<String>()
            AppLogger.log("http", "HTTP Client  $s")
            if (s.isNotEmpty()) {
                try {
                    val json = JsonUtils.json
                    json.decodeFromString(
                        BaseRespon.serializer(json.serializersModule.serializer<T?>()).nullable,
                        s
                    )
                } catch (e: Exception) {
                    e.printStackTrace(); null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace();null
        }

        if (respon != null && respon.code == 200) {
            return respon.data!!
        } else {
            throw HttpBzError(
                respon?.code ?: 0,
                respon?.msg ?: "未知错误"
            ).also(globalHttpBzErrorCall)
        }
    }

    /**
     * Matches parseData step for step, except that it returns data through a cast to T instead of
     * a non-null assertion.
     */
    suspend inline fun <reified T> parseResponseData(response: HttpResponse): T {
        val code = response.status.value
        if (code != 200) {
            val errorMsg = try {
                response.body<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            throw HttpBzError(code, errorMsg).also(globalHttpBzErrorCall)
        }

        val respon = try {
            val s: String = response.body<String>()
            AppLogger.log("http", "HTTP Client  $s")
            if (s.isNotEmpty()) {
                try {
                    val json = JsonUtils.json
                    json.decodeFromString(
                        BaseRespon.serializer(json.serializersModule.serializer<T?>()).nullable,
                        s
                    )
                } catch (e: Exception) {
                    e.printStackTrace(); null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace();null
        }

        if (respon != null && respon.code == 200) {
            return respon.data as T
        } else {
            throw HttpBzError(
                respon?.code ?: 0,
                respon?.msg ?: "未知错误"
            ).also(globalHttpBzErrorCall)
        }
    }

}

/*
 * Stand-in for the watchdog backend, which cannot be had: a small HTTP server on 127.0.0.1 that
 * answers every call of net/api and Http.fetchAppKey from stubs/data.json. It checks SMS codes,
 * tokens and passwords, keeps the bound devices in memory, filters by kid and pages by page or last
 * key. Answers are BaseRespon JSON; a missing or unknown token gets HTTP 401.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServerKt
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class StubServer(port: Int = 0, dataFile: String = "stubs/data.json") {
    private val data = Json.parseToJsonElement(File(dataFile).readText()).jsonObject
    private fun table(name: String) = data.getValue(name).jsonArray.map { it.jsonObject }
    private val accounts = table("accounts")

    /** Bound devices: token to the account and the device's id. */
    val sessions = mutableMapOf<String, Pair<JsonObject, String>>()

    /** Every request, as path and query. */
    val log = mutableListOf<String>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    private class Fail(val code: Int, msg: String) : Exception(msg)

    private class Call(val ex: HttpExchange, val account: JsonObject?) {
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body by lazy { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" }).jsonObject }
        fun int(name: String) = query[name]?.toIntOrNull() ?: throw Fail(400, "缺少参数 $name")
        fun long(name: String) = query[name]?.toLongOrNull() ?: -1L

        /** The asked kid, who must be one of the signed-in account's. */
        fun kidsId(): Int = int("kidsId").also { id ->
            if (account!!.getValue("kids").jsonArray.none { it.jsonObject.getValue("id").jsonPrimitive.int == id }) throw Fail(403, "无权查看该孩子")
        }
    }

    private fun route(path: String, signedIn: Boolean = true, answer: (Call) -> JsonElement) = server.createContext(path) { ex ->
        log += ex.requestURI.toString().also { println("stand-in: ${ex.requestMethod} $it") }
        val account = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it]?.first }
        val (status, body) = if (signedIn && account == null) 401 to "未登录" else try {
            200 to envelope(200, "", answer(Call(ex, account)))
        } catch (e: Fail) {
            200 to envelope(e.code, e.message!!, JsonNull)
        }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, msg: String, data: JsonElement) =
        buildJsonObject { put("code", JsonPrimitive(code)); put("msg", JsonPrimitive(msg)); put("data", data) }.toString()

    private fun JsonObject.int(name: String) = getValue(name).jsonPrimitive.int

    /** Ten rows: those after the row whose id is [key], or else page [page] (from 1). */
    private fun page(rows: List<JsonObject>, page: Int, key: Long): JsonArray {
        val sorted = rows.sortedBy { it["id"]?.jsonPrimitive?.long ?: 0 }
        val rest = if (key >= 0) sorted.filter { it.getValue("id").jsonPrimitive.long > key } else sorted.drop((page - 1) * PAGE_SIZE)
        return JsonArray(rest.take(PAGE_SIZE))
    }

    private fun ofKid(name: String, call: Call) = call.kidsId().let { id -> table(name).filter { it.int("kidsId") == id } }

    init {
        route("/app/key", signedIn = false) { data.getValue("appKey") }
        route("/user/bind", signedIn = false) { call ->
            val code = call.body["smsCode"]?.jsonPrimitive?.content
            val account = accounts.firstOrNull { a -> a.getValue("smsCodes").jsonArray.any { it.jsonPrimitive.content == code } }
                ?: throw Fail(400, "验证码错误")
            val deviceId = call.body["dInfo"]?.jsonObject?.get("deviceId")?.jsonPrimitive?.content.orEmpty()
            val token = UUID.randomUUID().toString()
            sessions[token] = account to deviceId
            buildJsonObject { put("token", JsonPrimitive(token)); put("kids", account.getValue("kids")) }
        }
        route("/user/checkPwd") { JsonPrimitive(it.body["password"]?.jsonPrimitive?.content == it.account!!["password"]?.jsonPrimitive?.content) }
        route("/user/release") { call ->
            sessions.remove(call.ex.requestHeaders.getFirst("Authorization").removePrefix("Bearer "))
            JsonPrimitive(true)
        }
        route("/convention/todo") { page(ofKid("conventions", it).filter { c -> c["todo"]?.jsonPrimitive?.booleanOrNull == true }, it.int("page"), it.long("key")) }
        route("/convention/list") { page(ofKid("conventions", it), it.int("page"), it.long("key")) }
        route("/approval/pending") { JsonArray(ofKid("approvals", it).filter { a -> a["approved"] == null }) }
        route("/approval/done") { page(ofKid("approvals", it).filter { a -> a["approved"] != null }, it.int("page"), it.long("key")) }
        route("/limit") { call ->
            val type = call.int("type")
            ofKid("limits", call).firstOrNull { it.int("type") == type }
                ?: buildJsonObject { put("kidsId", JsonPrimitive(call.int("kidsId"))); put("type", JsonPrimitive(type)) }
        }
        route("/usage/records") { call -> page(ofKid("records", call).filter { it.int("classifyId") == call.int("classifyId") }, call.int("page"), -1) }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        const val PAGE_SIZE = 10
    }
}

fun main(args: Array<String>) {
    println("stand-in server at " + StubServer(args.firstOrNull()?.toInt() ?: 8080).url)
}

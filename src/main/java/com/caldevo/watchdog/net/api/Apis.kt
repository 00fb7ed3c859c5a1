/*
 * Typed endpoints on one shared Ktor client. get adds each query pair as a parameter, and post
 * sends its body as JSON. Both join BASE_URL with the path and hand the response to Http.parseData
 * for the declared type. Each object groups one server area, and the paged calls take a page
 * number and a key.
 */
package com.caldevo.watchdog.net.api

import com.caldevo.watchdog.entity.Convention
import com.caldevo.watchdog.entity.DelayedApproval
import com.caldevo.watchdog.entity.LoginResp
import com.caldevo.watchdog.entity.MobileApp
import com.caldevo.watchdog.entity.UsageLimit
import com.caldevo.watchdog.entity.req.BindingDeviceReq
import com.caldevo.watchdog.net.Http
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The reified T lets parseData see the result type at each call site; query values are passed to
 * parameter as given.
 */
private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any>): T =
    Http.parseData(Http.httpClient.get(Http.BASE_URL + path) { query.forEach { parameter(it.first, it.second) } })

private suspend inline fun <reified T, reified B : Any> post(path: String, body: B): T =
    Http.parseData(Http.httpClient.post(Http.BASE_URL + path) {
        contentType(ContentType.Application.Json)
        setBody(body)
    })

object UserApi {
    suspend fun bindingDevice(req: BindingDeviceReq): LoginResp = post("/user/bind", req)

    // Sends the password as a one-entry JSON object.
    suspend fun checkPassword(password: String): Boolean = post("/user/checkPwd", mapOf("password" to password))

    /** Unbinds this device from the account. */
    suspend fun releaseDevice(): Boolean = post("/user/release", mapOf<String, String>())
}

object ConventionApi {
    suspend fun getTodoList(kidsId: Int, page: Int, key: Long): List<Convention> =
        get("/convention/todo", "kidsId" to kidsId, "page" to page, "key" to key)

    suspend fun getConventionList(kidsId: Int, page: Int, key: Long): List<Convention> =
        get("/convention/list", "kidsId" to kidsId, "page" to page, "key" to key)
}

object ApprovalApi {
    /** The pending requests. */
    suspend fun getApprovals(kidsId: Int): List<DelayedApproval> = get("/approval/pending", "kidsId" to kidsId)

    /** The answered requests, by page and the key of the last one loaded. */
    suspend fun getApprovalPage(kidsId: Int, page: Int, key: Long): List<DelayedApproval> =
        get("/approval/done", "kidsId" to kidsId, "page" to page, "key" to key)
}

object LimitApi {
    /**
     * type is the day type, the same value LimitManager passes and caches by.
     */
    suspend fun getLimit(kidsId: Int, type: Int): UsageLimit = get("/limit", "kidsId" to kidsId, "type" to type)

    /** The kid's usage records of one category, by page. */
    suspend fun getClassifyRecords(kidsId: Int, classifyId: Int, page: Int): List<MobileApp> =
        get("/usage/records", "kidsId" to kidsId, "classifyId" to classifyId, "page" to page)
}

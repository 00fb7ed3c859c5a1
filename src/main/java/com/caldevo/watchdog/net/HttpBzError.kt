/*
 * Carries a numeric code with its message, and maps throwables to codes: HttpBzError and
 * ClearCacheException give theirs, socket timeouts -2, others 0.
 */
package com.caldevo.watchdog.net

import java.net.SocketTimeoutException

class HttpBzError(
    val code: Int,
    val msg: String
) : Exception(msg)

fun Throwable.resolveErrorCode(): Int {
    var code = 0
    if (this is HttpBzError) {
        code = this.code
    }
    if (this is ClearCacheException) {
        code = this.code
    }
    if (this is SocketTimeoutException) {
        code = -2
    }
    return code
}

/*
 * One shared Json instance that accepts lenient input and ignores unknown keys.
 */
package com.caldevo.droidutil

import kotlinx.serialization.json.Json

object JsonUtils {
    val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
    }
}

/*
 * Serializable response wrapper whose status code defaults to 200, message to empty and payload to
 * null.
 */
package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

@Serializable
data class BaseRespon<T>(
    val code: Int = 200,
    val msg: String = "",
    val data: T? = null,
)

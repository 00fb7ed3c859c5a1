/*
 * A serializable convention for a kid; its id may be null.
 */
package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

@Serializable
data class Convention(val id: Long? = null, val kidsId: Int = 0, val title: String = "", val todo: Boolean = false) {
    fun conventionId() = id
}

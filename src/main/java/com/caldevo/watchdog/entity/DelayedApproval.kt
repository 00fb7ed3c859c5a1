package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

/** A kid's request for more time; [approved] is null while the request is pending. */
@Serializable
data class DelayedApproval(val id: Long, val kidsId: Int = 0, val minutes: Int = 0, val approved: Boolean? = null)

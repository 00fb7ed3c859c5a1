package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

/** A kid's daily limit in minutes per category for days of [type] (as BlackTime.dayType); none set means no limit. */
@Serializable
data class UsageLimit(val kidsId: Int, val type: Int, val minutes: Map<Int, Int> = emptyMap())

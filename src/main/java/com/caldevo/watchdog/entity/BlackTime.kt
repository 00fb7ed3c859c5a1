/*
 * Serializable time window with an id and day type, bounded by start and end times of day.
 */
package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

@Serializable
data class BlackTime(
    val id: Int,
    val dayType: Int,
    val startTimeOfDay: Long,
    val endTimeOfDay: Long
)

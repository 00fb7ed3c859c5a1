/*
 * Holds a serializable per-kid time reward for one classify type and time index, tracking how much
 * of rewardDuration has been consumed.
 */
package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

@Serializable
data class KidsClassifyTimeReward(
    val kidsId: Int,
    val effectiveTimeIndex: Long,
    val rewardClassifyType: Int,
    var rewardDuration: Long,
    var consumed: Long = 0L,
    var lastConsumed: Long = 0L,
    var key: String = "",
) {
    // Two rewards are considered equal when their keys match, regardless of other fields.
    override fun equals(other: Any?): Boolean {
        return if (other is KidsClassifyTimeReward) {
            key == other.key
        } else {
            false
        }
    }

    /**
     * Hashes only key to match equals, so changing key while the reward sits in a hashed set or
     * map breaks lookups.
     */
    override fun hashCode(): Int {
        return key.hashCode()
    }
}

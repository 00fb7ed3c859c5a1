package com.caldevo.watchdog.helper_func

import com.caldevo.watchdog.UserManager
import com.caldevo.watchdog.entity.UsageLimit
import com.caldevo.watchdog.net.api.LimitApi
import com.caldevo.watchdog.util.TimeExt

object LimitManager {
    private var cached: UsageLimit? = null

    /** The kid's limit for today's day type; the last one loaded is kept unless [refreshing]. */
    suspend fun loadLimit(kidsId: Int, refreshing: Boolean): UsageLimit? {
        val type = TimeExt.currentRange().type
        cached?.takeIf { !refreshing && it.kidsId == kidsId && it.type == type }?.let { return it }
        return LimitApi.getLimit(kidsId, type).also { cached = it }
    }

    /** No limit, for the current kid and today. */
    fun defaultLimit() = UsageLimit(UserManager.currentKids()?.id ?: 0, TimeExt.currentRange().type)
}

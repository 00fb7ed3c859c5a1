/*
 * Reads usage stats for a trailing window and turns them into MobileApp records for installed
 * apps.
 */
package com.caldevo.watchdog.helper_func

import android.app.usage.UsageStatsManager
import android.content.pm.PackageManager
import com.caldevo.droidutil.AppCache
import com.caldevo.watchdog.entity.MobileApp

object DevicePacketListManager {
    /** This device's installed apps used in the last [days] days, most used first. */
    fun loadAppUsage(days: Long): List<MobileApp> {
        val context = AppCache.getContext()
        val pm = context.packageManager
        val end = System.currentTimeMillis()
        val stats = context.getSystemService(UsageStatsManager::class.java)!!
            .queryUsageStats(UsageStatsManager.INTERVAL_BEST, end - days * 24 * 3600_000L, end)
        // Buckets are grouped per package and their foreground times summed, since INTERVAL_BEST
        // can return several buckets for one app.
        return stats.groupBy { it.packageName }.mapNotNull { (pkg, list) ->
            val info = try {
                pm.getApplicationInfo(pkg, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                return@mapNotNull null
            }
            MobileApp(pkg, pm.getApplicationLabel(info).toString(), info.category, list.sumOf { it.totalTimeInForeground })
        }.filter { it.usedTime > 0 }.sortedByDescending { it.usedTime }
    }
}

package com.caldevo.watchdog.ui.manager.time.classify

import androidx.paging.LoadState
import com.caldevo.watchdog.entity.MobileApp
import com.caldevo.watchdog.entity.UsageLimit
import com.caldevo.watchdog.ui.ClassifyUsageAppRecordState

/** The most used apps of this device, at most five per category id. */
data class Top5UserClassifyApps(val apps: Map<Int, List<MobileApp>> = emptyMap())

data class ClassifyLimitUIState(
    val classifyId: Int,
    val limit: UsageLimit,
    val top5Apps: Top5UserClassifyApps = Top5UserClassifyApps(),
    val usageState: ClassifyUsageAppRecordState = ClassifyUsageAppRecordState(),
    val loadState: LoadState = LoadState.NotLoading(false),
)

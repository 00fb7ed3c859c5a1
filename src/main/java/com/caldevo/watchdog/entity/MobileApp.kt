package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

/** An app and its foreground time in ms; [classifyId] is its category (ApplicationInfo.category). */
@Serializable
data class MobileApp(val packageName: String, val appName: String = "", val classifyId: Int = -1, val usedTime: Long = 0)

/*
 * Keeps the location item's flag matching whether location is enabled for the activity.
 */
package com.caldevo.watchdog

import androidx.fragment.app.FragmentActivity
import com.caldevo.watchdog.helper.BlaLocationDetector
import com.caldevo.watchdog.ui.setup.PermissionItem

/** 状态检测：对齐“位置信息”的实际状态，有差异则更新 [item]
 * 并通知模型刷新列表。 */
suspend fun locationSync(activity: FragmentActivity, item: PermissionItem, model: PermisModeViewModel) {
    val actual = BlaLocationDetector.isLocationEnabled(activity)
    // No change when they agree; otherwise the flag is written first, then the list refreshed.
    if (actual != item.isGranted()) {
        item.setGranted(actual)
        model.refreshItems()
    }
}

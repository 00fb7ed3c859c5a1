/*
 * Syncs the item's stored flag with whether the notify service reports itself enabled.
 */
package com.caldevo.watchdog

import com.caldevo.comp.assist.BlaAccessNotifyService
import com.caldevo.watchdog.ui.setup.PermissionItem

/**
 * 对齐本地状态与 [com.caldevo.comp.assist.BlaAccessNotifyService] 报告的实际状态：
 * 与当前 [item] 的标记对比，仅差异时更新并通知列表刷新。
 */
suspend fun accessNotifySync(item: PermissionItem, model: PermisModeViewModel) {
    val actual = BlaAccessNotifyService.isEnabled()
    // Only a mismatch acts: e.g. enabled true, flag false sets the flag true, then refreshes the
    // list.
    if (actual != item.isGranted()) {
        item.setGranted(actual)
        model.refreshItems()
    }
}

/*
 * Brings the item's stored flag in line with the live device-owner state.
 */
package com.caldevo.watchdog

import com.caldevo.comp.assist.BlaDeviceOwner
import com.caldevo.watchdog.ui.setup.PermissionItem

/**
 * 对齐本地状态与设备所有者实际状态：读取 [com.caldevo.comp.assist.BlaDeviceOwner]
 * 与当前 [item] 的标记对比，仅差异时更新并通知列表刷新。
 */
suspend fun deviceOwnerSync(item: PermissionItem, model: PermisModeViewModel) {
    val actual = BlaDeviceOwner.isDeviceOwner()
    // Writes and refreshes only on mismatch, so unchanged state triggers no list refresh.
    if (actual != item.isGranted()) {
        item.setGranted(actual)
        model.refreshItems()
    }
}

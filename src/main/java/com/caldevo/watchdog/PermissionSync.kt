/*
 * Reconciles the item's stored flag with the live permission check against the activity.
 */
package com.caldevo.watchdog

import androidx.fragment.app.FragmentActivity
import com.caldevo.qpermission.QPermissionUtil
import com.caldevo.watchdog.ui.setup.PermissionItem

/** 状态检测：对齐本项权限的实际状态，有差异则更新 [item] 并通知模型刷新列表。 */
suspend fun permissionSync(activity: FragmentActivity, item: PermissionItem, model: PermisModeViewModel) {
    val actual = QPermissionUtil.checkPermission(activity)
    // Equal values skip both the write and the refresh.
    if (actual != item.isGranted()) {
        item.setGranted(actual)
        model.refreshItems()
    }
}

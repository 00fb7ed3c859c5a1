/*
 * Reconciles the stored flag with checkPermission, updating the item and refreshing the list
 * only when they differ.
 */
package com.caldevo.watchdog

import androidx.fragment.app.FragmentActivity
import com.caldevo.qpermission.QPermissionUtil
import com.caldevo.watchdog.ui.setup.PermissionItem

/** 状态检测：同步本项权限状态，有差异则更新 [item] 并通知模型刷新列表。 */
suspend fun permissionSyncAlt(activity: FragmentActivity, item: PermissionItem, model: PermisModeViewModel) {
    val actual = QPermissionUtil.checkPermission(activity)
    // E.g. granted false, flag true: the flag becomes false, then the list refreshes.
    if (actual != item.isGranted()) {
        item.setGranted(actual)
        model.refreshItems()
    }
}

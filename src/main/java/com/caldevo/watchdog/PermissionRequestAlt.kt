/*
 * Requests the permission via grantPermission, but only for an item whose
 * stored flag is not granted.
 */
package com.caldevo.watchdog

import androidx.fragment.app.FragmentActivity
import com.caldevo.qpermission.QPermissionUtil
import com.caldevo.watchdog.ui.setup.PermissionItem

/** 拉起授权：未授权则通过 [com.caldevo.qpermission.QPermissionUtil] 申请。 */
suspend fun permissionRequestAlt(activity: FragmentActivity, item: PermissionItem) {
    if (!item.isGranted()) {
        QPermissionUtil.grantPermission(activity)
    }
}

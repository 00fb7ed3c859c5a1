/*
 * Starts the permission grant flow for an ungranted item; granted items cause no request.
 */
package com.caldevo.watchdog

import androidx.fragment.app.FragmentActivity
import com.caldevo.qpermission.QPermissionUtil
import com.caldevo.watchdog.ui.setup.PermissionItem

/** 拉起授权：未授权则通过 [com.caldevo.qpermission.QPermissionUtil] 申请。 */
suspend fun accessNotifyRequest(activity: FragmentActivity, item: PermissionItem) {
    // The gate reads the stored flag, not the live state.
    if (!item.isGranted()) {
        QPermissionUtil.grantPermission(activity)
    }
}

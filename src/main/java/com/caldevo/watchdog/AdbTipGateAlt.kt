/*
 * Same behaviour as adbTipGate: an ungranted item opens the ADB guide, a granted one is left
 * alone.
 */
package com.caldevo.watchdog

import androidx.fragment.app.FragmentActivity
import com.caldevo.watchdog.ui.setup.ADBTipActivity
import com.caldevo.watchdog.ui.setup.PermissionItem

/** ADB 指引：未授权则拉起 [com.caldevo.watchdog.ui.setup.ADBTipActivity]。 */
suspend fun adbTipGateAlt(activity: FragmentActivity, item: PermissionItem) {
    if (!item.isGranted()) {
        ADBTipActivity.start(activity)
    }
}

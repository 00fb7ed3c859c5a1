/*
 * Shows the ADB setup guide for an ungranted device-owner item.
 */
package com.caldevo.watchdog

import androidx.fragment.app.FragmentActivity
import com.caldevo.watchdog.ui.setup.ADBTipActivity
import com.caldevo.watchdog.ui.setup.PermissionItem

/**
 * 处理“通过 ADB 设置为设备所有者”项：若未授权，拉起 [com.caldevo.watchdog.ui.setup.ADBTipActivity]
 * 显示 ADB 指引页。
 */
suspend fun adbTipGate(activity: FragmentActivity, item: PermissionItem) {
    // Uses the stored flag only; no live device-owner check happens here.
    if (!item.isGranted()) {
        ADBTipActivity.start(activity)
    }
}

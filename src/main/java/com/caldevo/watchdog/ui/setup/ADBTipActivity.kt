/*
 * Shows, in a plain padded TextView, the adb dpm command that sets this app's admin component as
 * device owner; start opens it from any activity.
 */
package com.caldevo.watchdog.ui.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.caldevo.comp.assist.BlaDeviceOwner

/** Shows the adb command that makes this app the device owner. */
class ADBTipActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            // getAdminComponent must not be null here, or onCreate throws.
            text = "在电脑上连接本机后执行：\n\nadb shell dpm set-device-owner ${BlaDeviceOwner.getAdminComponent()!!.flattenToShortString()}"
        })
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ADBTipActivity::class.java))
        }
    }
}

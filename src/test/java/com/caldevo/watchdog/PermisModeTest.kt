/*
 * Runs the setup screen against shadowed system services. The first resume syncs each
 * PermissionItem from device state, and a pause and resume with nothing changed does not raise
 * refreshCount. Tapping an ungranted item makes its request, and the device-owner item opens
 * ADBTipActivity. Once device ownership and location are granted and the keep-alive package is
 * removed, the next resume flips those items, and tapping the now-granted owner item starts
 * nothing.
 */
package com.caldevo.watchdog

import android.Manifest
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.location.LocationManager
import androidx.lifecycle.ViewModelProvider
import com.caldevo.comp.assist.BlaAccessNotifyService
import com.caldevo.comp.assist.BlaDeviceOwner
import com.caldevo.watchdog.helper.RouterManager
import com.caldevo.watchdog.ui.setup.ADBTipActivity
import android.content.ComponentName
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermisModeTest {
    @Test
    fun resumeSyncsEachItemAndTapsRequestOnlyUngrantedOnes() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val app = activity.application
        // Location on, notification-listener access and the installed keep-alive package make some
        // items granted from the start; the location permission is declared dangerous so it must
        // be asked at runtime.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, BlaAccessNotifyService::class.java), true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.caldevo.dog.keepalive" })
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = Manifest.permission.ACCESS_FINE_LOCATION
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
        val model = ViewModelProvider(activity)[PermisModeViewModel::class.java]
        fun granted() = model.items.map { it.isGranted() }

        RouterManager.go("permission")
        val root = composeRoot(activity.window.decorView)!!
        waitUntil { "守护助手：已开启" in root.texts() }
        assertEquals(listOf(false, true, false, true, true), granted())

        val refreshes = model.refreshCount.value
        controller.pause().resume()
        waitUntil { true }
        // A resume with nothing changed must not trigger another refresh.
        assertEquals(refreshes, model.refreshCount.value)

        root.click("应用权限：未开启")
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        root.click("位置信息：已开启")
        root.click("设备所有者（ADB）：未开启")
        assertEquals(ADBTipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(BlaDeviceOwner.getAdminComponent())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).deletePackage("com.caldevo.dog.keepalive")
        controller.pause().resume()
        waitUntil { "设备所有者（ADB）：已开启" in root.texts() && "守护助手：未开启" in root.texts() }
        // Three items flip: the two granted above turn true and the removed package's item turns
        // false.
        assertEquals(listOf(true, true, true, true, false), granted())
        // Drains the activities started so far, so the null check below sees only what the next
        // tap starts.
        while (shadowOf(activity).nextStartedActivity != null) continue
        root.click("设备所有者（ADB）：已开启")
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

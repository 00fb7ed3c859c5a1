/*
 * A device-admin receiver that also handles PackageInstaller result broadcasts. Intents carrying
 * EXTRA_STATUS are logged as success or failure and never reach the admin handling, while every
 * other intent goes to DeviceAdminReceiver. The companion builds this receiver's component and
 * asks DevicePolicyManager whether this package is device owner, both through AppCache, so
 * AppCache.init must have run first.
 */
package com.caldevo.comp.assist

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.caldevo.droidutil.AppCache
import com.caldevo.droidutil.AppLogger

/** The device-admin receiver; it also receives the status of BlaInstaller's install sessions. */
class BlaDeviceOwner : DeviceAdminReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return super.onReceive(context, intent)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppLogger.log(TAG, "install succeeded")
        } else {
            AppLogger.log(TAG, "install failed ($status): ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }

    companion object {
        const val TAG = "BlaDeviceOwner"

        fun getAdminComponent(): ComponentName? = ComponentName(AppCache.getContext(), BlaDeviceOwner::class.java)

        fun isDeviceOwner(): Boolean = AppCache.getContext().let {
            it.getSystemService(DevicePolicyManager::class.java)!!.isDeviceOwnerApp(it.packageName)
        }
    }
}

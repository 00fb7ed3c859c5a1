/*
 * Reads the permissions the package requests and keeps those whose protection level is dangerous.
 * It then filters them to the ones not yet granted. grantPermission asks only for those, with
 * request code 1, and checkPermission is true once none remain.
 */
package com.caldevo.qpermission

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Requests and checks the app's own runtime permissions, as its manifest declares them. */
object QPermissionUtil {
    private fun runtimePermissions(activity: Activity): List<String> {
        val pm = activity.packageManager
        val requested = pm.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        return requested.orEmpty().filter {
            try {
                pm.getPermissionInfo(it, 0).protection == PermissionInfo.PROTECTION_DANGEROUS
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    private fun missing(activity: Activity) = runtimePermissions(activity).filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }

    fun grantPermission(activity: Activity) {
        val missing = missing(activity)
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
    }

    fun checkPermission(activity: Activity): Boolean = missing(activity).isEmpty()
}

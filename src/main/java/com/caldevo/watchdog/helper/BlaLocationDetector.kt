package com.caldevo.watchdog.helper

import android.app.Activity
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object BlaLocationDetector {
    /** True when the device's location is switched on. */
    fun isLocationEnabled(activity: Activity): Boolean =
        LocationManagerCompat.isLocationEnabled(activity.getSystemService(LocationManager::class.java)!!)
}

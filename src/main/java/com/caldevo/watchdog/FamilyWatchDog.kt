/*
 * Sets AppCache's context before anything else runs, then checks the keep-alive app. The companion
 * fills a DInfo from Settings and Build.
 */
package com.caldevo.watchdog

import android.app.Application
import android.os.Build
import android.provider.Settings
import com.caldevo.comp.assist.BlaInstaller
import com.caldevo.droidutil.AppCache
import com.caldevo.watchdog.entity.DInfo

class FamilyWatchDog : Application() {
    override fun onCreate() {
        super.onCreate()
        AppCache.init(this)
        BlaInstaller.checkKeepAliveApp()
    }

    companion object {
        /** Fills [info] with this device's id, maker, model and OS level. */
        fun fillDeviceInfo(info: DInfo): DInfo = info.apply {
            // An absent ANDROID_ID becomes an empty id.
            deviceId = Settings.Secure.getString(AppCache.getContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            brand = Build.BRAND
            model = Build.MODEL
            osVersion = Build.VERSION.SDK_INT
        }
    }
}

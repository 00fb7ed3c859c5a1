/*
 * Declares a notification listener with no callbacks of its own. Its companion asks
 * NotificationManager whether this component holds listener access, using the cached application
 * context.
 */
package com.caldevo.comp.assist

import android.app.NotificationManager
import android.content.ComponentName
import android.service.notification.NotificationListenerService
import com.caldevo.droidutil.AppCache

class BlaAccessNotifyService : NotificationListenerService() {
    companion object {
        /** True when the user granted this app notification access. */
        fun isEnabled(): Boolean = AppCache.getContext().let {
            it.getSystemService(NotificationManager::class.java)!!
                .isNotificationListenerAccessGranted(ComponentName(it, BlaAccessNotifyService::class.java))
        }
    }
}

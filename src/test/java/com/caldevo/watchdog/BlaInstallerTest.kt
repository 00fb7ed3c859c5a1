/*
 * Checks the install path for the keep-alive companion. Starting MainActivity copies the bundled
 * APK asset into filesDir, and a later check leaves an existing file alone. A session install
 * commits and reports its outcome through a status intent aimed at BlaDeviceOwner, which logs a
 * failure with its code and message; a missing file makes the install return false. Installing
 * from storage starts an ACTION_VIEW activity on the file provider URI and suspends until that
 * activity's result comes back.
 */
package com.caldevo.watchdog

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import com.caldevo.comp.assist.BlaDeviceOwner
import com.caldevo.comp.assist.BlaInstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BlaInstallerTest {
    @Test
    fun copiesTheCompanionOnceAndInstallsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val file = File(activity.filesDir, "app-keepalive-release.apk")
        // Read as text so the copy can be compared with plain string equality.
        val asset = activity.assets.open("app-keepalive-release.apk").readBytes().decodeToString()
        waitUntil { file.length() > 0 }
        assertEquals(asset, file.readText())
        // Overwriting the file and finding it unchanged after checkKeepAliveApp shows an existing
        // file is not copied again; the sleep gives any background copy time to run.
        file.writeText("kept")
        BlaInstaller.checkKeepAliveApp()
        Thread.sleep(300)
        assertEquals("kept", file.readText())

        assertTrue(BlaInstaller.installApkViaSession(file))
        val installer = activity.packageManager.packageInstaller
        val session = installer.openSession(installer.allSessions.last().sessionId)
        // The installer fills the outcome into the intent the app committed
        ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver").sendIntent(activity, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"), null, null)
        waitUntil { true }
        val status = shadowOf(activity.application).broadcastIntents.last()
        // The status broadcast is addressed to the admin component.
        assertEquals(BlaDeviceOwner.getAdminComponent(), status.component)
        // Robolectric delivers it only to receivers with a matching filter
        BlaDeviceOwner().onReceive(activity, status)
        // 1 is PackageInstaller.STATUS_FAILURE, the status sent above.
        assertEquals("install failed (1): INSTALL_FAILED_INVALID_APK", ShadowLog.getLogsForTag(BlaDeviceOwner.TAG).last().msg)
        assertFalse(BlaInstaller.installApkViaSession(File(activity.filesDir, "missing.apk")))

        var returned = false
        GlobalScope.launch(Dispatchers.Main) {
            BlaInstaller.installKeepAliveAppBySD(activity)
            returned = true
        }
        waitUntil { true }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals("content://com.caldevo.watchdog.fileprovider/files/app-keepalive-release.apk", started.intent.data.toString())
        // The suspend call stays pending while the viewer activity is open; only its result, even
        // a cancel, resumes it.
        assertFalse(returned)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        waitUntil { returned }
    }
}

/*
 * Manages a companion APK by copying it once into the app's files directory, checking whether its
 * package is installed, and installing it either silently through a PackageInstaller session or
 * through the system install screen. checkKeepAliveApp writes the file in the background, and
 * installKeepAliveAppBySD reads the same path, so it does nothing until that write has produced
 * the file. installApkViaSession accepts any file and delivers the real install outcome as a
 * broadcast to the admin component.
 */
package com.caldevo.comp.assist

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.fragment.app.FragmentActivity

import com.caldevo.droidutil.ActivityStartWaitUtil
import com.caldevo.droidutil.AppCache
import com.caldevo.droidutil.AppLogger
import com.caldevo.droidutil.store.QStore

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.coroutines.EmptyCoroutineContext

object BlaInstaller {
    /**
     * Mutable, and read on every isPeerKeepAliveInstalled call, so reassigning it changes which
     * package is checked.
     */
    var peerKeepAlivePack = "com.caldevo.dog.keepalive"
    var buildTime = 0L
    /**
     * keepalive安装包不存在时，在存储目录下创建并写入
     */
    fun checkKeepAliveApp() {
        // A fresh scope with no parent job, so the call returns at once and callers cannot wait
        // for the copy to finish.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.IO) {
            try {
                val path = QStore.getFilesDirPath(AppCache.getContext(), null) + "/app-keepalive-release.apk"
                val file = File(path)
                // Only a finished copy is renamed to this path, so an existing file is whole and
                // the write runs at most once per file.
                if (file.exists())
                    return@launch
                file.parentFile?.mkdirs()
                val part = File("$path.part")
                HonorMDM.writeApkFile(AppCache.getContext(), "app-keepalive-release.apk", part.path)
                part.renameTo(file)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }
    // 是否安装了拍档keepalive
    fun isPeerKeepAliveInstalled():Boolean {
        // getPackageInfo throws when the package is absent, and any exception is treated as not
        // installed.
        val installed = try {
            AppCache.getContext().packageManager.getPackageInfo(
                peerKeepAlivePack,
                0
            )
            true
        } catch (e: Exception) {
            false
        }
        AppLogger.log("FamilyWatchDogService","是否安装 $installed")
        return installed
    }

    /**
     * 通过PackageInstaller会话安装apk，结果广播给设备管理员组件
     */
    fun installApkViaSession(apkFile: File): Boolean {
        return try {
            val packageInstaller = AppCache.getContext().packageManager.packageInstaller
            val sessionId = packageInstaller.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            )
            val session = packageInstaller.openSession(sessionId)
            // A missing file returns false before anything is committed.
            if (apkFile.exists()) {
                FileInputStream(apkFile).use { input ->
                    session.openWrite("app", 0, -1).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var bytesRead: Int
                        // Copies in 64 KiB chunks until read returns -1 at end of stream.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                        // Forces the written bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                }
            } else {
                session.abandon()
                return false
            }
            val pendingIntent = PendingIntent.getBroadcast(
                AppCache.getContext(), 404,
                Intent().apply {
                    // A null admin component throws here, which the catch turns into false.
                    component = BlaDeviceOwner.getAdminComponent()!!
                },
                // Mutable, so that the installer can add the status extras.
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            session.commit(pendingIntent.intentSender)
            session.close()

            // True only means the commit was submitted, since the install finishes asynchronously.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 通过系统安装页面安装存储目录中的keepalive包，并等待页面结束
     */
    suspend fun installKeepAliveAppBySD(activity: FragmentActivity) {
        try {
            val path = QStore.getFilesDirPath(AppCache.getContext(), null) + "/app-keepalive-release.apk"
            val file = File(path)
            // If the file is absent, the function returns without any feedback.
            if (file.exists()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(
                    QStore.getUriForFile(file, AppCache.getContext()),
                    "application/vnd.android.package-archive"
                )

                // The read grant lets the installer open the content URI for the APK.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Suspends until the started install activity finishes.
                ActivityStartWaitUtil.startActivityAndWait(activity, intent)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

    }
}

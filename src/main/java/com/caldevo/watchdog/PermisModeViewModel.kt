/*
 * Drives the setup screen. Each PermissionItem pairs a title with a request run on tap and a sync
 * run on every resume, both launched in viewModelScope. A sync that finds the real state changed
 * flips the item's flag and calls refreshItems. The page keys its column on refreshCount, so every
 * row is then drawn again.
 */
package com.caldevo.watchdog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldevo.comp.assist.BlaDeviceOwner
import com.caldevo.comp.assist.BlaInstaller
import com.caldevo.droidutil.store.QStore
import com.caldevo.watchdog.base.mvi.BaseViewModel
import com.caldevo.watchdog.base.mvi.attachOnResumeUIVersion
import com.caldevo.watchdog.ui.setup.PermissionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** The setup screen's items: a tap runs an item's request, each resume runs every item's sync. */
class PermisModeViewModel : BaseViewModel() {
    /**
     * List order is display order. The location item has an empty request, so tapping it does
     * nothing.
     */
    val items = listOf(
        PermissionItem("应用权限", ::permissionRequest, ::permissionSync),
        PermissionItem("通知使用权", ::accessNotifyRequest) { _, item, model -> accessNotifySync(item, model) },
        PermissionItem("设备所有者（ADB）", ::adbTipGate) { _, item, model -> deviceOwnerSync(item, model) },
        PermissionItem("位置信息", { _, _ -> }, ::locationSync),
        PermissionItem("守护助手", ::keepAliveRequest) { _, item, model ->
            if (BlaInstaller.isPeerKeepAliveInstalled() != item.isGranted()) {
                item.setGranted(!item.isGranted())
                model.refreshItems()
            }
        },
    )

    /** Counts the refreshes; the list is drawn again on each. */
    val refreshCount = MutableStateFlow(0)

    fun refreshItems() {
        // The items' flags are not read from this flow, so this counter is what tells the page to
        // draw them again.
        refreshCount.value++
    }

    fun onItemClick(activity: FragmentActivity, item: PermissionItem) {
        viewModelScope.launch { item.request(activity, item) }
    }

    override fun onResumeUI(activity: FragmentActivity) {
        // The syncs run one after another in a single coroutine, in list order.
        viewModelScope.launch { items.forEach { it.sync(activity, it, this@PermisModeViewModel) } }
    }
}

/** Installs the copied keep-alive app: silently when this app is device owner, else through the system screen. */
private suspend fun keepAliveRequest(activity: FragmentActivity, item: PermissionItem) {
    if (item.isGranted()) return
    if (BlaDeviceOwner.isDeviceOwner()) {
        // The apk must already have been copied into the files dir under this name.
        val file = File(QStore.getFilesDirPath(activity, null), "app-keepalive-release.apk")
        // The session install runs on the IO dispatcher; its result arrives later as a broadcast
        // to BlaDeviceOwner, not here.
        withContext(Dispatchers.IO) { BlaInstaller.installApkViaSession(file) }
    } else {
        BlaInstaller.installKeepAliveAppBySD(activity)
    }
}

@Composable
fun PermisModePage() {
    val viewModel = viewModel<PermisModeViewModel>()
    viewModel.attachOnResumeUIVersion()
    val refreshes by viewModel.refreshCount.collectAsState()
    val activity = LocalContext.current as FragmentActivity
    // A new key discards and rebuilds the column, so isGranted is read afresh after each refresh.
    key(refreshes) {
        Column(Modifier.padding(16.dp)) {
            viewModel.items.forEach { item ->
                Text(
                    "${item.title}：${if (item.isGranted()) "已开启" else "未开启"}",
                    Modifier.clickable { viewModel.onItemClick(activity, item) }.padding(12.dp),
                )
            }
        }
    }
}

package com.caldevo.watchdog.ui.setup

import androidx.fragment.app.FragmentActivity
import com.caldevo.watchdog.PermisModeViewModel

/** One row of the setup screen: its stored granted flag, what a tap asks for and how it syncs on resume. */
class PermissionItem(
    val title: String,
    val request: suspend (FragmentActivity, PermissionItem) -> Unit,
    val sync: suspend (FragmentActivity, PermissionItem, PermisModeViewModel) -> Unit,
) {
    private var granted = false

    fun isGranted() = granted

    fun setGranted(b: Boolean) {
        granted = b
    }
}

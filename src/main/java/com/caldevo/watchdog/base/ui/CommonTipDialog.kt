/*
 * Shows an alert dialog only while its state's visible flag is true. Dismissing, cancelling or
 * confirming sets the flag back to false, and confirming then runs the state's action. The cancel
 * button appears only when showCancel is set.
 */
package com.caldevo.watchdog.base.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the dialog shows, and what its confirm button does. */
class TipDialogState(val onConfirm: () -> Unit) {
    val visible = MutableStateFlow(false)
}

@Composable
fun CommonTipDialog(title: String, content: String, state: TipDialogState, showCancel: Boolean) {
    if (!state.visible.collectAsState().value) return
    AlertDialog(
        onDismissRequest = { state.visible.value = false },
        title = { Text(title) },
        text = { Text(content) },
        confirmButton = {
            TextButton({
                // The flag is cleared before the callback, so onConfirm can show the dialog again.
                state.visible.value = false
                state.onConfirm()
            }) { Text("确定") }
        },
        dismissButton = if (showCancel) {
            { TextButton({ state.visible.value = false }) { Text("取消") } }
        } else null,
    )
}

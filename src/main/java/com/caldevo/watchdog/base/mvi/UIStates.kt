/*
 * Holds UI-side state for loading and messages. A StateFlow flag shows a spinner dialog while it
 * is true, and that dialog ignores dismiss requests. Texts wait in a buffered channel, and
 * AttachToast drains it into a snackbar host one message at a time, so messages queue while no
 * host is attached.
 */
package com.caldevo.watchdog.base.mvi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class LoadingDialogState {
    val visible = MutableStateFlow(false)
}

/** Messages wait here until a page shows them. */
class ToastState {
    val messages = Channel<String>(Channel.BUFFERED)

    fun show(msg: String) {
        // trySend never suspends; once the buffer is full, a new message is dropped.
        messages.trySend(msg)
    }
}

@Composable
fun LoadingDialogState.AttachLoadingDialog() {
    if (visible.collectAsState().value) {
        Dialog(onDismissRequest = {}) { Box(Modifier.padding(24.dp)) { CircularProgressIndicator() } }
    }
}

@Composable
fun ToastState.AttachToast(snackbarHostState: SnackbarHostState) {
    LaunchedEffect(snackbarHostState) {
        for (msg in messages) snackbarHostState.showSnackbar(msg)
    }
}

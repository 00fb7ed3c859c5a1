package com.caldevo.watchdog.base.mvi

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.LifecycleEventEffect
import com.caldevo.watchdog.UserManager

/** Loading, toast and resume plumbing shared by the screens' view models. */
open class BaseViewModel : ViewModel() {
    val loadingDialog = LoadingDialogState()
    val toastState = ToastState()

    fun showLoading(show: Boolean) {
        loadingDialog.visible.value = show
    }

    /** Shows the error's message as a toast. */
    fun handleException(e: Throwable) {
        toastState.show(e.message ?: e.toString())
    }

    open fun onRetry() {}

    /** An event from [from]; true when it was consumed. */
    open fun onEvent(from: String, key: String, value: String): Boolean = false

    fun eventSource(): String = javaClass.name

    /** The id of the kid this device watches. */
    fun currentUserId(): Int = UserManager.currentKids()!!.id

    /** Runs each time the screen that attached this model resumes. */
    open fun onResumeUI(activity: FragmentActivity) {}
}

@Composable
fun BaseViewModel.attachOnResumeUIVersion() {
    val activity = LocalContext.current as FragmentActivity
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onResumeUI(activity) }
}

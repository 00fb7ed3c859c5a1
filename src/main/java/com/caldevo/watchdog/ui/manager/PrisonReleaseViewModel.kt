/*
 * Guards release of the device behind the guardian password. Typed input is cut to at most six
 * digits and kept in uiState; a new six-digit value is checked on the server in the background,
 * and a match opens tipDialog, whose confirmation runs release. Five wrong checks start a
 * five-minute lockout in which checks are refused with the remaining minutes shown. Release
 * unbinds on the server, clears the stored user, drops device ownership if held and navigates
 * back.
 */
package com.caldevo.watchdog.ui.manager

import android.app.admin.DevicePolicyManager
import com.caldevo.comp.assist.BlaDeviceOwner
import com.caldevo.droidutil.AppCache
import com.caldevo.watchdog.UserManager
import com.caldevo.watchdog.base.mvi.BaseViewModel
import com.caldevo.watchdog.base.mvi.backGround
import com.caldevo.watchdog.base.ui.TipDialogState
import com.caldevo.watchdog.helper.RouterManager
import com.caldevo.watchdog.net.api.UserApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** Checks the six-digit guardian password; the right one, once confirmed, releases the device. */
class PrisonReleaseViewModel : BaseViewModel() {
    private val _uiState = MutableStateFlow("")
    val uiState: StateFlow<String> = _uiState
    /**
     * release is reached only through this dialog, so it needs a correct password and a
     * confirmation.
     */
    val tipDialog = TipDialogState { release() }

    fun onInputChanged(input: String) {
        // Non-digits are dropped and the rest cut to PWD_LENGTH, so "12a3456789" keeps "123456".
        val pwd = input.filter { it.isDigit() }.take(PWD_LENGTH)
        // A repeat of the same six digits is not checked again; a wrong check clears the field, so
        // retyping the same password counts as a change.
        val changed = pwd != _uiState.value
        _uiState.value = pwd
        if (changed && pwd.length == PWD_LENGTH) checkPassword(pwd)
    }

    private fun checkPassword(pwd: String) {
        // Time left in the lockout. With 90,000 ms left the toast shows 90,000 / 60,000 + 1 = 2
        // minutes, since integer division drops the rest.
        val wait = startForbiddenPWDTime + FORBIDDEN_MS - System.currentTimeMillis()
        if (wait > 0) {
            _uiState.value = ""
            toastState.show("错误次数过多，请 ${wait / 60_000 + 1} 分钟后再试")
            return
        }
        showLoading(true)
        backGround {
            doWork {
                if (UserApi.checkPassword(pwd)) {
                    tryPWDErrorCount = 0
                    tipDialog.visible.value = true
                } else {
                    _uiState.value = ""
                    // The count resets on reaching MAX_TRIES, so the fifth wrong check starts the
                    // lockout and a new run of five begins after it.
                    if (++tryPWDErrorCount >= MAX_TRIES) {
                        tryPWDErrorCount = 0
                        startForbiddenPWDTime = System.currentTimeMillis()
                    }
                    toastState.show("守护密码错误")
                }
            }
            catchError { handleException(it) }
            doFinally { showLoading(false) }
        }
    }

    /** Unbinds the device, forgets the login, gives up device ownership where held, and leaves. */
    private fun release() {
        showLoading(true)
        backGround {
            doWork {
                UserApi.releaseDevice()
                UserManager.clear()
                // clearDeviceOwnerApp may only be called by the device owner, hence the check.
                if (BlaDeviceOwner.isDeviceOwner()) {
                    val context = AppCache.getContext()
                    context.getSystemService(DevicePolicyManager::class.java)!!.clearDeviceOwnerApp(context.packageName)
                }
                // Navigation runs on the main thread and is reached only if every earlier release
                // step returned without throwing.
                withContext(Dispatchers.Main) { RouterManager.goBack() }
            }
            catchError { handleException(it) }
            doFinally { showLoading(false) }
        }
    }

    companion object {
        const val PWD_LENGTH = 6
        const val MAX_TRIES = 5
        const val FORBIDDEN_MS = 5 * 60_000L
    }
}

/*
 * Shows a screen where the user types a six-digit guardian password to release the device's
 * binding. The screen first shows an illustration and a prompt. Tapping the grey link below the
 * Cancel button switches to the password view. In that view, keystrokes go into an invisible
 * TextField whose value is PrisonReleaseViewModel's uiState. Each change is passed to
 * onInputChanged, and the row of six dots is redrawn from the length of uiState. The view model
 * also drives the loading dialog, the snackbar toasts, the on-resume hook and the confirmation
 * dialog drawn on top of the page.
 */
package com.caldevo.watchdog.ui.manager

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.caldevo.watchdog.R
import com.caldevo.watchdog.base.mvi.AttachLoadingDialog
import com.caldevo.watchdog.base.mvi.AttachToast
import com.caldevo.watchdog.base.mvi.attachOnResumeUIVersion
import com.caldevo.watchdog.base.ui.CommonTipDialog
import com.caldevo.watchdog.helper.RouterManager
import com.caldevo.watchdog.theme.ThemeDes

var startForbiddenPWDTime = 0L
var tryPWDErrorCount = 0

@Composable
fun PrisonReleasePage() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the entered
    // text and dialog states survive recomposition.
    val viewModel = viewModel<PrisonReleaseViewModel>()
    // Remembered so one host survives recompositions. AttachToast and the Scaffold's SnackbarHost
    // share it, which is why toasts appear inside this scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    viewModel.loadingDialog.AttachLoadingDialog()
    viewModel.toastState.AttachToast(snackbarHostState)
    viewModel.attachOnResumeUIVersion()
    // collectAsState recomposes the page on every emission, and this one value feeds both the
    // hidden field and the dot row.
    val uiState by viewModel.uiState.collectAsState()
    // Only ever set to true (by the link's click handler). Nothing on this page returns to the
    // intro view, and a plain remember does not keep the value across activity recreation.
    var showPWD by remember {
        mutableStateOf(false)
    }
    val focusRequester = remember { FocusRequester() }
    // 起点是 left top (0, 0)
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFFF5F7F9),
        contentColor = Color(0xFFF5F7F9)
    ) {
        // it 为 PaddingValues ，继承加入
        Box(
            Modifier
                .padding(it)
                .fillMaxSize(), contentAlignment = Alignment.TopStart
        ) {
            // The intro column and the password view are both centred, so the intro is removed
            // once the password view is requested.
            if (!showPWD) {
                Column(
                    Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painterResource(R.mipmap.ic_prison_release),
                        contentDescription = ""
                    )
                    Spacer(
                        modifier = Modifier.size(20.dp)
                    )
                    Text(
                        text = "解控磁贴",
                        style = TextStyle(
                            color = Color(0xFF3D3D3D),
                            fontSize = 30.sp,
                            fontWeight = FontWeight(500),
                        )
                    )
                    Spacer(
                        modifier = Modifier.size(20.dp)
                    )
                    Text(
                        text = "输入守护密码解除设备绑定，恢复设备权限", style = ThemeDes
                    )
                }
            }
            AnimatedVisibility(
                visible = showPWD,
                modifier = Modifier.align(Alignment.Center)
            ) {
                // 一旦 显示， 立即获取焦点
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) runs once each time this content enters composition,
                    // after the focusRequester modifier below is attached. The hidden field
                    // therefore receives typing without the user tapping it.
                    focusRequester.requestFocus()
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Drawn at alpha 0 under the dots, the field still takes focus and input. The
                    // visible UI is only the dot row. The field always shows whatever uiState
                    // holds, so any trimming or limiting of input happens inside onInputChanged.
                    TextField(
                        value = uiState,
                        onValueChange = {
                            viewModel.onInputChanged(it)
                        },
                        singleLine = true,
                        maxLines = 1,
                        modifier = Modifier
                            .alpha(0f) // 完全透明，但仍会处理输入
                            .focusRequester(focusRequester)
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A dot is filled when its position is within the entered length. For
                        // example, with a length of 2, indices 0 and 1 are filled and indices 2 to
                        // 5 are outlined. A length above 6 still draws exactly six filled dots.
                        repeat(6) { index ->
                            if (index + 1 <= uiState.length) {
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .background(Color(0xFF66C872), shape = RoundedCornerShape(12.dp))
                                )
                            } else {
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .background(Color.White, shape = RoundedCornerShape(12.dp))
                                        .border(1.dp, Color(0xFF66C872), shape = RoundedCornerShape(12.dp))
                                )
                            }
                        }
                    }
                }

            }
            Column(
                modifier = Modifier.align(Alignment.BottomCenter),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Bottom-aligned Cancel button. Its click leaves the page through
                // RouterManager.goBack without touching the view model.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .height(45.dp)
                        .width(200.dp)
                        .background(Color(0xFF66C872), shape = RoundedCornerShape(15.dp))
                        .clickable {
                            RouterManager.goBack()
                        },
                ) {
                    Text(
                        "取消", style = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                // 显示密码输入框
                Box(
                    modifier = Modifier
                        .padding(20.dp)
                        .clickable {
                            // Switches to the password view. The intro column is removed from
                            // composition, and the field requests focus as it appears.
                            showPWD = true
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "输入守护密码",
                        style = TextStyle(
                            color = Color(0xFF999999),
                            fontSize = 14.sp,
                            fontWeight = FontWeight(500),
                        )
                    )
                }
                // Keeps the link clear of the bottom edge of the Scaffold content.
                Spacer(modifier = Modifier.size(34.dp))
            }
        }
    }
    // Placed outside the Scaffold so the dialog draws over the whole page. Whether it shows is
    // driven by viewModel.tipDialog, not by any state in this composable.
    CommonTipDialog(
        "提示",
        "解控后系统将解除设备绑定，放开设备限制，请确认是否解控设备？",
        viewModel.tipDialog,
        true,
    )
}

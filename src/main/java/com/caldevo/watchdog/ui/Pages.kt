/*
 * Compose screens for conventions, category limits and delayed approvals, each built the same way.
 * Each page gets its view model, collects its uiState StateFlow into a state value so every new
 * state redraws it, and puts its rows inside PageFrame. PageFrame ties the view model's loading
 * dialog and toasts to the screen and lays everything out in one padded, scrolling column under a
 * bold title. Taps only call view model methods such as refresh, loadMore or changeClassify, and
 * the pages keep no state of their own.
 */
package com.caldevo.watchdog.ui

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldevo.watchdog.base.mvi.AttachLoadingDialog
import com.caldevo.watchdog.base.mvi.AttachToast
import com.caldevo.watchdog.base.mvi.BaseViewModel
import com.caldevo.watchdog.theme.ThemeDes
import com.caldevo.watchdog.ui.convention.ConventionViewModel
import com.caldevo.watchdog.ui.manager.time.classify.ClassifyLimitViewModel
import com.caldevo.watchdog.ui.manager.time.delayedapproval.DelayedApprovalViewModel

/** A titled, scrolling page with its view model's loading dialog and toasts. */
@Composable
fun PageFrame(viewModel: BaseViewModel, title: String, content: @Composable ColumnScope.() -> Unit) {
    // Remembered so the same instance outlives recompositions; the toast attachment and the
    // Scaffold's SnackbarHost must share it for toasts to appear.
    val snackbarHostState = remember { SnackbarHostState() }
    // Both attachments come before the Scaffold, so each page built on PageFrame shows its view
    // model's loading dialog and toasts without wiring them itself.
    viewModel.loadingDialog.AttachLoadingDialog()
    viewModel.toastState.AttachToast(snackbarHostState)
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) {
        // The Scaffold's inner padding comes first so content clears its slots, then a 16 dp
        // margin; verticalScroll makes the whole column, title included, scroll as one and lays
        // out every row at once.
        Column(Modifier.padding(it).padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Padding is applied after clickable, so the added vertical space is part of the tap target.
 */
@Composable
fun ActionText(text: String, onClick: () -> Unit) {
    Text(text, Modifier.clickable(onClick = onClick).padding(vertical = 10.dp), color = Color(0xFF2E8B3A))
}

@Composable
fun ConventionPage() {
    val viewModel = viewModel<ConventionViewModel>()
    val state by viewModel.uiState.collectAsState()
    PageFrame(viewModel, "约定") {
        ActionText("刷新") { viewModel.refresh(true) }
        Text("热门约定", style = ThemeDes)
        // Both lists come from the same state value, so the top items and the to-do items always
        // render from one snapshot.
        state.data.topUIState.forEach { Text(it.title) }
        Text("待完成", style = ThemeDes)
        state.data.listUIState.forEach { Text(it.title) }
        if (state.hasMore) ActionText("加载更多") { viewModel.loadMore() }
    }
}

@Composable
fun ClassifyLimitPage() {
    val viewModel = viewModel<ClassifyLimitViewModel>()
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // getCategoryTitle gives null for an id the platform has no title for, and such ids fall back
    // to a fixed label.
    fun title(id: Int) = ApplicationInfo.getCategoryTitle(context, id)?.toString() ?: "其他"
    PageFrame(viewModel, "分类限额") {
        ActionText("刷新") { viewModel.refresh() }
        // The tabs are the keys of top5Apps plus the selected id, so the selection shows even with
        // no top apps; the set union drops it when it is already a key, and sorted keeps the order
        // stable. The selected tab is bracketed.
        Row {
            (state.top5Apps.apps.keys + state.classifyId).sorted().forEach { id ->
                ActionText(if (id == state.classifyId) "[${title(id)}] " else "${title(id)} ") { viewModel.changeClassify(id) }
            }
        }
        // A missing map entry for the selected id shows as no limit rather than a number of
        // minutes.
        Text("每日限额：" + (state.limit.minutes[state.classifyId]?.let { "$it 分钟" } ?: "不限"))
        // usedTime is divided by 60_000 with integer division, so 125_000 shows as 2 minutes.
        state.top5Apps.apps[state.classifyId].orEmpty().forEach { Text("${it.appName}  ${it.usedTime / 60_000} 分钟") }
        Text("使用记录", style = ThemeDes)
        state.usageState.list.forEach { Text("${it.appName}  ${it.usedTime / 60_000} 分钟") }
        // recordState.hasMore is set when the last page held at least PAGE_SIZE records.
        if (state.usageState.recordState.hasMore) ActionText("加载更多") { viewModel.loadMore() }
    }
}

@Composable
fun DelayedApprovalPage() {
    val viewModel = viewModel<DelayedApprovalViewModel>()
    val state by viewModel.uiState.collectAsState()
    PageFrame(viewModel, "延时审批") {
        ActionText("刷新") { viewModel.refresh(true) }
        Text("待审批", style = ThemeDes)
        state.data.pending.list.forEach { Text("申请延长 ${it.minutes} 分钟") }
        Text("已处理", style = ThemeDes)
        // approved is compared with true, so both false and null render as refused.
        state.data.done.list.forEach { Text("延长 ${it.minutes} 分钟：${if (it.approved == true) "已同意" else "已拒绝"}") }
        if (state.hasMore) ActionText("加载更多") { viewModel.loadMore() }
    }
}

/*
 * Hosts a Compose screen whose page is chosen by the top entry of RouterManager.stack. Home is
 * shown when the stack is empty or holds an unknown route. Home lists ROUTES and pushes a route on
 * tap, and system back pops one route while any is open.
 */
package com.caldevo.watchdog

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.caldevo.watchdog.helper.RouterManager
import com.caldevo.watchdog.ui.ActionText
import com.caldevo.watchdog.ui.ClassifyLimitPage
import com.caldevo.watchdog.ui.ConventionPage
import com.caldevo.watchdog.ui.DelayedApprovalPage
import com.caldevo.watchdog.ui.manager.PrisonReleasePage

/** Home lists the screens; RouterManager's top route is the one shown. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stack lives in a process-wide object, so without this a re-created activity would
        // reopen on the last page left.
        RouterManager.stack.clear()
        setContent {
            MaterialTheme {
                Surface {
                    // With an empty stack the handler is off, so back finishes the activity as
                    // usual.
                    BackHandler(RouterManager.stack.isNotEmpty()) { RouterManager.goBack() }
                    // Reading the state list here makes the page recompose whenever a route is
                    // pushed or popped.
                    when (RouterManager.stack.lastOrNull()) {
                        "permission" -> PermisModePage()
                        "release" -> PrisonReleasePage()
                        "convention" -> ConventionPage()
                        "classify" -> ClassifyLimitPage()
                        "approval" -> DelayedApprovalPage()
                        else -> Home()
                    }
                }
            }
        }
    }

    @Composable
    private fun Home() {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.app_name), fontSize = 22.sp)
            ActionText("绑定设备") { BindDevEditDialog().show(supportFragmentManager, "bind") }
            ROUTES.forEach { (route, title) -> ActionText(title) { RouterManager.go(route) } }
        }
    }

    companion object {
        /**
         * Each pair is a route key and its title. A key must match a when branch above, or its tap
         * lands on Home.
         */
        val ROUTES = listOf(
            "permission" to "权限设置",
            "convention" to "约定",
            "classify" to "分类限额",
            "approval" to "延时审批",
            "release" to "解控设备",
        )
    }
}

/*
 * Helpers shared by the Robolectric tests. They start the local HTTP server and aim Http.BASE_URL
 * at it, bind a device through UserApi, and pump the main looper until a condition holds. They
 * also read Compose semantics straight from the view tree, with no compose test rule. composeRoot
 * finds the RootForTest under a window's decor view, nodes flattens its unmerged semantics tree,
 * and texts and click work on that list.
 */
package com.caldevo.watchdog

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.caldevo.watchdog.entity.DInfo
import com.caldevo.watchdog.entity.req.BindingDeviceReq
import com.caldevo.watchdog.net.Http
import com.caldevo.watchdog.net.api.UserApi
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.StubServer

/** Starts the stand-in and points the app at it. */
fun startStub(): StubServer = StubServer().also { Http.BASE_URL = it.url }

/** Replaces one route of the stand-in with an HTTP 500. */
fun StubServer.breakRoute(path: String) {
    // The old context is removed first because HttpServer.createContext throws if a context is
    // already registered for the path.
    server.removeContext(path)
    // The declared length 4 matches the byte count of "down".
    server.createContext(path) { ex -> ex.sendResponseHeaders(500, 4); ex.responseBody.use { it.write("down".toByteArray()) } }
}

/**
 * runBlocking holds the caller until the bind call returns and its response is saved in
 * UserManager.
 */
fun bindDevice(code: String = "24680") = runBlocking { UserManager.saveLoginResp(UserApi.bindingDevice(BindingDeviceReq(DInfo(), code))) }

/** Runs the main looper until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    // At most 1000 rounds, so the sleeps alone give at least 10 s of wall time before the timeout.
    // The sleep lets work on other threads, such as HTTP calls, finish between looper runs.
    repeat(1000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * This is a depth-first search. It returns the view itself if it is a RootForTest, otherwise the
 * first root found among its children in order, and null for a leaf view that is not one.
 */
fun composeRoot(v: View): RootForTest? =
    v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

fun RootForTest.nodes(): List<SemanticsNode> {
    // Each parent comes before its children in the list, so a node that lies inside another one
    // always comes after it.
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    return all(semanticsOwner.unmergedRootSemanticsNode)
}

fun RootForTest.texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

/** Clicks the innermost clickable node that shows [text]. */
fun RootForTest.click(text: String) {
    fun shows(n: SemanticsNode): Boolean = n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || n.children.any { shows(it) }
    // An ancestor whose subtree shows the text also matches, so last picks the innermost match;
    // idling the looper afterwards lets the click's effects run.
    nodes().last { SemanticsActions.OnClick in it.config && shows(it) }.config[SemanticsActions.OnClick].action!!()
    ShadowLooper.idleMainLooper()
}

/*
 * Robolectric tests for the password release page. Before each test they zero the top-level
 * counters tryPWDErrorCount and startForbiddenPWDTime, bind a device against the server from
 * startStub, start MainActivity and click two labelled nodes to reach the password field. Text
 * goes in through the field's SetText semantics action and is read back from EditableText, so the
 * tests see what the page kept after its own filtering. One test covers digit filtering, a failed
 * check and the confirm dialog, which ends with no server sessions, an empty RouterManager stack
 * and no current kids. The other covers the lock after five failed checks and its end once
 * startForbiddenPWDTime is moved back.
 */
package com.caldevo.watchdog

import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.caldevo.watchdog.helper.RouterManager
import com.caldevo.watchdog.ui.manager.PrisonReleaseViewModel
import com.caldevo.watchdog.ui.manager.startForbiddenPWDTime
import com.caldevo.watchdog.ui.manager.tryPWDErrorCount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrisonReleaseTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server and
     * request log; startStub also points Http.BASE_URL at that server.
     */
    private val stub = startStub()
    private lateinit var root: RootForTest

    @Before
    fun openPage() {
        // These are top-level vars that outlive a test instance, so they are reset here to keep a
        // count or lock from an earlier test out of the next one.
        tryPWDErrorCount = 0
        startForbiddenPWDTime = 0
        bindDevice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root = composeRoot(activity.window.decorView)!!
        root.click("解控设备")
        root.click("输入守护密码")
    }

    /**
     * The password field is the first node that accepts SetText; first throws if the page has
     * none.
     */
    private fun field() = root.nodes().first { SemanticsActions.SetText in it.config }

    private fun type(text: String) {
        field().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        // A condition that is already true still idles the main looper once for 50 ms, so the new
        // text is applied before input() reads it.
        waitUntil { true }
    }

    private fun input() = field().config.getOrNull(SemanticsProperties.EditableText)?.text

    @Test
    fun theRightPasswordReleasesTheDevice() {
        type("1a35")
        // Non-digits are dropped: "1a35" leaves "135".
        assertEquals("135", input())
        type("135791")
        waitUntil { "守护密码错误" in root.texts() }
        // A failed check clears the field and adds one to the error count.
        assertEquals("", input())
        assertEquals(1, tryPWDErrorCount)

        type("135790")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = composeRoot(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertTrue("解控后系统将解除设备绑定，放开设备限制，请确认是否解控设备？" in dialog.texts())
        dialog.click("确定")
        // In StubServer only /user/release removes a session, so an empty map shows the release
        // call reached the server.
        waitUntil { stub.sessions.isEmpty() && RouterManager.stack.isEmpty() }
        assertNull(UserManager.currentKids())
    }

    @Test
    fun fiveWrongTriesLockTheCheck() {
        // tries runs from 0 to 4, so the texts are "000000" to "000004", and each round waits for
        // tries + 1 checkPwd requests and a cleared field.
        repeat(5) { tries ->
            // A new text each time: the field drops a text equal to the last one it reported
            type("00000$tries")
            waitUntil { stub.log.count { it == "/user/checkPwd" } == tries + 1 && input() == "" }
        }
        assertTrue(startForbiddenPWDTime > 0)
        // While locked, even the right password is cleared without a request, so the count stays
        // at 5.
        type("135790")
        assertEquals("", input())
        assertEquals(5, stub.log.count { it == "/user/checkPwd" })
        // Moving the start back by FORBIDDEN_MS ends the lock without waiting in real time.
        startForbiddenPWDTime = System.currentTimeMillis() - PrisonReleaseViewModel.FORBIDDEN_MS
        // "13579" goes between the two "135790" entries because the field drops a text equal to
        // the last one. The test expects it to send no check, so the sixth request comes from
        // "135790".
        type("13579")
        type("135790")
        waitUntil { stub.log.count { it == "/user/checkPwd" } == 6 }
    }
}

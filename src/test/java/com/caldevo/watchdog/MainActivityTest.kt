/*
 * Checks that the home screen lists the bind entry and every route title. Also checks that
 * Http.fetchAppKey returns the key from a good answer and throws HttpBzError both for a bad HTTP
 * status and for an error code inside a 200 body.
 */
package com.caldevo.watchdog

import com.caldevo.watchdog.net.Http
import com.caldevo.watchdog.net.HttpBzError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun homeListsEveryScreen() {
        startStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = composeRoot(activity.window.decorView)!!
        waitUntil { root.texts().isNotEmpty() }
        println("home screen: " + root.texts())
        assertTrue(root.texts().containsAll(listOf("绑定设备") + MainActivity.ROUTES.map { it.second }))
    }

    @Test
    fun fetchAppKeyReadsTheStandInAndThrowsItsErrors() {
        val stub = startStub()
        assertEquals("wd-key-7f3a9c21", runBlocking { Http.fetchAppKey() })
        var status = 503
        var body = "maintenance"
        stub.server.removeContext("/app/key")
        // The handler reads status and body at call time, so changing the two vars between calls
        // changes the answer.
        stub.server.createContext("/app/key") { ex ->
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        val statusError = assertThrows(HttpBzError::class.java) { runBlocking { Http.fetchAppKey() } }
        // A non-200 status becomes an HttpBzError with the status as code and the raw body as
        // message.
        assertEquals(503 to "maintenance", statusError.code to statusError.msg)
        status = 200
        body = """{"code":403,"msg":"key revoked"}"""
        val bodyError = assertThrows(HttpBzError::class.java) { runBlocking { Http.fetchAppKey() } }
        assertEquals(403 to "key revoked", bodyError.code to bodyError.msg)
    }
}

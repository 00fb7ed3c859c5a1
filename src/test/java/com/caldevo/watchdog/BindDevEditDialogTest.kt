/*
 * Drives the bind dialog from the home screen against a local server. A three-digit code fills
 * three of the five boxes and sends nothing. A wrong five-digit code shows a toast, keeps the
 * dialog open and binds no kid. The right code closes the dialog, binds kid 11 with a session
 * token the server knows, and later API calls work.
 */
package com.caldevo.watchdog

import com.caldevo.watchdog.net.api.ConventionApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BindDevEditDialogTest {
    @Test
    fun bindsTheDeviceWithTheSmsCode() {
        val stub = startStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        composeRoot(activity.window.decorView)!!.click("绑定设备")
        activity.supportFragmentManager.executePendingTransactions()
        val dialog = activity.supportFragmentManager.findFragmentByTag("bind") as BindDevEditDialog
        val binding = dialog.binding
        val boxes = listOf(binding.tvCodeEdit1, binding.tvCodeEdit2, binding.tvCodeEdit3, binding.tvCodeEdit4, binding.tvCodeEdit5)

        binding.etCode.setText("975")
        assertEquals(listOf("9", "7", "5", "", ""), boxes.map { it.text.toString() })
        assertEquals(listOf(true, true, true, false, false), boxes.map { it.isSelected })
        binding.btnCode.performClick()
        ShadowLooper.idleMainLooper()
        // An incomplete code must not reach the server, so its request log stays empty.
        assertTrue(stub.log.isEmpty())

        binding.etCode.setText("00000")
        binding.btnCode.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isAdded)
        assertNull(UserManager.currentKids())

        binding.etCode.setText("24680")
        binding.btnCode.performClick()
        waitUntil { !dialog.isAdded }
        // Binding must have stored kid 11 in UserManager.
        assertEquals(11, UserManager.currentKids()!!.id)
        assertTrue(UserManager.token in stub.sessions)
        assertEquals(10, runBlocking { ConventionApi.getTodoList(11, 1, -1) }.size)
        assertFalse(stub.log.isEmpty())
    }
}

/*
 * Tests ClassifyLimitViewModel against a local server and Robolectric's package and usage-stats
 * shadows. useApp installs a package with a category and records its foreground time, from which
 * the model ranks at most five apps per category. The tests cover the top-five ranking, record
 * paging and category switching. They also check that a slow answer for an earlier category does
 * not overwrite a later one, and that a failing limit call falls back to the default limit with
 * the error shown as a toast.
 */
package com.caldevo.watchdog

import android.app.usage.UsageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.caldevo.droidutil.AppCache
import com.caldevo.watchdog.helper_func.LimitManager
import com.caldevo.watchdog.ui.manager.time.classify.ClassifyLimitViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ClassifyLimitViewModelTest {
    private val stub = startStub()

    /**
     * Each call installs one package with the given category and adds one usage entry inside the
     * last hour, with minutes of foreground time.
     */
    private fun useApp(packageName: String, category: Int, minutes: Long) {
        val context = AppCache.getContext()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.category = category }
        })
        val now = System.currentTimeMillis()
        shadowOf(context.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName(packageName).setTotalTimeInForeground(minutes * 60_000)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now - 60_000).build())
    }

    @Test
    fun topFivePerCategoryAndRecordPages() {
        bindDevice()
        (1..7L).forEach { useApp("com.video.$it", ApplicationInfo.CATEGORY_VIDEO, 10 * it) }
        useApp("com.game.a", ApplicationInfo.CATEGORY_GAME, 5)
        useApp("com.game.b", ApplicationInfo.CATEGORY_GAME, 50)
        val model = ClassifyLimitViewModel()
        // Record page 1 marks the first load as done.
        waitUntil { model.uiState.value.usageState.recordState.page == 1 }
        val state = model.uiState.value
        assertEquals((7 downTo 3).map { "com.video.$it" }, state.top5Apps.apps[ApplicationInfo.CATEGORY_VIDEO]!!.map { it.packageName })
        assertEquals(listOf("com.game.b", "com.game.a"), state.top5Apps.apps[ApplicationInfo.CATEGORY_GAME]!!.map { it.packageName })
        assertEquals(11, state.limit.kidsId)
        assertTrue(state.limit.minutes.isNotEmpty())
        // A full first page of PAGE_SIZE records.
        assertEquals(10, state.usageState.list.size)

        model.loadMore()
        waitUntil { model.uiState.value.usageState.recordState.page == 2 }
        // Page 2 added two records, 12 in all, fewer than PAGE_SIZE on that page.
        assertEquals(12, model.uiState.value.usageState.list.size)
        // Category 2 is ApplicationInfo.CATEGORY_VIDEO, the id the model starts on.
        assertTrue("/usage/records?kidsId=11&classifyId=2&page=2" in stub.log)

        model.changeClassify(ApplicationInfo.CATEGORY_GAME)
        waitUntil { model.uiState.value.usageState.recordState.page == 1 }
        assertEquals(listOf("com.game.a", "com.game.b"), model.uiState.value.usageState.list.map { it.packageName })
    }

    @Test
    fun aSlowerEarlierCategoryDoesNotReplaceTheLaterOne() {
        bindDevice()
        val model = ClassifyLimitViewModel()
        waitUntil { model.uiState.value.usageState.recordState.page == 1 }
        // The records route is swapped for one that answers on its own thread and delays game
        // requests by 500 ms, so the game answer arrives after the video one though it was asked
        // first.
        stub.server.removeContext("/usage/records")
        stub.server.createContext("/usage/records") { ex ->
            val game = "classifyId=${ApplicationInfo.CATEGORY_GAME}&" in ex.requestURI.query
            thread {
                if (game) Thread.sleep(500)
                val body = """{"code":200,"msg":"","data":[{"packageName":"${if (game) "game" else "video"}"}]}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        }
        model.changeClassify(ApplicationInfo.CATEGORY_GAME)
        model.changeClassify(ApplicationInfo.CATEGORY_VIDEO)
        fun shown() = model.uiState.value.usageState.list.map { it.packageName }
        waitUntil { shown() == listOf("video") }
        // Waiting past the 500 ms delay lets the late game answer land; the list must still show
        // video.
        Thread.sleep(700)
        waitUntil { true }
        assertEquals(listOf("video"), shown())
    }

    @Test
    fun aFailingLimitCallFallsBackToTheDefault() {
        bindDevice()
        stub.breakRoute("/limit")
        val model = ClassifyLimitViewModel()
        waitUntil { model.uiState.value.usageState.recordState.page == 1 }
        model.refresh()
        waitUntil { model.uiState.value.limit == LimitManager.defaultLimit() }
        assertEquals("down", model.toastState.messages.tryReceive().getOrNull())
    }
}

/*
 * Tests DelayedApprovalViewModel against a local server. The pending and done lists load together,
 * load more asks for the done list's page 2 by its last id, and refresh(false) goes back to the
 * first page. A broken pending route leaves the done list filled.
 */
package com.caldevo.watchdog

import com.caldevo.watchdog.ui.manager.time.delayedapproval.DelayedApprovalViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DelayedApprovalViewModelTest {
    private val stub = startStub()

    @Test
    fun pendingAndDonePagesLoadMoreAndRefresh() {
        bindDevice()
        val model = DelayedApprovalViewModel()
        fun done() = model.uiState.value.data.done.list.map { it.id }
        waitUntil { !model.uiState.value.refreshing }
        assertEquals(listOf(1L, 2L), model.uiState.value.data.pending.list.map { it.id })
        assertEquals((3L..12L).toList(), done())
        assertTrue(model.uiState.value.hasMore)

        model.loadMore()
        waitUntil { !model.uiState.value.loadingMore }
        // Done ids 3 to 12 fill page 1, so page 2 is keyed 12 and adds 13 to 15; three is fewer
        // than ten, so hasMore turns false.
        assertEquals((3L..15L).toList(), done())
        assertFalse(model.uiState.value.hasMore)
        assertTrue("/approval/done?kidsId=11&page=2&key=12" in stub.log)

        model.refresh(false)
        waitUntil { !model.uiState.value.refreshing }
        assertEquals((3L..12L).toList(), done())
    }

    @Test
    fun aFailingRequestLeavesTheOtherListFilled() {
        bindDevice()
        stub.breakRoute("/approval/pending")
        val model = DelayedApprovalViewModel()
        waitUntil { !model.uiState.value.refreshing }
        assertTrue(model.uiState.value.data.pending.list.isEmpty())
        assertEquals(10, model.uiState.value.data.done.list.size)
    }
}

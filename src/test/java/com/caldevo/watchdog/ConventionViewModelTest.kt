/*
 * Tests ConventionViewModel against a local server. Opening loads ten to-do items and five top
 * items; load more asks for page 2 with the last item's key and appends the last three. An edit
 * event reloads from the first page, and a failing top list shows its error while the to-do list
 * still fills.
 */
package com.caldevo.watchdog

import com.caldevo.watchdog.ui.convention.ConventionViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConventionViewModelTest {
    private val stub = startStub()

    @Test
    fun opensPageOneAndTheTopFiveThenLoadsMoreByTheLastKey() {
        bindDevice()
        val model = ConventionViewModel()
        waitUntil { !model.uiState.value.refreshing }
        val opened = model.uiState.value
        assertEquals(10, opened.data.listUIState.size)
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), opened.data.topUIState.map { it.conventionId() })
        assertTrue(opened.hasMore)

        model.loadMore()
        waitUntil { !model.uiState.value.loadingMore }
        // Page 1 ends at id 12, which becomes the key for page 2; its three items are fewer than
        // ten, so hasMore turns false.
        assertEquals(listOf(13L, 14L, 15L), model.uiState.value.data.listUIState.drop(10).map { it.conventionId() })
        assertFalse(model.uiState.value.hasMore)
        assertTrue("/convention/todo?kidsId=11&page=2&key=12" in stub.log)

        assertTrue(model.onEvent("edit", "key_convent_edit", "13"))
        waitUntil { !model.uiState.value.refreshing }
        assertEquals(10, model.uiState.value.data.listUIState.size)
    }

    @Test
    fun aFailingListShowsItsErrorAndLeavesTheOtherFilled() {
        bindDevice()
        stub.breakRoute("/convention/list")
        val model = ConventionViewModel()
        waitUntil { !model.uiState.value.refreshing }
        assertEquals(10, model.uiState.value.data.listUIState.size)
        assertTrue(model.uiState.value.data.topUIState.isEmpty())
        assertEquals("down", model.toastState.messages.tryReceive().getOrNull())
    }
}

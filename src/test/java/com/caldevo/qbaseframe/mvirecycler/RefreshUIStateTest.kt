/*
 * Tests RefreshUIState with the refresh and refreshList helpers on a MutableStateFlow. A
 * non-replacing list load appends and sends one ItemInsert effect, while a replacing load sends
 * none. A failing refresh keeps the old data, ends Idle holding the error and rethrows it.
 * isExpired and hasNetworkError answer true only for an Idle state.
 */
package com.caldevo.qbaseframe.mvirecycler

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class RefreshUIStateTest {
    @Test
    fun readmeExample() {
        val state = MutableStateFlow(RefreshUIState<List<String>>(data = emptyList()))
        val effects = Channel<RecyclerItemEffect<String>>(Channel.UNLIMITED)
        runBlocking {
            state.refresh { mutableListOf("a", "b") }
            refreshList(false, state, effects) { listOf("c") }
            assertEquals(listOf("a", "b", "c"), state.value.data)
            // Here 2 matches the old list size and 1 the number of appended items.
            assertEquals(RecyclerItemEffect.ItemInsert(2, 1, listOf("c")), effects.receive())
        }
        // Read after runBlocking returns, so every load has finished.
        assertTrue(state.value.loadingState.isIdle())
    }

    @Test
    fun failuresEndIdleWithTheErrorAndAreRethrown() {
        val state = MutableStateFlow(RefreshUIState(data = "old"))
        val error = IOException("offline")
        assertSame(error, assertThrows(IOException::class.java) { runBlocking { state.refresh { throw error } } })
        assertEquals("old", state.value.data)
        // The cast requires the state to be Idle, not a loading state, after a failure.
        assertSame(error, (state.value.loadingState as LoadingState.Idle).error)
        assertTrue(state.value.loadingState.hasNetworkError())
    }

    @Test
    fun refreshListReplacesWithoutAnEffect() {
        val state = MutableStateFlow(RefreshUIState<List<Int>>(data = mutableListOf(1, 2)))
        val effects = Channel<RecyclerItemEffect<Int>>(Channel.UNLIMITED)
        runBlocking { refreshList(true, state, effects) { listOf(7) } }
        assertEquals(listOf(7), state.value.data)
        assertTrue(effects.isEmpty)
    }

    @Test
    fun expiryAndNetworkErrorReadOnlyTheIdleState() {
        val now = System.currentTimeMillis()
        // 31 seconds since the last update is past a limit of 30; a refreshing state never counts
        // as expired.
        assertTrue(LoadingState.Idle(lastUpdateTime = now - 31_000).isExpired(30))
        assertFalse(LoadingState.Idle(lastUpdateTime = now).isExpired(30))
        assertFalse(LoadingState.Refreshing.isExpired(30))
        // An IllegalStateException is not a network error, while the IOException in the test above
        // is.
        assertFalse(LoadingState.Idle(error = IllegalStateException()).hasNetworkError())
        assertFalse(LoadingState.Loading.hasNetworkError())
    }
}

package com.caldevo.watchdog.base.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** A work block with its error and finally blocks; the work's own async children are awaited. */
class CoroutineScopeWrap {
    private var work: suspend CoroutineScope.() -> Unit = {}
    private var error: (Throwable) -> Unit = { it.printStackTrace() }
    private var finally: () -> Unit = {}

    fun doWork(block: suspend CoroutineScope.() -> Unit) {
        work = block
    }

    fun catchError(block: (Throwable) -> Unit) {
        error = block
    }

    fun doFinally(block: () -> Unit) {
        finally = block
    }

    suspend fun run() {
        try {
            coroutineScope { work() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error(e)
        } finally {
            finally()
        }
    }
}

/** One background thread at a time, so the blocks' read-and-replace state updates do not race. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private val background = Dispatchers.IO.limitedParallelism(1)

fun CoroutineScope.backGround(block: CoroutineScopeWrap.() -> Unit): Job {
    val wrap = CoroutineScopeWrap().apply(block)
    return launch(background) { wrap.run() }
}

fun ViewModel.backGround(block: CoroutineScopeWrap.() -> Unit): Job = viewModelScope.backGround(block)

/** Runs the wrapped blocks in a new child of this running coroutine. */
fun CoroutineScope.launchWrapped(block: CoroutineScopeWrap.() -> Unit): Job {
    val wrap = CoroutineScopeWrap().apply(block)
    return launch { wrap.run() }
}

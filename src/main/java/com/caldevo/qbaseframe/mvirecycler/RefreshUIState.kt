/*
 * Wraps a suspend loader so that a RefreshUIState held in a MutableStateFlow moves through a
 * loading phase and back to Idle, carrying either the new data or the caught exception.
 * Pull-to-refresh swaps in the whole result, while load-more appends to the current list in place
 * and sends an ItemInsert effect with the insert position. Every loader rethrows after recording
 * the error, so callers still see the failure. Small LoadingState helpers read the Idle state's
 * error and timestamp.
 */
package com.caldevo.qbaseframe.mvirecycler

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

//--------------------------------------------------------------------------------------------------
// 扩展函数 - 便捷操作
//--------------------------------------------------------------------------------------------------

/**
 * 空闲且列表为空时执行 block
 */
inline fun <T> RefreshUIState<List<T>>.onEmptyList(block: () -> Unit) {
    // Runs block only when the state is Idle and the list is empty, so nothing fires while a load
    // is in progress.
    if (loadingState.isIdle() && data.isEmpty()) {
        block()
    }
}

/**
 * 空闲且 ListData 的列表为空时执行 block
 */
inline fun <T, R : ListData<T>> RefreshUIState<R>.onEmptyListData(block: () -> Unit) {
    if (loadingState.isIdle() && data.items.isEmpty()) {
        block()
    }
}

/**
 * Idle 状态下读取错误，始终返回 false
 */
fun LoadingState.clearError(): Boolean = when (this) {
    is LoadingState.Idle -> {
        // Reads error only when the state is Idle, and the result is always false either way.
        error
        false
    }
    else -> false
}

/**
 * 检查是否空闲状态
 */
fun LoadingState.isIdle(): Boolean = this is LoadingState.Idle

/**
 * 检查是否超时
 */
fun LoadingState.isExpired(seconds: Long): Boolean {
    // Because clearError always returns false, this is true only when the state is Idle and more
    // than seconds*1000 ms have passed since lastUpdateTime. For example, 30 seconds means 30000
    // ms. The cast runs only after isIdle() passes.
    return this.clearError() || (isIdle() && System.currentTimeMillis() - (this as LoadingState.Idle).lastUpdateTime > seconds * 1000)
}

/**
 * 检查是否有网络错误
 */
fun LoadingState.hasNetworkError(): Boolean {
    return when (this) {
        is LoadingState.Idle -> error?.isNetworkError() == true
        else -> false
    }
}

/**
 * 检查错误类型
 */
fun Throwable.isNetworkError(): Boolean {
    // UnknownHostException and SocketTimeoutException both extend IOException, so any IOException
    // returns true.
    return this is UnknownHostException ||
            this is SocketTimeoutException ||
            this is IOException
}


//下拉刷新:
suspend fun <T> MutableStateFlow<RefreshUIState<T>>.refresh(
    block: suspend () -> T
) {
    try {
        value = value.copy(loadingState = LoadingState.Refreshing)
        val data = block()
        // The positional copy sets the state back to Idle and stores the result in a single
        // assignment.
        value = value.copy(LoadingState.Idle(), data)
    } catch (e: Exception) {
        value = value.copy(loadingState = LoadingState.Idle(error = e))
        // Rethrown after the Idle(error) state is published, so collectors and the caller both
        // learn of the failure.
        throw e
    }
}

suspend fun <T> refreshList(
    isRefresh: Boolean,
    flow: MutableStateFlow<RefreshUIState<List<T>>>,
    effectFlow: Channel<RecyclerItemEffect<T>>,
    block: suspend (isRefresh: Boolean) -> List<T>
) {
    try {
        flow.value = flow.value.copy(
            loadingState = if (isRefresh) LoadingState.Refreshing else LoadingState.Loading
        )
        val list = block.invoke(isRefresh)
        if(isRefresh){
            //下拉刷新不需要通知，全量刷新
            flow.value = flow.value.copy(LoadingState.Idle(), list)
        }else{
            //上拉加载，需要通知
            val start = flow.value.data.size
            val count = list.size
            (flow.value.data as MutableList<T>).addAll(list)
            // May suspend until the channel accepts the effect, so the state stays in Loading
            // until then.
            effectFlow.send(RecyclerItemEffect.ItemInsert(start, count, list))
            flow.value = flow.value.copy(loadingState = LoadingState.Idle())
        }
    } catch (e: Exception) {
        flow.value = flow.value.copy(loadingState = LoadingState.Idle(error = e))
        throw e
    }
}


suspend fun <T,R> refreshWithListAdapter(
    isRefresh: Boolean,
    flow: MutableStateFlow<RefreshUIState<R>>,
    effectFlow: Channel<RecyclerItemEffect<T>>,
    adapter: ListAdapter<T>,
    block: suspend (isRefresh: Boolean) -> List<T>
) {
    try {
        flow.value = flow.value.copy(
            loadingState = if (isRefresh) LoadingState.Refreshing else LoadingState.Loading
        )
        val list = block.invoke(isRefresh)
        if(isRefresh){
            //下拉刷新不需要通知，全量刷新
            val data = flow.value.data
            // The adapter holds the rows, so the flow's data is kept unchanged and only the state
            // goes back to Idle.
            adapter.replaceItems(list)
            flow.value = flow.value.copy(LoadingState.Idle(), data)
        }else{
            //上拉加载，局部刷新
            val start = adapter.getItems().size
            val count = list.size
            // Appends to the list the adapter hands out, using the adapter's size from before the
            // append as the start.
            adapter.getItems().addAll(list)
            effectFlow.send(RecyclerItemEffect.ItemInsert(start, count, list))
            flow.value = flow.value.copy(loadingState = LoadingState.Idle())
        }
    } catch (e: Exception) {
        flow.value = flow.value.copy(loadingState = LoadingState.Idle(error = e))
        throw e
    }
}

suspend fun <T,R : ListData<T>> refreshWithListData(
    isRefresh: Boolean,
    flow: MutableStateFlow<RefreshUIState<R>>,
    effectFlow: Channel<RecyclerItemEffect<T>>,
    block: suspend (isRefresh: Boolean) -> List<T>
) {
    try {
        flow.value = flow.value.copy(
            loadingState = if (isRefresh) LoadingState.Refreshing else LoadingState.Loading
        )
        val list = block.invoke(isRefresh)
        if(isRefresh){
            //下拉刷新不需要通知，全量刷新
            val data = flow.value.data
            // replaceItems swaps the list contents in place, and the same data object is then
            // stored again with an Idle state.
            data.replaceItems(list)
            flow.value = flow.value.copy(LoadingState.Idle(), data)
        }else{
            //上拉加载，局部刷新
            val data = flow.value.data
            val start = flow.value.data.items.size
            val count = list.size
            data.items.addAll(list)
            effectFlow.send(RecyclerItemEffect.ItemInsert(start, count, list))
            flow.value = flow.value.copy(loadingState = LoadingState.Idle())
        }
    } catch (e: Exception) {
        flow.value = flow.value.copy(loadingState = LoadingState.Idle(error = e))
        throw e
    }
}

package com.caldevo.qbaseframe.mvirecycler

/** A screen's [data] and where its loading stands. */
data class RefreshUIState<T>(val loadingState: LoadingState = LoadingState.Idle(), val data: T)

sealed class LoadingState {
    /** Not loading; [error] is the last load's failure, [lastUpdateTime] when it ended. */
    data class Idle(val error: Throwable? = null, val lastUpdateTime: Long = System.currentTimeMillis()) : LoadingState()

    object Refreshing : LoadingState()

    object Loading : LoadingState()
}

/** A list held in place, whose items are replaced or appended to. */
open class ListData<T>(val items: MutableList<T> = mutableListOf()) {
    fun replaceItems(list: List<T>) {
        items.clear()
        items.addAll(list)
    }
}

sealed class RecyclerItemEffect<T> {
    /** [count] items of [list] were inserted at [start]. */
    data class ItemInsert<T>(val start: Int, val count: Int, val list: List<T>) : RecyclerItemEffect<T>()
}

/** A list adapter that holds its own rows; the library's caller implements it. */
interface ListAdapter<T> {
    fun replaceItems(list: List<T>)

    fun getItems(): MutableList<T>
}

package com.caldevo.watchdog.ui

/** One loaded list: every item so far, and whether the last page was full. */
data class UIPageExpandListState<T>(val list: List<T>, val hasMore: Boolean) {
    fun listUIState() = list
}

/** A list loaded page by page; each page after the first is asked by the key of the last item loaded. */
class UIPageExpandListDS<T> {
    private var pageSize = 10
    private var loader: suspend (page: Int, key: Long) -> List<T> = { _, _ -> emptyList() }
    private var keyProvider: (T?) -> Long = { -1L }
    private val items = mutableListOf<T>()
    private var page = 0

    fun setPageSize(size: Int) {
        pageSize = size
    }

    fun setLoader(loader: suspend (page: Int, key: Long) -> List<T>) {
        this.loader = loader
    }

    fun setKeyProvider(provider: (T?) -> Long) {
        keyProvider = provider
    }

    /** [more] asks for the following page; false loads the first page again. */
    suspend fun load(more: Boolean): UIPageExpandListState<T> {
        val next = if (more) page + 1 else 1
        val list = loader(next, if (more) keyProvider(items.lastOrNull()) else -1L)
        if (!more) items.clear()
        items += list
        page = next
        return UIPageExpandListState(items.toList(), list.size >= pageSize)
    }
}

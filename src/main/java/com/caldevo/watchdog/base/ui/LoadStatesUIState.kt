/*
 * Each method returns a copy with one flag or the data changed, so its result must be stored back
 * into the screen's state to take effect.
 */
package com.caldevo.watchdog.base.ui

/** A screen's [data] with its refresh and load-more flags. */
data class LoadStatesUIState<T>(
    val data: T,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
) {
    fun updateData(block: T.() -> T) = copy(data = data.block())

    fun startRefresh() = copy(refreshing = true)

    fun finishRefresh() = copy(refreshing = false)

    fun startLoadMore() = copy(loadingMore = true)

    fun finishLoadMore(hasMore: Boolean) = copy(loadingMore = false, hasMore = hasMore)
}

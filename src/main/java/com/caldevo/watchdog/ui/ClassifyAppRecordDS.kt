package com.caldevo.watchdog.ui

import com.caldevo.watchdog.entity.MobileApp
import com.caldevo.watchdog.net.api.LimitApi

data class RecordPageState(val page: Int = 0, val isLoadingMore: Boolean = false, val hasMore: Boolean = false)

data class ClassifyUsageAppRecordState(val recordState: RecordPageState = RecordPageState(), val list: List<MobileApp> = emptyList())

/** A kid's usage records of one category, loaded page by page. */
class ClassifyAppRecordDS {
    private var state = ClassifyUsageAppRecordState()

    fun state() = state

    /** [refreshing] replaces the records with [page]; otherwise the page is appended. */
    suspend fun loadPage(kidsId: Int, page: Int, classifyId: Int, refreshing: Boolean) {
        val list = LimitApi.getClassifyRecords(kidsId, classifyId, page)
        state = ClassifyUsageAppRecordState(
            RecordPageState(page, hasMore = list.size >= PAGE_SIZE),
            if (refreshing) list else state.list + list,
        )
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}

/*
 * Backs a screen that shows, for the current kid, the five top apps in each category, a usage
 * limit and paged usage records for one chosen category. Every change replaces the single
 * `_uiState` value with a copy. Startup and refresh load the top five and the limit first, then
 * page 1 of records. `loadMore` and `changeClassify` load their page in a cancellable job, which
 * `changeClassify` and `refresh` cancel before starting their own loads. `classifyAppRecordDS`
 * keeps the paging data, and its state is copied into the UI state after every page load.
 */
package com.caldevo.watchdog.ui.manager.time.classify

import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState

import com.caldevo.watchdog.UserManager
import com.caldevo.watchdog.base.mvi.BaseViewModel
import com.caldevo.watchdog.base.mvi.CoroutineScopeWrap
import com.caldevo.watchdog.base.mvi.backGround
import com.caldevo.watchdog.entity.Kids
import com.caldevo.watchdog.entity.MobileApp
import com.caldevo.watchdog.entity.UsageLimit
import com.caldevo.watchdog.helper_func.DevicePacketListManager
import com.caldevo.watchdog.helper_func.LimitManager
import com.caldevo.watchdog.ui.ClassifyAppRecordDS
import com.caldevo.watchdog.ui.ClassifyUsageAppRecordState
import com.caldevo.watchdog.util.TimeExt

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ClassifyLimitViewModel : BaseViewModel() {

    /**
     * Resolved on first use. `currentKids` applies `!!`, so this throws if `UserManager` has no
     * current kid.
     */
    val selectKids: Kids by lazy {
        currentKids()
    }

    private val _uiState: MutableStateFlow<ClassifyLimitUIState> by lazy {
        createInitialState()
    }

    /**
     * The same object as `_uiState`, exposed read-only so that only this class changes it.
     */
    val uiState: StateFlow<ClassifyLimitUIState> by lazy {
        uiStateFlowOf()
    }

    private val classifyAppRecordDS = ClassifyAppRecordDS()

    init {
        reload()
    }

    private fun uiStateFlowOf(): MutableStateFlow<ClassifyLimitUIState> {
        return _uiState
    }

    private fun createInitialState(): MutableStateFlow<ClassifyLimitUIState> {
        val limit =
            UsageLimit(selectKids.id, TimeExt.currentRange().type)
        // The starting limit is built from the current kid and the current time range's type; the
        // loaded limit replaces it later.
        return MutableStateFlow(ClassifyLimitUIState(classifyId = 2, limit = limit))
    }

    private fun currentKids(): Kids {
        return UserManager.currentKids()!!
    }


    private fun reload() {
        viewModelScope.backGround {
            reloadInBackground(this)
        }
    }

    /**
     * Loading is shown before the work starts and hidden in the finally block, whether the work
     * succeeds or fails.
     */
    private fun reloadInBackground(backGround: CoroutineScopeWrap) {
        showLoading(true)
        backGround.doWork({
            val top5 = loadClassifyTop5App()
            val limit = loadLimit(false)
            _uiState.value = _uiState.value.copy(
                limit = limit, top5Apps = Top5UserClassifyApps(top5)
            )
            // Runs only after the limit and top five are stored, and reads the category from the
            // state at that moment.
            loadUsageApps(1, uiState.value.classifyId, true)
        })
        backGround.catchError({
            handleException(it)
            it.printStackTrace()
        })
        backGround.doFinally {
            hideLoading()
        }
    }

    private fun hideLoading() = showLoading(false)

    private suspend fun loadClassifyTop5App(): HashMap<Int, MutableList<MobileApp>> {
        /**
         * top5
         */
        val days = 60L
        val top5List = DevicePacketListManager.loadAppUsage(days)
        val rs: HashMap<Int, MutableList<MobileApp>> = hashMapOf()
        // Keeps the first five apps per category in the order `loadAppUsage` returns them. For
        // example, if seven apps share category 1, the sixth and seventh are skipped and the list
        // is not stored again.
        top5List.forEach {
            rs[it.classifyId].let { stored ->
                val list = stored ?: mutableListOf()
                if (list.size < 5) {
                    list.add(it)
                    rs[it.classifyId] = list
                }
            }
        }
        return rs
    }

    private suspend fun loadLimit(refreshing: Boolean): UsageLimit {
        val limit = try {
            LimitManager.loadLimit(currentUserId(), refreshing)
        } catch (e: Exception) {
            e.printStackTrace()
            handleException(e)
            null
        }
        // A failed load falls back to the default limit after reporting, so callers always get a
        // limit.
        return limit ?: LimitManager.defaultLimit()
    }

    private suspend fun loadUsageApps(currentPage: Int, classifyId: Int, refreshing: Boolean) {
        try {
            classifyAppRecordDS.loadPage(selectKids.id, currentPage, classifyId, refreshing)
        } catch (e: Exception) {
            e.printStackTrace()
            handleException(e)
        }
        // The state is copied from the data source even when the page load fails.
        _uiState.value = _uiState.value.copy(usageState = classifyAppRecordDS.state().copy())
    }

    fun changeClassify(classifyId: Int) {
        // A refresh in progress sets `Loading`, which blocks switching categories until it ends.
        if (_uiState.value.loadState == LoadState.Loading) {
            return
        }
        loadMoreJob?.cancel()
        _uiState.value = _uiState.value.copy(classifyId = classifyId)
        loadMoreJob = viewModelScope.launch {
            loadUsageApps(1, classifyId, true)
        }
    }

    private var loadMoreJob: Job? = null

    fun loadMore() {
        if (_uiState.value.loadState == LoadState.Loading) {
            return
        }
        val lastState = _uiState.value.usageState
        // Marks the record state as loading more before the fetch, so the UI can show it at once.
        val currentState = lastState.copy(lastState.recordState.copy(isLoadingMore = true))

        _uiState.value = _uiState.value.copy(
            usageState = currentState,
        )
        loadMoreJob = viewModelScope.backGround {
            loadMoreInBackground(currentState, this)
        }
    }

    private fun loadMoreInBackground(
        currentState: ClassifyUsageAppRecordState,
        backGround: CoroutineScopeWrap
    ) {
        backGround
            .doWork({
                // A recorded page of 1 makes this request page 2.
                val nextPage = currentState.recordState
                    .page + 1

                val classifyId = uiState.value.classifyId
                loadUsageApps(nextPage, classifyId, refreshing = false)
            })
    }

    fun refresh() {
        loadMoreJob?.cancel()
        // `Loading` blocks `changeClassify` and `loadMore` until `setNotLoading` runs in the
        // finally block.
        _uiState.value = _uiState.value.copy(loadState = LoadState.Loading)
        viewModelScope.backGround {
            refreshInBackground(this)
        }
    }

    private fun refreshInBackground(backGround: CoroutineScopeWrap) {
        backGround.doWork({
            // Both loads run at the same time in this scope. Here the limit is fetched with
            // refreshing set to true.
            val job1 = async {
                val top5 = loadClassifyTop5App()
                val limit = loadLimit(true)
                _uiState.value = _uiState.value.copy(
                    limit = limit, top5Apps = Top5UserClassifyApps(top5)
                )
            }
            val job2 = async {
                try {
                    loadUsageApps(1, uiState.value.classifyId, refreshing = true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    handleException(e)
                }
            }

            // wait for all jobs done
            job1.await()
            // The finally block clears `Loading` only after both jobs finish.
            job2.await()
        })
        backGround.doFinally({
            setNotLoading()
        })
    }

    private fun setNotLoading() {
        // `false` means the end of pagination has not been reached.
        _uiState.value = _uiState.value.copy(loadState = LoadState.NotLoading(false))
    }
}

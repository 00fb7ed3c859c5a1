/*
 * Drives a convention screen for the currently selected child. The screen shows a paged to-do list
 * and a short slice of the general convention list. All screen state sits in one MutableStateFlow,
 * exposed read-only as uiState, and every change replaces its value with an updated copy. refresh
 * marks the state refreshing, then runs both loads concurrently in the background and finishes the
 * refresh once the work is done. loadMore fetches further to-do pages through the same paged
 * source, and construction starts a refresh with the loader shown.
 */
package com.caldevo.watchdog.ui.convention

import androidx.lifecycle.viewModelScope
import com.caldevo.watchdog.UserManager
import com.caldevo.watchdog.base.mvi.BaseViewModel
import com.caldevo.watchdog.base.mvi.CoroutineScopeWrap
import com.caldevo.watchdog.base.mvi.backGround
import com.caldevo.watchdog.base.mvi.launchWrapped
import com.caldevo.watchdog.base.ui.LoadStatesUIState
import com.caldevo.watchdog.entity.Convention
import com.caldevo.watchdog.net.api.ConventionApi
import com.caldevo.watchdog.ui.UIPageExpandListDS
import com.caldevo.watchdog.util.subListSafe
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConventionViewModel : BaseViewModel() {
    /**
     * The !! makes construction throw when no child is selected; every request below reuses this
     * child's id.
     */
    private val selectKids = UserManager.currentKids()!!

    // Edit events from other sources refresh the lists and are not passed on.
    override fun onEvent(from: String, key: String, value: String): Boolean {
        if (key == "key_convent_edit" && from != eventSource()) {
            refresh(false)
            return true
        }
        return super.onEvent(from, key, value)
    }

    /**
     * Fetches to-do pages of 10 through getTodoList and identifies items by their conventionId.
     */
    private val mTodoDS = UIPageExpandListDS<Convention>().apply {
        setPageSize(10)
        setLoader { page, key ->
            ConventionApi.getTodoList(selectKids.id, page, key)
        }
        setKeyProvider {
            idOf(it)
        }
    }

    /**
     * Falls back to -1 when the convention or its id is null.
     */
    private fun idOf(it: Convention?) = it?.conventionId() ?: -1L

    /**
     * Lazy, so the refresh started from init builds the flow on first access.
     */
    private val _uiState by lazy { createUiState() }
    val uiState: StateFlow<LoadStatesUIState<ConventionUIState>> by lazy { _uiState }

    private fun createUiState() =
        MutableStateFlow(LoadStatesUIState(ConventionUIState()))

    init {
        refresh(true)
    }

    /**
     * Each load is a separate async child so they run concurrently. Each catches its own
     * exception, so one failing cannot cancel the other, and awaiting both keeps the work from
     * ending early.
     */
    private fun refreshInBackground(loading: Boolean, wrap: CoroutineScopeWrap) {
        wrap.doWork {
            val deferredUpcoming = async {
                try {
                    val list = mTodoDS.load(false)
                    _uiState.value = _uiState.value.updateData {
                        copy(
                            listUIState = list.listUIState()
                        )
                    }

                    _uiState.value = _uiState.value.finishLoadMore(list.hasMore)
                } catch (e: Exception) {
                    e.printStackTrace()
                    handleException(e)
                }
            }

            val deferredPopular = async {
                try {
                    // Requests page 1 with key -1 and keeps only the slice from index 0 to 5 as
                    // the top items.
                    val list = subListSafe(
                        ConventionApi.getConventionList(selectKids.id, 1, -1L),
                        0,
                        5
                    )
                    _uiState.value = _uiState.value.updateData {
                        copy(
                            topUIState = list
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    handleException(e)
                }
            }
            deferredUpcoming.await()
            deferredPopular.await()
        }
        // Finishing happens in onFinish, after the work block.
        wrap.doFinally {
            finishRefresh(loading)
        }
    }

    private fun finishRefresh(loading: Boolean) {
        _uiState.value = _uiState.value.finishRefresh()
        // The loader is hidden only when this refresh was the one that showed it.
        if (loading) {
            showLoading(false)
        }
    }

    fun loadMore() {
        _uiState.value = _uiState.value.startLoadMore()
        viewModelScope.launch {
            launchWrapped {
                doWork {
                    // Passing true asks for the following page; refresh passes false.
                    val list = mTodoDS.load(true)
                    _uiState.value = _uiState.value.updateData {
                        copy(
                            listUIState = list.listUIState()
                        )
                    }
                    _uiState.value = _uiState.value.finishLoadMore(list.hasMore)
                }
                catchError {
                    handleException(it)
                    it.printStackTrace()
                    // After a failed page load, hasMore is cleared so the list stops offering
                    // more.
                    _uiState.value = _uiState.value.finishLoadMore(false)
                }
            }
        }
    }

    fun refresh(loading: Boolean) {
        if (loading) {
            showLoading(true)
        }
        // The refreshing flag is set synchronously, before any background work starts.
        _uiState.value = _uiState.value.startRefresh()
        backGround {
            refreshInBackground(loading, this)
        }
    }

    override fun onRetry() {
        super.onRetry()
        // A retry always refreshes with the loader shown.
        refresh(true)
    }

}

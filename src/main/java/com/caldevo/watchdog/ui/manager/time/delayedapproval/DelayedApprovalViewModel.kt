/*
 * Keeps the delayed-approval screen state for the selected kid: a pending list fetched in one call
 * and a paged done list, both held in one StateFlow together with load-state flags. refresh
 * fetches both lists at once and wraps the work in startRefresh and finishRefresh, while loadMore
 * wraps a done-page load in startLoadMore and finishLoadMore. Creating the view model starts a
 * refresh right away, and onRetry runs it again. Every write replaces _uiState.value with an
 * updated copy.
 */
package com.caldevo.watchdog.ui.manager.time.delayedapproval

import androidx.lifecycle.viewModelScope

import com.caldevo.watchdog.UserManager
import com.caldevo.watchdog.base.mvi.BaseViewModel
import com.caldevo.watchdog.base.mvi.backGround
import com.caldevo.watchdog.base.mvi.launchWrapped
import com.caldevo.watchdog.base.ui.LoadStatesUIState
import com.caldevo.watchdog.entity.DelayedApproval
import com.caldevo.watchdog.entity.Kids
import com.caldevo.watchdog.net.api.ApprovalApi
import com.caldevo.watchdog.ui.UIPageExpandListDS
import com.caldevo.watchdog.ui.UIPageExpandListState

import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DelayedApprovalViewModel : BaseViewModel() {
    val selectKids: Kids by lazy { UserManager.currentKids()!! } // TODO 要检查非空

    /**
     * Both halves of the first state are built from the selected kid's id, so the first read of
     * this field also reads selectKids.
     */
    private val _uiState: MutableStateFlow<LoadStatesUIState<DelayedApprovalUIState>> by lazy { MutableStateFlow(LoadStatesUIState(DelayedApprovalUIState(DelayApprovalState(selectKids.id),DelayApprovalState(selectKids.id)))) }

    val uiState: StateFlow<LoadStatesUIState<DelayedApprovalUIState>> by lazy { _uiState }

    /**
     * The fetcher pages by the selected kid's id, and the page and token values come from the data
     * source.
     */
    private val mDoneDS = UIPageExpandListDS<DelayedApproval>().apply {
        setLoader { page, token ->
            ApprovalApi.getApprovalPage(selectKids.id, page, token)
        }
        // Paging key of an item, -1 when there is none
        setKeyProvider { it?.id ?: -1L }
    }

    init {
        // Property initializers run first, so mDoneDS already exists when this first refresh
        // starts loading with the spinner shown.
        refresh(true)
    }

    suspend fun loadDonePage(reset: Boolean): UIPageExpandListState<DelayedApproval> = mDoneDS.load(!reset)

    fun loadMore() {
        // The load-more flag is set at once, before any background work begins.
        _uiState.value = _uiState.value.startLoadMore()
        viewModelScope.launch {
            launchWrapped {
                doWork {
                    val donePage = loadDonePage(reset = false)
                    _uiState.value = _uiState.value.updateData {
                        copy(done = DelayApprovalState(list = donePage.list))
                    }
                    _uiState.value = _uiState.value.finishLoadMore(donePage.hasMore)
                }
                catchError {
                    handleException(it)
                    it.printStackTrace()
                    // Passing false on failure tells the state that there are no more pages.
                    _uiState.value = _uiState.value.finishLoadMore(false)
                }
            }
        }
    }

    /**
     * Fetches the pending list in one unpaged call.
     */
    suspend fun requestPendingList(): List<DelayedApproval> {
        return ApprovalApi.getApprovals(this.selectKids.id)
    }

    fun refresh(loading: Boolean) {
        if (loading) {
            showLoading(true)
        }
        _uiState.value = _uiState.value.startRefresh()

        backGround {
            // 执行一些异步操作
            doWork {
                // Each task catches its own exception, so one failed request still lets the other
                // update its half of the state.
                val task1 = async {
                    try{
                        // 执行第一个网络或本地请求
                        val result = requestPendingList()
                        // The update reads the latest value, so this task changes only pending and
                        // the other task changes only done.
                        _uiState.value = _uiState.value.updateData { copy(pending = DelayApprovalState(list = result)) }
                    }catch (e: Exception) {
                        e.printStackTrace()
                        handleException(e)
                    }
                }

                val task2 = async {
                    try{
                        // 执行第二个异步请求
                        val result = loadDonePage(true)
                        _uiState.value = _uiState.value.updateData { copy(done = DelayApprovalState(list = result.list)) }
                        // hasMore from the done page sets the load-more flag even during a
                        // refresh.
                        _uiState.value = _uiState.value.finishLoadMore(result.hasMore)
                    }catch (e: Exception) {
                        e.printStackTrace()
                        handleException(e)
                    }
                }
                // 等待所有请求完成
                task1.await()  // 等待第一个请求完成
                // Waiting for both tasks means finishRefresh in onFinally runs only after both
                // lists have settled.
                task2.await()  // 等待第二个请求完成
            }
            doFinally {
                _uiState.value = _uiState.value.finishRefresh()
                // The spinner is hidden only when this call showed it.
                if (loading) {
                    showLoading(false)
                }
            }
        }
    }

    override fun onRetry() {
        super.onRetry()
        refresh(true)
    }


    /**
     * The "apply" key is taken with no other action, and all other keys go to the base class.
     */
    override fun onEvent(from: String, key: String, value: String): Boolean {
        when (key) {
            "apply" -> {
                return true
            }
        }
        return super.onEvent(from, key, value)
    }
}

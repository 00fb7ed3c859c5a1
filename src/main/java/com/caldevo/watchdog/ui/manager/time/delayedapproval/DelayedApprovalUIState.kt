/*
 * The pending and the processed delayed-approval lists shown on the approval page.
 */
package com.caldevo.watchdog.ui.manager.time.delayedapproval

import com.caldevo.watchdog.entity.DelayedApproval

data class DelayApprovalState(val kidsId: Int = 0, val list: List<DelayedApproval> = emptyList())

data class DelayedApprovalUIState(val pending: DelayApprovalState, val done: DelayApprovalState)

/*
 * Holds the immutable input for finishing a convention: its id, optional extra text and image byte
 * arrays.
 */
package com.caldevo.watchdog.ui.convention

import androidx.compose.runtime.Immutable

@Immutable
/**
 * Convention completion input state.
 *
 * @property conventionID Convention id.
 * @property extra Extra text, empty by default.
 * @property imgs Image bytes.
 */
data class FinishConventionState(
    val conventionID: Long,
    val extra: String = "",
    val imgs: List<ByteArray> = emptyList()
)

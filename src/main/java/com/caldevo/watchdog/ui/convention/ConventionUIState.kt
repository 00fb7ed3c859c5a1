package com.caldevo.watchdog.ui.convention

import com.caldevo.watchdog.entity.Convention

/** The kid's to-do conventions, and the top of the convention list. */
data class ConventionUIState(val listUIState: List<Convention> = emptyList(), val topUIState: List<Convention> = emptyList())

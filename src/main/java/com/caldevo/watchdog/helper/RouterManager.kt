package com.caldevo.watchdog.helper

import androidx.compose.runtime.mutableStateListOf

/** The screens opened over home, last on top; MainActivity shows the top one. */
object RouterManager {
    val stack = mutableStateListOf<String>()

    fun go(route: String) {
        stack.add(route)
    }

    fun goBack() {
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
    }
}

package com.caldevo.watchdog.util

/** The part of [list] from [from] to [to], both cut to the list's bounds. */
fun <T> subListSafe(list: List<T>, from: Int, to: Int): List<T> {
    val end = to.coerceIn(0, list.size)
    return list.subList(from.coerceIn(0, end), end)
}

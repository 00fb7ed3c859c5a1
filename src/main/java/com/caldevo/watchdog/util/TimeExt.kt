package com.caldevo.watchdog.util

import java.util.Calendar

/** A range of days; [type] is its day type, as BlackTime.dayType: 1 for Monday to Friday, 2 for the weekend. */
data class DayRange(val type: Int)

object TimeExt {
    fun currentRange(): DayRange {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        return DayRange(if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) 2 else 1)
    }
}

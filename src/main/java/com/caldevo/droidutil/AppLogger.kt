/*
 * Writes messages to logcat at debug level under the given tag.
 */
package com.caldevo.droidutil

import android.util.Log

object AppLogger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

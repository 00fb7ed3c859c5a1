package com.caldevo.watchdog.net

/** An error whose [code] asks the app to drop its cached data. */
class ClearCacheException(val code: Int, msg: String = "") : Exception(msg)

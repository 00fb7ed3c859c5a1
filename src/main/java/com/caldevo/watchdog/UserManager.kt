package com.caldevo.watchdog

import com.caldevo.droidutil.AppCache
import com.caldevo.droidutil.JsonUtils
import com.caldevo.watchdog.entity.Kids
import com.caldevo.watchdog.entity.LoginResp

/** The saved login, kept in shared preferences across restarts. */
object UserManager {
    private val prefs get() = AppCache.getContext().getSharedPreferences("user", 0)

    private fun login(): LoginResp? = prefs.getString("login", null)?.let { JsonUtils.json.decodeFromString<LoginResp>(it) }

    val token: String get() = login()?.token ?: ""

    fun saveLoginResp(resp: LoginResp) {
        prefs.edit().putString("login", JsonUtils.json.encodeToString(resp)).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** The kid this device watches: the account's first. */
    fun currentKids(): Kids? = login()?.kids?.firstOrNull()
}

package com.caldevo.watchdog.entity

import kotlinx.serialization.Serializable

/** The device sent with a binding request. */
@Serializable
data class DInfo(
    var deviceId: String = "",
    var brand: String = "",
    var model: String = "",
    var osVersion: Int = 0,
)

@Serializable
data class Kids(val id: Int, val name: String = "")

/** What a binding answers: the session token and the account's kids. */
@Serializable
data class LoginResp(val token: String, val kids: List<Kids> = emptyList())

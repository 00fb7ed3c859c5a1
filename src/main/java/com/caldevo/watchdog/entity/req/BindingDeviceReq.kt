/*
 * The request body that pairs device info with the entered SMS code.
 */
package com.caldevo.watchdog.entity.req

import com.caldevo.watchdog.entity.DInfo
import kotlinx.serialization.Serializable

@Serializable
data class BindingDeviceReq(val dInfo: DInfo, val smsCode: String)

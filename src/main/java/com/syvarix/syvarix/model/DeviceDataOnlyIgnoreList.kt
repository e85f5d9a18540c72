package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName

/**
 * Here "ignore_numbers" holds a nested object, unlike the plain string in the Old class.
 */
data class DeviceDataOnlyIgnoreList(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("ignore_numbers")
    val blackNumAndReplys: BlackNumbersAndAutoReply?
)

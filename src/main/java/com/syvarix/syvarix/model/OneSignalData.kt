/*
 * Gson reads and writes these three strings under the snake_case JSON keys device_id,
 * one_signal_id and locale.
 */
package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName

data class OneSignalData(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("one_signal_id")
    val one_signal_id: String,

    @SerializedName("locale")
    val locale: String
)
